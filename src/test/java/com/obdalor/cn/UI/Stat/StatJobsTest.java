/*
 * Drives the statistics activity under Robolectric against the StandInServer held by
 * AppTestSupport. Setup logs in with products, opens StatActivity as the home tile would, and
 * waits until the chat list has rows and a report request has reached the server. Each test then
 * reads either the first fragment (the chat log) or the second (the sport report) through the
 * activity's fragment manager. It acts on a view and checks both what is shown and the parameters
 * of the latest matching server call. A fresh lastCall that differs from one saved earlier is how
 * the tests tell that a new request went out.
 */
package com.obdalor.cn.UI.Stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Map.TrackActivity;


import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** The statistics screen, the voice-assistant log, the sport report. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class StatJobsTest {
    /**
     * Rebuilt by openStats before every test, so no screen state carries from one test to the
     * next.
     */
    private StatActivity stat;

    @Before
    public void openStats() {
        // Login with products comes first so the activity's requests go out with a session and a
        // watch.
        AppTestSupport.loginWithProducts();
        // the home stats tile's intent
        Intent open = new Intent(RuntimeEnvironment.getApplication(), StatActivity.class);
        stat = Robolectric.buildActivity(StatActivity.class, open).setup().get();
        // Waiting on both the chat rows and the report call means both fragments' first loads have
        // finished before any test reads them; waitForReplies then lets the remaining responses be
        // handled.
        AppTestSupport.waitFor(() -> chats().getAdapter() != null && chats().getAdapter().getItemCount() > 0
                && AppTestSupport.server.lastCall("/watch/getreport") != null);
        AppTestSupport.waitForReplies();
    }

    /**
     * Fragment 0 is the chat log page; the lookup runs on every call, so it always reaches the
     * fragment's current view.
     */
    private RecyclerView chats() {
        return stat.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.recycler_view);
    }

    /**
     * Rows only exist as children after a layout pass, so the list is measured and laid out at 480
     * by 1600 px first. The index is a child position, which matches the adapter position only
     * while the list is at its top.
     */
    private static View row(RecyclerView list, int i) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(i);
    }

    @Test
    public void theStatsScreenShowsTheChatAndSportTabsAndDeletesTheLogAfterAsking() {
        TabLayout tabs = stat.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(stat.getString(R.string.label_stat_sport), tabs.getTabAt(1).getText().toString());
        View delete = stat.findViewById(R.id.btn_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());

        // Delete asks first; only the dialog's positive button clears the log, after which the
        // empty text shows and the delete button hides.
        delete.performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.dialog_btn_positive).performClick();
        AppTestSupport.idle();
        assertEquals(0, chats().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, stat.findViewById(R.id.text_empty).getVisibility());
        assertEquals(View.GONE, delete.getVisibility());
    }

    @Test
    public void theChatLogShowsTheLatestChatsPullsOlderOnesAndPollsForNewer() {
        StandInServer.Call latest = AppTestSupport.server.lastCall("/watch/get_chat_list");
        // The first load asks from chat_id -2 with count -20, and these exact strings are what the
        // server must receive for the latest page.
        assertEquals("-2", latest.params.get("chat_id"));
        assertEquals("-20", latest.params.get("count"));
        assertEquals(3, chats().getAdapter().getItemCount());
        assertEquals("56", ((TextView) row(chats(), 2).findViewById(R.id.text_answer)).getText().toString());

        SwipeRefreshLayout pull = stat.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.swipe_refresh);
        // the pull's own listener, as a drag down hands it over
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        // Both conditions are needed, since the spinner stopping alone does not prove the
        // older-page request was recorded.
        AppTestSupport.waitFor(() -> !pull.isRefreshing() && AppTestSupport.server.lastCall("/watch/get_chat_list") != latest);
        StandInServer.Call older = AppTestSupport.server.lastCall("/watch/get_chat_list");
        // The older page is asked from chat_id 601 with the same count -20, and the list still
        // holds its 3 rows afterwards.
        assertEquals("601", older.params.get("chat_id"));
        assertEquals("-20", older.params.get("count"));
        assertEquals(3, chats().getAdapter().getItemCount());

        // Advancing the main looper 10 s lets the timed poll run; it asks from chat_id 603 with a
        // positive count of 20, unlike the two earlier loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppTestSupport.waitFor(() -> AppTestSupport.server.lastCall("/watch/get_chat_list") != older);
        StandInServer.Call newer = AppTestSupport.server.lastCall("/watch/get_chat_list");
        assertEquals("603", newer.params.get("chat_id"));
        assertEquals("20", newer.params.get("count"));
    }

    @Test
    public void theSportPageShowsTheReportSyncsAgainAndOpensTheTrack() {
        // Fragment 1 is the sport page; its report request must name the logged-in watch w1001,
        // and the step count and first two rows come from that report.
        View sport = stat.getSupportFragmentManager().getFragments().get(1).getView();
        assertEquals("w1001", AppTestSupport.server.lastCall("/watch/getreport").params.get("watchid"));
        assertEquals("4321", ((TextView) sport.findViewById(R.id.text_step_count)).getText().toString());
        RecyclerView rows = sport.findViewById(R.id.recycler_view);
        assertEquals("160", ((TextView) row(rows, 0).findViewById(R.id.text_value)).getText().toString());
        assertEquals("2900", ((TextView) row(rows, 1).findViewById(R.id.text_value)).getText().toString());

        // Idling first lets the ring's animation end, and the call is saved only afterwards, so
        // the wait below compares against the request made before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the sync ring's last frame
        StandInServer.Call report = AppTestSupport.server.lastCall("/watch/getreport");
        sport.findViewById(R.id.btn_sync).performClick();
        AppTestSupport.waitFor(() -> AppTestSupport.server.lastCall("/watch/getreport") != report);
        assertTrue(AppTestSupport.server.lastCall("/watch/getreport") != report);

        // The third row opens the track screen; only the started intent's component is checked,
        // not the activity itself.
        row(rows, 2).performClick();
        assertEquals(TrackActivity.class.getName(), shadowOf(stat).getNextStartedActivity().getComponent().getClassName());
    }
}
