/*
 * Works through the fence screens as the map's fence button opens them. ElectronicFenceActivity
 * lists the watch's fences and ElectronicFenceSetActivity edits one.
 * ElectronicFenceSetRemindWayActivity picks a fence's reminder rule and returns it as an activity
 * result. The @Before step logs in, opens MainActivity and waits for the current watch. It then
 * opens the fence list and waits until the map model holds a fence, so every test can rely on a
 * first row. Saves are checked through the server's recorded /watch/savefence calls.
 */
package com.obdalor.cn.UI.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.Framework.AppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** The fence list and its alarm switch, a new fence, its reminder rule, as the map's fence button opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class FenceJobsTest {
    private ElectronicFenceActivity fences;

    @Before
    public void openTheFences() {
        Robolectric.buildActivity(MainActivity.class, AppTestSupport.login()).setup();
        AppTestSupport.waitFor(() -> AppManager.getInstance().getWatchManagerModel().getCurrentWatchId() != null);
        fences = Robolectric.buildActivity(ElectronicFenceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ElectronicFenceActivity.class)).setup().get();
        AppTestSupport.waitFor(() -> !AppManager.getInstance().getMapModel().getFences().isEmpty());
    }

    static RecyclerView laidOut(Activity activity, int id) {
        RecyclerView rv = activity.findViewById(id);
        rv.measure(0, 0);
        // Measure and layout make the RecyclerView bind its rows so view holders can be found by
        // position; 480 by 1600 is enough for the rows used.
        rv.layout(0, 0, 480, 1600);
        return rv;
    }

    @Test
    public void theSwitchOfAFenceSavesItDisabled() {
        RecyclerView rv = laidOut(fences, R.id.recyclerview_electronic_fence);
        StandInServer.Call before = AppTestSupport.server.lastCall("/watch/savefence");
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_enable).performClick();
        AppTestSupport.waitFor(() -> AppTestSupport.server.lastCall("/watch/savefence") != before);
        StandInServer.Call call = AppTestSupport.server.lastCall("/watch/savefence");
        // The first row is fence 301, and one tap on its switch saves it with enable "0".
        assertEquals("301", call.params.get("fenceid"));
        assertEquals("0", call.params.get("enable"));
    }

    @Test
    public void aNewFenceNeedsANameAndIsSavedWithItsReminderRule() {
        fences.findViewById(R.id.add_electronic_fence).performClick();
        Intent toSet = shadowOf(fences).getNextStartedActivity();
        ElectronicFenceSetActivity set = Robolectric.buildActivity(ElectronicFenceSetActivity.class, toSet).setup().get();
        StandInServer.Call before = AppTestSupport.server.lastCall("/watch/savefence");
        set.findViewById(R.id.imgTitleRightOperate).performClick();
        // Saving with an empty name only shows a dialog; the assertSame proves no new save was
        // recorded.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertSame(before, AppTestSupport.server.lastCall("/watch/savefence"));

        ((EditText) set.findViewById(R.id.et_name)).setText("Park");
        set.findViewById(R.id.ll_remind_way).performClick();
        Intent toWay = shadowOf(set).getNextStartedActivity();
        ElectronicFenceSetRemindWayActivity way = Robolectric.buildActivity(ElectronicFenceSetRemindWayActivity.class, toWay).setup().get();
        // Row 1 of the picker is chosen and confirmed. The result is then handed to the editor
        // with receiveResult, as nothing delivers it between two separately built activities.
        laidOut(way, R.id.city_picker).findViewHolderForAdapterPosition(1).itemView.performClick();
        way.findViewById(R.id.imgTitleRightOperate).performClick();
        shadowOf(set).receiveResult(toWay, shadowOf(way).getResultCode(), shadowOf(way).getResultIntent());

        set.findViewById(R.id.imgTitleRightOperate).performClick();
        AppTestSupport.waitFor(set::isFinishing);
        StandInServer.Call call = AppTestSupport.server.lastCall("/watch/savefence");
        assertEquals("Park", call.params.get("name"));
        // The reminder row chosen above reaches the save as type "3".
        assertEquals("3", call.params.get("type"));
    }

    @Test
    public void aFenceOf300MetresOpenedTurnedAndSavedKeepsItsIdAndRange() {
        laidOut(fences, R.id.recyclerview_electronic_fence).findViewHolderForAdapterPosition(0).itemView.performClick();
        ActivityController<ElectronicFenceSetActivity> editor = Robolectric.buildActivity(ElectronicFenceSetActivity.class,
                shadowOf(fences).getNextStartedActivity()).setup();
        // Recreating the editor checks that the fence being edited survives the restart: the title
        // still reads fence_detail and the save still names fence 301.
        editor.recreate(); // the phone turned
        ElectronicFenceSetActivity set = editor.get();
        assertEquals(set.getString(R.string.fence_detail), ((TextView) set.findViewById(R.id.title)).getText().toString());
        set.findViewById(R.id.imgTitleRightOperate).performClick();
        Dialog small = ShadowDialog.getLatestDialog();
        // The save of this fence first asks in a dialog, and its positive button goes ahead with
        // the save.
        small.findViewById(R.id.dialog_btn_positive).performClick();
        AppTestSupport.waitFor(set::isFinishing);
        StandInServer.Call call = AppTestSupport.server.lastCall("/watch/savefence");
        assertEquals("301", call.params.get("fenceid"));
        // The range is kept as "300", the range of the fence that was opened.
        assertEquals("300", call.params.get("range"));
    }
}
