/*
 * Checks the home screen's timed and lifecycle-driven requests by counting the calls the server
 * recorded: the watch-list poll, the sync on return from the background, and the header's watch
 * menu. openMain logs in, loads the config through the button handler, and waits for every reply,
 * so counts start from a quiet state. Time moves only through the paused main looper inside after,
 * which also waits for replies, so a count read afterwards includes every request sent in that
 * interval. Lifecycle steps go through the ActivityController, and the process importance set on
 * the shadow ActivityManager tells a return from the background apart from a return over another
 * screen.
 */
package com.obdalor.cn.UI.Home;

import static com.obdalor.cn.AppTestSupport.calls;
import static com.obdalor.cn.AppTestSupport.server;
import static com.obdalor.cn.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.WatchManager.CaptureActivity;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchListManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;

/** Watch-list poller, foreground resume sync, the header's watch menu (switch or add a watch). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class HomePollerAndWatchMenuTest {

    /** Main shown with its config loaded (MainHeaderTest.openMain) and every reply handled. */
    private static ActivityController<MainActivity> openMain() {
        Intent toMain = AppTestSupport.login();
        ShadowChoreographer.setPaused(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, toMain).setup();
        MainActivity main = controller.get();
        // The config is requested by calling the button handler with a null view; the wait needs
        // both the pager shown and a recorded getSets call.
        main.onClickBtnGetConfig(null);
        waitFor(() -> main.findViewById(R.id.view_pager).getVisibility() == View.VISIBLE
                && server.lastCall("/watch/getSets") != null);
        // Draining the remaining replies makes later call counts start from settled values.
        AppTestSupport.waitForReplies();
        return controller;
    }

    /** Moves the clock, then waits until what it sent has been answered. */
    private static void after(Duration time) {
        // idleFor runs the main looper tasks that fall due within the given time, such as the poll
        // timer.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        AppTestSupport.waitForReplies();
    }

    /** Lays the menu out by hand (frames are paused) and taps one of its rows. */
    private static void pickMenuRow(MainActivity main, int row) {
        main.findViewById(R.id.rl_current_device).performClick();
        AppTestSupport.idle();
        // Tapping the current-device header shows the menu as a dialog fragment; executing pending
        // transactions makes that fragment findable right away.
        main.getSupportFragmentManager().executePendingTransactions();
        TitlePopMenu menu = (TitlePopMenu) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TitlePopMenu).findFirst().get();
        // The dialog's decor view is laid out at 800 by 1600 because frames are paused; without
        // it, the list has no view holders to tap.
        View root = menu.getDialog().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 1600);
        AppTestSupport.idle();
        RecyclerView list = menu.getDialog().findViewById(R.id.listView);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        AppTestSupport.idle();
    }

    @Test
    public void theWatchListIsPolledEveryMinuteWhileMainIsShownUntilResult10002() throws Exception {
        ActivityController<MainActivity> main = openMain();
        // Counting starts here: 59 s brings no poll, and 2 s more passes the minute, so exactly
        // one poll is added.
        long before = calls("/watch/getwatchlist");
        after(Duration.ofSeconds(59));
        assertEquals(before, calls("/watch/getwatchlist"));
        after(Duration.ofSeconds(2));
        assertEquals(before + 1, calls("/watch/getwatchlist"));

        // Hidden, Main polls no more; shown again, it polls at once.
        main.pause().stop();
        // While stopped, 120 s pass without a single poll.
        after(Duration.ofSeconds(120));
        assertEquals(before + 1, calls("/watch/getwatchlist"));
        // Resuming polls at once instead of waiting for the next minute.
        main.restart().start().resume();
        AppTestSupport.waitForReplies();
        assertEquals(before + 2, calls("/watch/getwatchlist"));

        // The cloud ends the session: the next poll gets 10002 and is the last.
        HttpURLConnection logout = (HttpURLConnection) new URL(server.url() + "/user/logout").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("token", server.lastCall("/watch/getwatchlist").token);
        assertEquals(200, logout.getResponseCode());
        // The next poll a minute later is still sent and counted, but its reply stops the timer,
        // so none follows in the next 120 s.
        after(Duration.ofSeconds(60));
        assertEquals(before + 3, calls("/watch/getwatchlist"));
        after(Duration.ofSeconds(120));
        assertEquals(before + 3, calls("/watch/getwatchlist"));
    }

    @Test
    public void comingBackFromTheBackgroundSyncsTheWatchStatusAndGroups() {
        ActivityController<MainActivity> main = openMain();
        ActivityManager am = (ActivityManager) main.get().getSystemService(Context.ACTIVITY_SERVICE);
        // A single running process for the app's package; the test sets its importance before each
        // lifecycle step.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                main.get().getPackageName(), 1, null);
        shadowOf(am).setProcesses(Collections.singletonList(process));
        long gps = calls("/watch/pullgpsdata"), groups = calls("/wechat/getGroups");

        // Another screen of the app covers this one: back on it, nothing is synced.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // Importance stays foreground through the stop, so the resume counts as a return from
        // another screen and nothing is synced.
        main.pause().stop().restart().start().resume();
        AppTestSupport.waitForReplies();
        assertEquals(gps, calls("/watch/pullgpsdata"));
        assertEquals(groups, calls("/wechat/getGroups"));

        // The app went to the background: the first screen resumed asks for GPS data and groups.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Marked cached while stopped, the app reads as having gone to the background; it is set
        // back to foreground before the resume.
        main.pause().stop();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        main.restart().start().resume();
        AppTestSupport.waitForReplies();
        // Exactly one GPS pull and one groups request follow the return.
        assertEquals(gps + 1, calls("/watch/pullgpsdata"));
        assertEquals(groups + 1, calls("/wechat/getGroups"));
    }

    @Test
    public void pickingTheOtherWatchMakesItCurrentAndLoadsItsConfig() {
        MainActivity main = openMain().get();
        // A second watch is bound (which makes it current), as the bind screen does.
        WatchListManager watches = AppManager.getInstance().getWatchManagerModel();
        // Binding makes w1002 current and loads its config, as the getSets check below confirms.
        watches.bindWatch(new LongTimeoutRequest(), "862000000000002", "", "Tom", "Dad");
        AppTestSupport.waitForReplies();
        assertEquals("w1002", server.lastCall("/watch/getSets").params.get("watchid"));

        // Rows: "bind a watch", then Lily, then Tom.
        pickMenuRow(main, 1);
        AppTestSupport.waitForReplies();
        // Row 1 makes w1001 current, loads its config and puts its name in the header.
        assertEquals("w1001", watches.getCurrentWatchId());
        assertEquals("w1001", server.lastCall("/watch/getSets").params.get("watchid"));
        assertTrue(((TextView) main.findViewById(R.id.tv_name)).getText().toString().startsWith("Lily"));
    }

    @Test
    public void theMenusBindRowOpensTheScanner() {
        MainActivity main = openMain().get();
        // The camera permission is granted so that the bind row starts the scanner instead of a
        // permission request.
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // Outside the Chinese build the one fixed row ("bind a watch") precedes the watches.
        pickMenuRow(main, 0);
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
