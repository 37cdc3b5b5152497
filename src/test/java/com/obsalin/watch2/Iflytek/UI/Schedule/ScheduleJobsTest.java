/*
 * Drives the schedule screens inside Robolectric. Before each test the home activity is opened
 * with a logged-in intent, and the schedule list is opened only once a current watch is known and
 * its reminders have loaded. Each test acts through clicks, touches or intents. It catches the
 * next activity the list starts through the list's shadow, and checks the save request that
 * reaches AppTestSupport.server at /watch/savetask. The voice test fixes the spoken text and the
 * understander's JSON reply before pressing the record button.
 */
package com.obsalin.watch2.Iflytek.UI.Schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.iflytek.cloud.SpeechUnderstander;
import com.iflytek.cloud.TextUnderstander;
import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.Schedule.ScheduleSetActivity;
import com.obdalor.cn.UI.Schedule.ScheduleUnderstanderButton;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Schedule.ScheduleInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Reminder list, create a reminder, voice input, confirm a heard reminder (nothing opens it), as the home menu's schedule entry opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class ScheduleJobsTest {
    /**
     * The schedule list built in openTheList and shared by every test; editors are built from the
     * intents it starts.
     */
    private ScheduleActivity list;

    @Before
    public void openTheList() {
        // Home is set up first; the list is built only after getCurrentWatchId is non-null, and
        // the next wait holds until the schedule model has reminders.
        Robolectric.buildActivity(MainActivity.class, AppTestSupport.login()).setup();
        AppTestSupport.waitFor(() -> AppManager.getInstance().getWatchManagerModel().getCurrentWatchId() != null);
        list = Robolectric.buildActivity(ScheduleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScheduleActivity.class)).setup().get();
        AppTestSupport.waitFor(() -> !AppManager.getInstance().getScheduleModel().getSchedules().isEmpty());
        AppTestSupport.waitForReplies();    // the list an earlier test left in the model is not this screen's
    }

    @Test
    public void theListShowsTheWatchRemindersAndTheSwitchSavesTheStatus() {
        // measure and layout give the RecyclerView a 480x800 size so it binds rows; without a
        // layout pass findViewHolderForAdapterPosition would return null.
        RecyclerView rv = list.findViewById(R.id.rv_schedule);
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);
        // Exactly one reminder is shown, and its stored week string is 3,5.
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("3,5", AppManager.getInstance().getScheduleModel().getSchedules().get(0).getWeek());

        // Clicking the first row's icon must send savetask for task 401 with status 0. waitFor is
        // needed because the save goes out asynchronously.
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iconView).performClick();
        AppTestSupport.waitFor(() -> AppTestSupport.server.lastCall("/watch/savetask") != null);
        StandInServer.Call call = AppTestSupport.server.lastCall("/watch/savetask");
        assertEquals("401", call.params.get("taskid"));
        assertEquals("0", call.params.get("status"));
    }

    @Test
    public void theListAndTheEditorNameTheSameStoredDays() {
        RecyclerView rv = list.findViewById(R.id.rv_schedule);
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        // The stored days 3,5 read as Tue and Thu in the row. The editor must name the same days
        // in full, so both screens must use one day numbering.
        assertEquals("Weekly: Tue, Thu", ((TextView) row.findViewById(R.id.titleView)).getText().toString());

        row.performClick();
        // Under Robolectric the row click only records an intent; getNextStartedActivity takes it,
        // and the editor is built from it by hand.
        ScheduleSetActivity set = Robolectric.buildActivity(ScheduleSetActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("Tuesday, Thursday", ((TextView) set.findViewById(R.id.id_common_select_common_title_text)).getText().toString());
    }

    @Test
    public void anAddedReminderIsSavedWithItsContentAndAnEmptyOneIsRefused() {
        list.findViewById(R.id.iv_add_schedule).performClick();
        // The add button likewise only records the intent for a blank editor.
        Intent next = shadowOf(list).getNextStartedActivity();
        ScheduleSetActivity set = Robolectric.buildActivity(ScheduleSetActivity.class, next).setup().get();
        View save = set.findViewById(R.id.id_activity_schedule_set_btn_left);
        // The last savetask call before saving, whatever earlier tests sent; assertSame below
        // proves the empty save sent nothing new.
        StandInServer.Call before = AppTestSupport.server.lastCall("/watch/savetask");

        // With no content the editor shows a dialog instead of saving.
        save.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertSame(before, AppTestSupport.server.lastCall("/watch/savetask"));

        ((EditText) set.findViewById(R.id.id_activity_schedule_set_edit_content)).setText("Swim");
        // Once content is set, the save goes out and the editor finishes. A new reminder is sent
        // with taskid -1 and, with no days picked, with week 1.
        save.performClick();
        AppTestSupport.waitFor(set::isFinishing);
        StandInServer.Call call = AppTestSupport.server.lastCall("/watch/savetask");
        assertEquals("Swim", call.params.get("content"));
        assertEquals("-1", call.params.get("taskid"));
        assertEquals("1", call.params.get("week"));
    }

    @Test
    public void aSpokenReminderOpensTheEditorWithItsContentAndTime() {
        // The microphone permission is granted up front, so only the allowed path is covered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Fixes what the speech understander hears. The text understander's responder echoes the
        // query back as text and answers with a schedule semantic whose slots hold the content and
        // a date and time.
        SpeechUnderstander.setSpokenText("remind me to read at eight");
        TextUnderstander.setResponder(q -> "{\"text\":\"" + q + "\",\"service\":\"schedule\",\"semantic\":{\"slots\":"
                + "{\"content\":\"read\",\"datetime\":{\"date\":\"2030-05-06\",\"time\":\"08:00\"}}}}");
        ScheduleUnderstanderButton button = list.findViewById(R.id.btn_record);
        // A down and an up 500 ms apart make one press of the record button, sent straight to
        // onTouchEvent.
        long t = SystemClock.uptimeMillis();
        button.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.onTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 0, 0, 0));
        // Understanding finishes asynchronously; peek leaves the intent in place for
        // getNextStartedActivity to take below.
        AppTestSupport.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);

        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ScheduleSetActivity.class.getName(), next.getComponent().getClassName());
        ScheduleInfo schedule = next.getParcelableExtra("INTENT_KEY_SCHEDULE_INFO");
        assertEquals("read", schedule.getContent());
        // getDateTime holds seconds, so it is multiplied by 1000 before SCHEDULE_SDF formats it.
        // The result must equal the slot's date and time.
        assertEquals("2030-05-06 08:00", ScheduleInfo.SCHEDULE_SDF.format(schedule.getDateTime() * 1000));
    }

    @Test
    public void aConfirmedVoiceReminderIsSavedAsHeard() {
        ScheduleInfo heard = new ScheduleInfo();
        heard.setContent("Call grandma");
        heard.setRepeat(0);
        // The reminder is passed under INTENT_KEY_SCHEDULE_INFO, the same extra the voice test
        // reads from the editor intent.
        Intent intent = new Intent(list, ScheduleNewActivity.class).putExtra("INTENT_KEY_SCHEDULE_INFO", heard);
        ScheduleNewActivity confirm = Robolectric.buildActivity(ScheduleNewActivity.class, intent).setup().get();
        // The toolbar's next-step button saves, and the screen finishes afterwards. The content
        // sent must be the heard text unchanged.
        confirm.findViewById(R.id.iv_toolbar_next_step).performClick();
        AppTestSupport.waitFor(confirm::isFinishing);
        assertEquals("Call grandma", AppTestSupport.server.lastCall("/watch/savetask").params.get("content"));
    }
}
