/*
 * Covers the group-list tab of MainActivity. main waits after login until the view pager becomes
 * visible. groupTab selects tab index 2, runs the main looper for a second, then searches the
 * fragment manager for the GroupListFragment. Both helpers are public so other tests can reuse
 * them. The test lays out the list by hand and clicks its first row to check which screen and
 * group id that starts.
 */
package com.obdalor.cn.UI.Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Chat.GroupSetActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The group list tab, a conversation, group creation and settings, the background fetch. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class ChatJobsTest {

    /** Opens MainActivity after login with the product list fetched ("get config"), so the tabs show. */
    public static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppTestSupport.login()).setup().get();
        // The visibility of view_pager is the only readiness signal used; callers rely on the tabs
        // existing once this returns.
        AppTestSupport.waitFor(() -> main.findViewById(R.id.view_pager).getVisibility() == View.VISIBLE);
        return main;
    }

    /** Opens tab 2 as a tap on it does and returns its fragment. */
    public static GroupListFragment groupTab(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tab_layout_native)).getTabAt(2).select();
        // Advancing the paused main looper by one second lets the tab switch and the fragment
        // attach run before the lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof GroupListFragment) return (GroupListFragment) f;
        }
        // Fails the test outright, rather than returning null, when no fragment of that type is
        // attached.
        throw new AssertionError("no group tab");
    }

    @Test
    public void theGroupTabListsTheGroupsAndOpensOne() {
        MainActivity main = main();
        RecyclerView list = groupTab(main).getView().findViewById(R.id.groupList);
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() > 0);
        assertNotNull(AppTestSupport.server.lastCall("/wechat/getGroups"));
        // Manual measure and layout at 1080x1920 create the row views, since no window lays them
        // out in the test.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // the demo watch's family group (type 1) opens its settings
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupSetActivity.class.getName(), next.getComponent().getClassName());
        // The group id travels under INTENT_KEY_GROUP_ID, the same key the tests use to open group
        // screens directly.
        assertEquals("fw1001", next.getStringExtra("INTENT_KEY_GROUP_ID"));
    }
}
