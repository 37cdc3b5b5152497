/*
 * Robolectric tests of the message centre for watch w1001, using the notifications of the demo
 * data. Each test logs in, opens MsgNotificationActivity and waits until its notification fetch is
 * recorded and the latest dialog is hidden. Rows are tapped after a manual layout. Each screen
 * that a tap starts is read back with getNextStartedActivity and built from that intent, so the
 * tests walk from centre to category list to message detail in the order a user would.
 */
package com.obdalor.cn.UI.Msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.Map.ElectronicFenceActivity;
import com.obdalor.cn.UI.Map.TrackActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Message centre, a category, a text message, a position message, from w1001's notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class MessageCentreJobsTest {
    /**
     * The centre screen built in openCentre; each test gets a fresh one.
     */
    private MsgNotificationActivity centre;

    @Before
    public void openCentre() {
        Robolectric.buildActivity(MainActivity.class, AppTestSupport.login()).setup();
        AppTestSupport.idle();
        centre = Robolectric.buildActivity(MsgNotificationActivity.class).setup().get();    // as the home tile opens it
        // Calls isShowing on the latest dialog, so this wait needs the screen to have shown a
        // dialog; otherwise the call throws a NullPointerException.
        AppTestSupport.waitFor(() -> AppTestSupport.server.lastCall("/user/getnotification") != null
                && !ShadowDialog.getLatestDialog().isShowing());
        // Then lets the remaining replies arrive, so the list's item count is final before any
        // test reads it.
        AppTestSupport.waitForReplies();
    }

    /**
     * Lays the list out at a fixed 1080 by 4000 so view holders exist, clicks the row at the
     * position and returns it; a position without a bound holder throws a NullPointerException.
     */
    private static View clickRow(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        row.performClick();
        return row;
    }

    /**
     * Clicks a centre row, checks the category extra of the intent it started and builds the
     * category screen from that intent; a missing extra gives -1, which never equals the
     * categories used here.
     */
    private MsgNotificationCategoryActivity openCategory(int row, int category) {
        clickRow(centre.findViewById(R.id.rv_notification_list), row);
        Intent next = shadowOf(centre).getNextStartedActivity();
        assertEquals(category, next.getIntExtra("INTENT_KEY_MSG_NOTIFICATION_CATEGORY", -1));
        return Robolectric.buildActivity(MsgNotificationCategoryActivity.class, next).setup().get();
    }

    @Test
    public void theCentreListsTheWatchsMessagesByCategory() {
        RecyclerView rows = centre.findViewById(R.id.rv_notification_list);
        assertEquals(2, rows.getAdapter().getItemCount());     // battery (20) and the watch's events (50)
        openCategory(0, 20);
    }

    /** Taps the category's rows until one opens the given screen, and opens it. */
    private <T extends Activity> T openMessage(Class<T> type) {
        // Row 1 of the centre is the watch's events, category 50, whose items hold the text
        // message and the position message.
        MsgNotificationCategoryActivity category = openCategory(1, 50);
        RecyclerView items = category.findViewById(R.id.cv_notification_msg);
        assertEquals(2, items.getAdapter().getItemCount());     // "left School" (with a position) and "called Dad"
        // Rows are tapped in order and each started intent is compared by class name; the first
        // match is built and returned, so the order of the rows does not matter.
        for (int i = 0; i < items.getAdapter().getItemCount(); i++) {
            clickRow(items, i);
            Intent next = shadowOf(category).getNextStartedActivity();
            if (type.getName().equals(next.getComponent().getClassName())) {
                return Robolectric.buildActivity(type, next).setup().get();
            }
        }
        // Reached only if no row starts the requested screen.
        throw new AssertionError("no row opens " + type.getSimpleName());
    }

    @Test
    public void aTextMessageOfACategoryOpensItsDetail() {
        MsgNotificationTextDetailActivity detail = openMessage(MsgNotificationTextDetailActivity.class);
        assertEquals("Lily called Dad", ((TextView) detail.findViewById(R.id.tv_notice_text_title)).getText().toString());
    }

    @Test
    public void aPositionMessageShowsWhereAndLeadsToFenceAndTrack() {
        MsgNotificationPositionDetailActivity detail = openMessage(MsgNotificationPositionDetailActivity.class);
        // The position text is filled in after the screen opens, so the test waits until it
        // contains a space before reading it.
        AppTestSupport.waitFor(() -> ((TextView) detail.findViewById(R.id.tv_location_position)).getText().toString().contains(" "));
        assertEquals("Lily left School", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        String where = ((TextView) detail.findViewById(R.id.tv_location_position)).getText().toString();
        // The address must be non-empty and differ from the map_message_address_request string, so
        // a position still being requested fails the test; the text itself is the failure message.
        assertTrue(where, where.length() > 0 && !where.equals(detail.getString(R.string.map_message_address_request)));

        // Each button only starts a screen, which is checked by the class name of the next started
        // activity.
        detail.findViewById(R.id.iv_electronic_fence).performClick();
        assertEquals(ElectronicFenceActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        detail.findViewById(R.id.rl_tracing).performClick();
        assertEquals(TrackActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }
}
