/*
 * Opens the main shell after login and checks that its header names the current watch and leads to
 * that watch's details. The helpers must run in order. login pauses the Choreographer. openMain
 * then starts MainActivity and triggers the config load itself. It waits until the pager shows and
 * the settings request for the watch has gone out, then drains the remaining replies before any
 * test reads the header.
 */
package com.obdalor.cn.UI.Home;

import static com.obdalor.cn.AppTestSupport.idle;
import static com.obdalor.cn.AppTestSupport.server;
import static com.obdalor.cn.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Contacts.ContactsActivity;
import com.obdalor.cn.UI.WatchManager.AboutWatchActivity;
import com.obsalin.watch2.Iflytek.Framework.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/** The main shell: header and watch config. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class MainHeaderTest {

    /** Logs in; then frames run only when a test moves the clock (tab 1's locate animation redraws forever). */
    private static Intent login() {
        Intent toMain = AppTestSupport.login();
        // The pause stays in force for the rest of the test, so every later frame depends on an
        // explicit clock move such as the idleFor in openMain.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        return toMain;
    }

    /** Login, then the main screen; its "get config" button loads the product list (the start does it before the gate). */
    private static MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login()).setup().get();
        main.onClickBtnGetConfig(null);
        waitFor(() -> main.findViewById(R.id.view_pager).getVisibility() == View.VISIBLE
                && server.lastCall("/watch/getSets") != null);
        AppTestSupport.waitForReplies();
        // The 100 ms step moves the paused clock, so posted work and the frames due in that time
        // run and the header is bound before the test reads it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        return main;
    }

    private static Intent next(MainActivity main) {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void theHeaderShowsTheCurrentWatchAndOpensItsDetails() {
        MainActivity main = openMain();
        // The settings are fetched for w1001, the watch the login made current.
        assertEquals("w1001", server.lastCall("/watch/getSets").params.get("watchid"));
        TextView name = main.findViewById(R.id.tv_name);
        assertTrue(name.getText().toString(), name.getText().toString().startsWith("Lily"));

        main.findViewById(R.id.img_head).performClick();
        assertEquals(AboutWatchActivity.class.getName(), next(main).getComponent().getClassName());
    }

}
