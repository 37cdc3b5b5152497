package com.obdalor.cn.UI.Habit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;

import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Habit.TargetCompleteDetailInfo;
import com.obsalin.watch2.Iflytek.UI.Habit.EditHabitClockActivity;
import com.obsalin.watch2.Iflytek.UI.Habit.EditHabitsActivity;
import com.obsalin.watch2.Iflytek.UI.Habit.EditTitleActivity;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The habit board and the screens it opens (nothing in the app opens the board itself). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class HabitJobsTest {
    private HabitActivity board;

    @Before
    public void openTheBoard() {
        Robolectric.buildActivity(MainActivity.class, AppTestSupport.login()).setup();
        AppTestSupport.waitFor(() -> AppManager.getInstance().getWatchManagerModel().getCurrentWatchId() != null);
        board = Robolectric.buildActivity(HabitActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HabitActivity.class)).setup().get();
        AppTestSupport.waitFor(() -> !AppManager.getInstance().getHabitModel().getHabitList().isEmpty()
                && AppManager.getInstance().getHabitModel().getTargetInfo() != null);
    }

    private static RecyclerView laidOut(Activity activity, int id) {
        RecyclerView rv = activity.findViewById(id);
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 1600);
        return rv;
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void theCompletionPieGrowsBackToItsSizeAndClearsWhenItsRecordsAreEmptied() {
        PieChartView pie = board.findViewById(R.id.fragment_habit_todo_pie_chart);
        pie.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
        pie.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(400 + pie.getPaddingLeft() + pie.getPaddingRight(), pie.getMeasuredWidth());

        TargetCompleteDetailInfo record = new TargetCompleteDetailInfo(JSONObject.parseObject("{\"content\":\"Read\",\"points\":3}"));
        record.setColor("#FF8800");
        pie.setTargetCompleteDetailInfoList(Collections.singletonList(record));
        shadowOf(pie).clearWasInvalidated();
        pie.setTargetCompleteDetailInfoList(new ArrayList<>());
        assertTrue(shadowOf(pie).wasInvalidated());
    }

    @Test
    public void aCheckInAddsAPointThatTheRecordsShow() {
        int got = AppManager.getInstance().getHabitModel().getTargetInfo().getPointGot();
        laidOut(board, R.id.fragment_habit_todo_rv_goal).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.action).performClick();
        AppTestSupport.waitFor(() -> AppManager.getInstance().getHabitModel().getTargetInfo().getPointGot() == got + 1);
        assertEquals(AppManager.getInstance().getHabitModel().getHabitList().get(0).getId(),
                AppTestSupport.server.lastCall("/watch/GoodHabitAddPoints").params.get("taskid"));
        assertEquals("+1分", ShadowToast.getTextOfLatestToast());

        board.findViewById(R.id.iv_record).performClick();
        HabitRecordActivity records = next(board, HabitRecordActivity.class);
        AppTestSupport.waitFor(() -> laidOut(records, R.id.activity_habit_record_lm_rv_record).getAdapter().getItemCount() == 1);
        assertTrue(AppTestSupport.server.lastCall("/watch/GoodHabitRecord") != null);
    }

    @Test
    public void aNewTargetWithItsRewardIsSentAndOpensTheHabitList() {
        board.findViewById(R.id.btn_new_habit).performClick();
        HabitSetTargetActivity set = next(board, HabitSetTargetActivity.class);
        set.findViewById(R.id.iv_add_point).performClick();
        set.findViewById(R.id.ll_reward).performClick();
        Intent toTitle = shadowOf(set).getNextStartedActivity();
        EditTitleActivity title = Robolectric.buildActivity(EditTitleActivity.class, toTitle).setup().get();
        ((EditText) title.findViewById(R.id.et_custom_title)).setText("Kite");
        title.findViewById(R.id.btn_add_title).performClick();
        shadowOf(set).receiveResult(toTitle, shadowOf(title).getResultCode(), shadowOf(title).getResultIntent());

        set.findViewById(R.id.btn_next_step).performClick();
        AppTestSupport.waitFor(set::isFinishing);
        StandInServer.Call call = AppTestSupport.server.lastCall("/watch/GoodHabitAddTarget");
        assertEquals("Kite", call.params.get("name"));
        assertEquals("2", call.params.get("points"));
        assertEquals(0, shadowOf(set).getNextStartedActivity().getIntExtra("INTENT_KEY_EDIT_HABITS_TYPE", -1));
    }

    @Test
    public void aPickedRewardPresetIsHandedBackByItsName() {
        board.findViewById(R.id.btn_new_habit).performClick();
        HabitSetTargetActivity set = next(board, HabitSetTargetActivity.class);
        set.findViewById(R.id.ll_reward).performClick();
        EditTitleActivity title = next(set, EditTitleActivity.class);
        laidOut(title, R.id.rv_titles).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("A toy", shadowOf(title).getResultIntent().getStringExtra("INTENT_KEY_HABIT_TITLE"));
    }

    @Test
    public void theHabitListAddsANewHabitRefusesATakenNameSetsTheClockAndDeletes() {
        board.findViewById(R.id.btn_edit_habits).performClick();
        EditHabitsActivity edit = next(board, EditHabitsActivity.class);
        RecyclerView rv = laidOut(edit, R.id.rv_habits);
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        NewHabitActivity add = next(edit, NewHabitActivity.class);
        EditText name = add.findViewById(R.id.add_habit_title_edit);
        StandInServer.Call before = AppTestSupport.server.lastCall("/watch/savetask");
        name.setText("Brush teeth");
        add.findViewById(R.id.btn_add_title).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertSame(before, AppTestSupport.server.lastCall("/watch/savetask"));
        name.setText("Read");
        add.findViewById(R.id.btn_add_title).performClick();
        AppTestSupport.waitFor(add::isFinishing);
        assertEquals("Read", AppTestSupport.server.lastCall("/watch/savetask").params.get("content"));
        assertEquals("2", AppTestSupport.server.lastCall("/watch/savetask").params.get("type"));

        rv = laidOut(edit, R.id.rv_habits);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.status_bar).performClick();
        EditHabitClockActivity clock = next(edit, EditHabitClockActivity.class);
        clock.findViewById(R.id.btn_monday).performClick();
        clock.findViewById(R.id.btn_wednesday).performClick();
        clock.onClickBtnSave(null);
        AppTestSupport.waitFor(clock::isFinishing);
        assertEquals("2,4,5,6,7", AppTestSupport.server.lastCall("/watch/savetask").params.get("week"));

        laidOut(edit, R.id.rv_habits).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.more).performClick();
        AppTestSupport.waitFor(() -> AppTestSupport.server.lastCall("/watch/deltask") != null);
        assertEquals("403", AppTestSupport.server.lastCall("/watch/deltask").params.get("taskid"));
    }
}
