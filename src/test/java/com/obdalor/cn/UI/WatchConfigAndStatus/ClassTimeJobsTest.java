/*
 * Tests the class-time list and its child screens for setting a period's title, time and repeat
 * days. Setup logs in, opens the list, checks that it asked for tasks of type "1", and waits for
 * the reply so the rows exist. Child screens are built from the intent the parent started (child)
 * and their results are passed back by hand (back), because activities built separately are not
 * linked. Each request is checked with WatchSettingsTestSupport.sentAfter against a call count
 * taken just before the action.
 */
package com.obdalor.cn.UI.WatchConfigAndStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.CustomView.WheelView.WheelView;
import com.obdalor.cn.UI.Shared.SelectActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.GregorianCalendar;
import java.util.Map;

/** The class-time list, adding, editing and deleting a class period. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class ClassTimeJobsTest {
    private ClassTimeActivity classTimes;
    private RecyclerView list;

    @Before
    public void openTheListAsTheSettingsMenuDoes() {
        AppTestSupport.login();
        int before = AppTestSupport.calls("/watch/gettask");
        classTimes = Robolectric.buildActivity(ClassTimeActivity.class).setup().get();
        // The count is taken before the activity is built, so sentAfter reads the gettask request
        // that its setup sent.
        assertEquals("1", WatchSettingsTestSupport.sentAfter("/watch/gettask", before).get("type"));
        // Lets the reply fill the list before the tests look up rows.
        AppTestSupport.idle();
        list = classTimes.findViewById(R.id.list);
    }

    /**
     * The existing "Morning classes" period's days text ends with R.string.five, and its switch
     * must save task 402 as type "1" with status "0".
     */
    @Test
    public void aPeriodsSwitchSavesItWithTheOtherStatus() {
        View row = WatchSettingsTestSupport.row(classTimes, list, R.id.tvTitle, titled("Morning classes"));
        assertTrue(((TextView) row.findViewById(R.id.tvWeek)).getText().toString().endsWith(classTimes.getString(R.string.five)));
        int before = AppTestSupport.calls("/watch/savetask");
        row.findViewById(R.id.switchStatus).performClick();
        Map<String, String> params = WatchSettingsTestSupport.sentAfter("/watch/savetask", before);
        assertEquals("402", params.get("taskid"));
        assertEquals("0", params.get("status"));
        assertEquals("1", params.get("type"));
    }

    /** A period's title as its row shows it. */
    private String titled(String title) {
        // Builds the row text from R.string.none, R.string.colon and the title, matching how the
        // list shows a period.
        return classTimes.getString(R.string.none) + classTimes.getString(R.string.colon) + title;
    }

    /** Runs the started screen as built from the intent, then hands its result back to the caller. */
    private static <T extends Activity> T child(Activity caller, Class<T> screen) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        // Fails at once if a different screen was started, instead of building the wrong activity.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The child's own intent is used as the request so that the caller matches the result to the
     * intent it started.
     */
    private static void back(Activity caller, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(caller).receiveResult(child.getIntent(),
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /**
     * A new period cannot be saved without a title; with title, time and days set, it is saved as
     * taskid "-1", and once reopened under its new id it can be deleted, leaving one period.
     */
    @Test
    public void aNewPeriodNeedsATitleIsSavedWithItsTimeAndDaysAndCanBeDeleted() {
        classTimes.findViewById(R.id.tv_add_class_time).performClick();
        ClassTimeSetActivity set = child(classTimes, ClassTimeSetActivity.class);
        int before = AppTestSupport.calls("/watch/savetask");
        set.findViewById(R.id.iv_send_message).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A dialog with an unchanged call count means the missing title was caught on the device.
        assertEquals(before, AppTestSupport.calls("/watch/savetask"));

        set.findViewById(R.id.ll_title).performClick();
        ClassTimeSetTitleActivity title = child(set, ClassTimeSetTitleActivity.class);
        ((EditText) title.findViewById(R.id.et_content)).setText("Maths");
        title.findViewById(R.id.iv_send_message).performClick();
        back(set, title);

        set.findViewById(R.id.ll_time).performClick();
        ClassTimeSetTimeActivity time = child(set, ClassTimeSetTimeActivity.class);
        ((WheelView) time.findViewById(R.id.begin_hour)).setCurrentItem(9);
        ((WheelView) time.findViewById(R.id.begin_min)).setCurrentItem(0);
        ((WheelView) time.findViewById(R.id.end_hour)).setCurrentItem(9);
        ((WheelView) time.findViewById(R.id.end_min)).setCurrentItem(45);
        time.findViewById(R.id.iv_send_message).performClick();
        back(set, time);

        set.findViewById(R.id.ll_repeat).performClick();
        SelectActivity days = child(set, SelectActivity.class);
        RecyclerView dayList = days.findViewById(R.id.rv);
        WatchSettingsTestSupport.row(days, dayList, R.id.text1, set.getString(R.string.txt_title_alarm_repeat) + set.getString(R.string.txt_week_monday)).performClick();
        WatchSettingsTestSupport.row(days, dayList, R.id.text1, set.getString(R.string.txt_title_alarm_repeat) + set.getString(R.string.txt_week_wednesday)).performClick();
        days.findViewById(R.id.ivBack).performClick();
        back(set, days);

        set.findViewById(R.id.iv_send_message).performClick();
        Map<String, String> params = WatchSettingsTestSupport.sentAfter("/watch/savetask", before);
        assertEquals("-1", params.get("taskid"));
        assertEquals("Maths", params.get("content"));
        // Monday and Wednesday are sent as "1,3".
        assertEquals("1,3", params.get("week"));
        // The times are seconds since the epoch of 2 January 1970 in the default time zone; in
        // UTC, 09:00 gives 86400 + 32400 = 118800, and 09:45 adds 45 * 60 = 2700 for 121500.
        long begin = new GregorianCalendar(1970, 0, 2, 9, 0).getTimeInMillis() / 1000;
        assertEquals(begin + "," + (begin + 45 * 60), params.get("taskdatetime"));
        AppTestSupport.waitFor(set::isFinishing);
        assertTrue(set.isFinishing());

        WatchSettingsTestSupport.row(classTimes, list, R.id.tvTitle, titled("Maths")).performClick();
        set = child(classTimes, ClassTimeSetActivity.class);
        String id = set.getIntent().getStringExtra("INTENT_KEY_CLASSTIME_ID");
        // The reopened period must carry an id that is neither the new-period marker "-1" nor the
        // existing 402.
        assertTrue(!"-1".equals(id) && !"402".equals(id));
        before = AppTestSupport.calls("/watch/deltask");
        set.findViewById(R.id.btn_delete).performClick();
        assertEquals(id, WatchSettingsTestSupport.sentAfter("/watch/deltask", before).get("taskid"));
        AppTestSupport.waitFor(set::isFinishing);
        // Only the original period is left after the delete.
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
