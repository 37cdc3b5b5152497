package com.obdalor.cn.UI.Home;

import static com.obdalor.cn.AppTestSupport.server;
import static com.obdalor.cn.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** R6 watch-list poller; B9 the header's watch menu (add a watch). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class HomeK2Test {

    private static MainActivity openMain() {
        android.content.Intent toMain = AppTestSupport.login();
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        main.onClickBtnGetConfig(null);
        waitFor(() -> main.findViewById(R.id.view_pager).getVisibility() == View.VISIBLE
                && server.lastCall("/watch/getSets") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return main;
    }

    /** Frames are paused: lays a view tree out by hand so pager pages and list rows exist. */
    private static void layOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 1600);
        AppTestSupport.idle();
    }

    private static long calls(String path) {
        return server.calls().stream().filter(c -> c.path.equalsIgnoreCase(path)).count();
    }

    @Test
    public void theWatchListIsPolledEveryMinuteWhileMainIsShown() {
        openMain();
        long before = calls("/watch/getwatchlist");
        // The next poll is queued 60 s after the first reply.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return calls("/watch/getwatchlist") > before;
        });
        assertTrue(calls("/watch/getwatchlist") > before);
    }

    @Test
    public void theHeaderMenusBindRowOpensTheScanner() {
        MainActivity main = openMain();
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);

        main.findViewById(R.id.rl_current_device).performClick();
        AppTestSupport.idle();
        main.getSupportFragmentManager().executePendingTransactions();
        TitlePopMenu menu = (TitlePopMenu) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TitlePopMenu).findFirst().get();
        layOut(menu.getDialog().getWindow().getDecorView());
        RecyclerView list = menu.getDialog().findViewById(R.id.listView);
        // Outside the Chinese build the one fixed row ("bind a watch") precedes the watches.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppTestSupport.idle();

        assertEquals(com.obdalor.cn.UI.WatchManager.CaptureActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
