/*
 * Tests group creation, dissolving, leaving, member removal and renaming through the chat screens,
 * with a user logged in before each test. Helpers lay out and tap a list row, open the activity
 * that a recorded intent points at after checking its class, and create a group of the user plus
 * watch w1001 through the chat model. Each test then reads the server's last /wechat/groupoperat
 * or /wechat/exitgroup call and checks its optype and ids: 0 on create, -1 on dissolve, 2 on
 * member removal and 3 on rename.
 */
package com.obdalor.cn.UI.Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupMemberInfo;
import com.obsalin.watch2.Iflytek.UI.Chat.GroupDeleteMemberActivity;
import com.obsalin.watch2.Iflytek.UI.Chat.GroupSetActivity;
import com.obsalin.watch2.Iflytek.UI.Chat.ModifyGroupNameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Create a group with its centre watch, group settings, remove members, rename. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class GroupEditJobsTest {

    @Before
    public void logIn() {
        AppTestSupport.login();
    }

    /**
     * Rows exist only after measure and layout at 1080x1920; idling afterwards runs whatever the
     * click posted.
     */
    private static void tapRow(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppTestSupport.idle();
    }

    private static <T extends Activity> T open(Class<T> type, Intent sent) {
        // Asserting the target class first makes a wrong navigation fail here with a clear
        // message, instead of building the wrong screen.
        assertEquals(type.getName(), sent.getComponent().getClassName());
        return Robolectric.buildActivity(type, sent).setup().get();
    }

    /** A group of the user and the watch, made through the create screen's model call. */
    private static String newGroup() {
        // Works on the model's group under id "0", the same id the create screen is opened with
        // below, and changes that object in place.
        GroupInfo group = AppManager.getInstance().getChatModel().getGroup("0");
        GroupMemberInfo watch = new GroupMemberInfo();
        watch.setId("w1001");
        // The watch is added both as a member and as the group's watch id, which is what the
        // create call is later checked to send.
        group.getGroupMemberInfoList().add(watch);
        group.setWatchId("w1001");
        LongTimeoutRequest create = new LongTimeoutRequest();
        AppManager.getInstance().getChatModel().requestCreateGroup(create, group);
        AppTestSupport.waitFor(create::isFinished);
        // The groups are reloaded so the model holds the new group before a settings screen is
        // opened on its id.
        LongTimeoutRequest groups = new LongTimeoutRequest();
        AppManager.getInstance().getChatModel().requestGroups(groups);
        AppTestSupport.waitFor(groups::isFinished);
        // The id is read from the same object that was passed to requestCreateGroup, after both
        // requests have finished.
        return group.getId();
    }

    @Test
    public void aNewGroupGetsItsCentreWatchAndTheMembersPicked() {
        GroupAddMemberActivity add = Robolectric.buildActivity(GroupAddMemberActivity.class,
                new Intent().putExtra("INTENT_KEY_GROUP_ID", "0")).setup().get();
        add.onClickLlChooseCenterWatch(null);
        // The chooser intent is kept, because receiveResult must be given the intent that was
        // actually started.
        Intent chooser = shadowOf(add).getNextStartedActivity();
        GroupChooseWatchActivity choose = open(GroupChooseWatchActivity.class, chooser);
        // Confirming in the chooser finishes it and leaves a result intent, which is then fed back
        // to the add screen by hand.
        choose.findViewById(R.id.imageview_topright_confirm).performClick();
        assertTrue(choose.isFinishing());
        shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
        // Waits for both the /watch/getwatchbind request and an adapter on the member list before
        // rows are tapped.
        AppTestSupport.waitFor(() -> AppTestSupport.server.lastCall("/watch/getwatchbind") != null
                && ((RecyclerView) add.findViewById(R.id.recyclerview_member)).getAdapter() != null);
        assertEquals("w1001", AppTestSupport.server.lastCall("/watch/getwatchbind").params.get("watchid"));

        // Row 0 is picked so memberids is not empty; w1001 is then expected among the ids.
        tapRow(add.findViewById(R.id.recyclerview_member), 0);
        add.findViewById(R.id.imageview_topright_confirm).performClick();
        AppTestSupport.waitFor(add::isFinishing);
        StandInServer.Call call = AppTestSupport.server.lastCall("/wechat/groupoperat");
        assertEquals("0", call.params.get("optype"));
        assertEquals("w1001", call.params.get("watchid"));
        // contains allows memberids to hold other ids besides w1001.
        assertTrue(call.params.get("memberids").contains("w1001"));
    }

    @Test
    public void withNoMemberPickedNoGroupIsAsked() {
        GroupAddMemberActivity add = Robolectric.buildActivity(GroupAddMemberActivity.class,
                new Intent().putExtra("INTENT_KEY_GROUP_ID", "0")).setup().get();
        add.onClickLlChooseCenterWatch(null);
        // Here the chooser's result is built directly with INTENT_KEY_WATCH_ID, skipping the
        // chooser screen.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("INTENT_KEY_WATCH_ID", "w1001"));
        AppTestSupport.waitFor(() -> ((RecyclerView) add.findViewById(R.id.recyclerview_member)).getAdapter() != null);
        StandInServer.Call before = AppTestSupport.server.lastCall("/wechat/groupoperat");
        // Confirming with no member picked must neither send /wechat/groupoperat nor leave
        // silently; a dialog is shown instead.
        add.findViewById(R.id.imageview_topright_confirm).performClick();
        assertEquals(before, AppTestSupport.server.lastCall("/wechat/groupoperat"));
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theCreatorDissolvesTheGroupInItsSettings() {
        String id = newGroup();
        GroupSetActivity set = Robolectric.buildActivity(GroupSetActivity.class,
                new Intent().putExtra("INTENT_KEY_GROUP_ID", id)).setup().get();
        // The dissolve button shows because the signed-in user created this group through
        // newGroup.
        assertEquals(View.VISIBLE, set.findViewById(R.id.btn_dissolve_group).getVisibility());
        set.findViewById(R.id.btn_dissolve_group).performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below can
        // still read it.
        AppTestSupport.waitFor(() -> shadowOf(set).peekNextStartedActivity() != null);
        StandInServer.Call call = AppTestSupport.server.lastCall("/wechat/groupoperat");
        assertEquals("-1", call.params.get("optype"));
        assertEquals(id, call.params.get("groupid"));
        assertEquals(MainActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMemberWhoDidNotCreateTheGroupLeavesItInItsSettings() throws Exception {
        String me = AppManager.getInstance().getUserModel().getUserInfo().getId();
        // A second parent account makes the group with its own token, so the signed-in user is
        // only a member, not the creator.
        String aunt = AppTestSupport.otherParent("13900000031", "Aunt").getString("token");
        // The group named Aunts holds watch w1001 and the signed-in user's id; the new groupid is
        // read from the server's reply.
        String id = AppTestSupport.post("/wechat/groupoperat", aunt, "optype", "0", "groupname", "Aunts",
                "watchid", "w1001", "memberids", me).getString("groupid");
        // Reloading lets the local model know about a group made by another account.
        LongTimeoutRequest groups = new LongTimeoutRequest();
        AppManager.getInstance().getChatModel().requestGroups(groups);
        AppTestSupport.waitFor(groups::isFinished);
        GroupSetActivity set = Robolectric.buildActivity(GroupSetActivity.class,
                new Intent().putExtra("INTENT_KEY_GROUP_ID", id)).setup().get();
        assertEquals(View.VISIBLE, set.findViewById(R.id.btn_exit_group).getVisibility());
        set.findViewById(R.id.btn_exit_group).performClick();
        AppTestSupport.waitFor(() -> shadowOf(set).peekNextStartedActivity() != null);
        assertEquals(id, AppTestSupport.server.lastCall("/wechat/exitgroup").params.get("groupid"));
        assertEquals(MainActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void membersPickedInTheSettingsAreRemoved() {
        String id = newGroup();
        GroupSetActivity set = Robolectric.buildActivity(GroupSetActivity.class,
                new Intent().putExtra("INTENT_KEY_GROUP_ID", id)).setup().get();
        RecyclerView grid = set.findViewById(R.id.rv_group_members);
        tapRow(grid, grid.getAdapter().getItemCount() - 1);   // the "remove" cell
        GroupDeleteMemberActivity delete = open(GroupDeleteMemberActivity.class, shadowOf(set).getNextStartedActivity());
        // Row 0 of the delete list is expected to be the watch, because memberids must equal w1001
        // alone.
        tapRow(delete.findViewById(R.id.rv_group_member), 0);
        delete.findViewById(R.id.iv_toolbar_next_step).performClick();
        AppTestSupport.waitFor(delete::isFinishing);
        StandInServer.Call call = AppTestSupport.server.lastCall("/wechat/groupoperat");
        assertEquals("2", call.params.get("optype"));
        assertEquals("w1001", call.params.get("memberids"));
    }

    @Test
    public void theGroupIsRenamedAndABadNameIsRefused() {
        String id = newGroup();
        GroupSetActivity set = Robolectric.buildActivity(GroupSetActivity.class,
                new Intent().putExtra("INTENT_KEY_GROUP_ID", id)).setup().get();
        set.findViewById(R.id.ll_group_name).performClick();
        ModifyGroupNameActivity rename = open(ModifyGroupNameActivity.class, shadowOf(set).getNextStartedActivity());
        EditText name = rename.findViewById(R.id.et_group_name);
        StandInServer.Call before = AppTestSupport.server.lastCall("/wechat/groupoperat");

        // The space or the digit in "Family 2" makes it fail; the screen shows the toast and sends
        // no request.
        name.setText("Family 2");
        rename.findViewById(R.id.iv_toolbar_next_step).performClick();
        assertEquals(rename.getString(R.string.group_name_must_be_chinese_english), ShadowToast.getTextOfLatestToast());
        assertEquals(before, AppTestSupport.server.lastCall("/wechat/groupoperat"));

        // A letters-only name passes, and the screen's finishing is polled because it follows the
        // request.
        name.setText("Family");
        rename.findViewById(R.id.iv_toolbar_next_step).performClick();
        AppTestSupport.waitFor(rename::isFinishing);
        StandInServer.Call call = AppTestSupport.server.lastCall("/wechat/groupoperat");
        assertEquals("3", call.params.get("optype"));
        assertEquals("Family", call.params.get("groupname"));
    }
}
