/*
 * Checks the account screens under Robolectric against the StandInServer in AppTestSupport: the
 * account list and its editors, password and phone changes, nickname and preset avatar, and the
 * relation picker. Every test logs in first, and typing, reading the last message and following
 * the next started intent reuse helpers from UserLoginAndRegisterTest. Tests that change the
 * password or the phone change them back at the end, since all tests share the static server and
 * later logins use PHONE and PASSWORD. Rows are reached through row, which forces a full layout
 * and looks up a view holder by adapter position.
 */
package com.obdalor.cn.UI.User;

import static com.obdalor.cn.AppTestSupport.PASSWORD;
import static com.obdalor.cn.AppTestSupport.PHONE;
import static com.obdalor.cn.AppTestSupport.server;
import static com.obdalor.cn.AppTestSupport.waitFor;
import static com.obdalor.cn.UI.User.UserLoginAndRegisterTest.message;
import static com.obdalor.cn.UI.User.UserLoginAndRegisterTest.next;
import static com.obdalor.cn.UI.User.UserLoginAndRegisterTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Setting.AppSetActivity;
import com.obdalor.cn.UI.Shared.ModifyHeadImageActivity;
import com.obdalor.cn.UI.Shared.ModifyNicknameActivity;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.constants.WatchFaceUrls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** My account, password, phone, nickname and avatar, relation to the child. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class UserAccountJobsTest {

    @Before
    public void logIn() {
        AppTestSupport.login();
    }

    @Test
    public void myAccountShowsNicknameRelationPhoneAndOpensTheirEditors() {
        // The account screen is reached through settings, and the intent settings starts is what
        // builds UserInfoActivity.
        AppSetActivity settings = Robolectric.buildActivity(AppSetActivity.class).setup().get();
        settings.onClickLlMyAccount(null);
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, next(settings)).setup().get();
        RecyclerView list = info.findViewById(R.id.user_info_list);
        // as the login gave them (the other tests here change name and relation)
        assertEquals(AppManager.getInstance().getUserModel().getUserInfo().getName(), subtitle(list, 0));
        assertEquals(AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo().getRelation(), subtitle(list, 1));
        assertEquals(PHONE, subtitle(list, 2));
        // Rows 0 to 3 open these editors in this order. The relation editor gets
        // INTENT_KEY_RELATION_TYPE 1, which marks it as opened from the account screen.
        Class<?>[] editors = {ModifyNicknameActivity.class, UserRelationWithChildActivity.class,
                UserModifyPhoneActivity.class, UserModifyPasswordActivity.class};
        for (int i = 0; i < editors.length; i++) {
            row(list, i).performClick();
            Intent opened = next(info);
            assertEquals(editors[i].getName(), opened.getComponent().getClassName());
            if (i == 1) assertEquals(1, opened.getIntExtra("INTENT_KEY_RELATION_TYPE", 0));
        }
        info.onClickLlHeadImage(null);
        // The default -1 makes a missing extra fail, since the head image editor must be opened
        // with INTENT_KEY_MODIFY_TYPE 0.
        assertEquals(0, next(info).getIntExtra("INTENT_KEY_MODIFY_TYPE", -1));
    }

    @Test
    public void aChangedPasswordIsTheOneTheLoginThenTakesAWrongOldOneIsRefused() {
        // A successful change finishes the screen and shows the success toast, and the new
        // password then logs in.
        UserModifyPasswordActivity modify = changePassword(PASSWORD, "xyz98765");
        assertTrue(modify.isFinishing());
        assertEquals(modify.getString(R.string.change_password_success_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(logsIn(PHONE, "xyz98765"));

        // With a wrong old password the message ends with the server's code 10003 and the screen
        // stays open. The last change restores PASSWORD for the other tests.
        UserModifyPasswordActivity wrong = changePassword("abc00000", PASSWORD);
        assertTrue(message().endsWith("[10003]"));
        assertFalse(wrong.isFinishing());
        assertTrue(changePassword("xyz98765", PASSWORD).isFinishing());
    }

    @Test
    public void aPhoneChangedWithItsSmsCodeAndThePasswordIsTheLoginPhone() {
        // The change sends the old phone, asks for an SMS code of type 5 and updates the user
        // model. The second call restores PHONE so later logins still work.
        changePhone("13700000009");
        StandInServer.Call call = server.lastCall("/user/updatephone");
        assertEquals(PHONE, call.params.get("phone_old"));
        assertEquals("5", server.lastCall("/user/getmsmcode").params.get("type"));
        assertEquals("13700000009", AppManager.getInstance().getUserModel().getUserInfo().getPhone());
        assertTrue(logsIn("13700000009", PASSWORD));
        changePhone(PHONE);
    }

    @Test
    public void nicknameAndAPresetAvatarAreSavedToTheAccount() {
        ModifyNicknameActivity nickname = Robolectric.buildActivity(ModifyNicknameActivity.class).setup().get();
        // An empty nickname is refused with a message when going back; a non-empty one is saved
        // through user/editinfo and finishes the screen.
        type(nickname, R.id.etNickname, "");
        nickname.findViewById(R.id.ivBack).performClick();
        assertEquals(nickname.getString(R.string.MyInfoModifyNicknameResp_NICKNAME_EMPTY), message());
        type(nickname, R.id.etNickname, "Anna");
        nickname.findViewById(R.id.ivBack).performClick();
        waitFor(nickname::isFinishing);
        assertEquals("Anna", server.lastCall("/user/editinfo").params.get("username"));

        Intent open = new Intent().putExtra("INTENT_KEY_MODIFY_TYPE", 0);
        ModifyHeadImageActivity head = Robolectric.buildActivity(ModifyHeadImageActivity.class, open).setup().get();
        // Row 2 of the preset list is saved as parentFaceUrls[2], and the same request resends the
        // nickname set just before.
        row(head.findViewById(R.id.cr_head_photo_list), 2).performClick();
        head.findViewById(R.id.iv_right).performClick();
        waitFor(head::isFinishing);
        StandInServer.Call call = server.lastCall("/user/editinfo");
        assertEquals(WatchFaceUrls.parentFaceUrls[2], call.params.get("headimageurl"));
        assertEquals("Anna", call.params.get("username"));
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        ImageView avatar = info.findViewById(2131296612);
        // A drawable whose created-from resource id is -1 did not come from app resources, which
        // shows the avatar image was loaded; the image request itself is checked next.
        waitFor(() -> avatar.getDrawable() != null && shadowOf(avatar.getDrawable()).getCreatedFromResId() == -1);
        assertNotNull(server.lastCall("/headimage/parent/boy3.png"));
    }

    @Test
    public void aRelationPickedFromMyAccountIsSavedFromBindingReturned() {
        // Extra 1 takes the account path: picking row 0 and confirming saves Dad for w1001 through
        // watch/editinfo and finishes.
        Intent fromAccount = new Intent().putExtra("INTENT_KEY_RELATION_TYPE", 1);
        UserRelationWithChildActivity edit = Robolectric.buildActivity(UserRelationWithChildActivity.class, fromAccount).setup().get();
        row(edit.findViewById(R.id.relationList), 0).performClick();
        edit.findViewById(R.id.okBtn).performClick();
        waitFor(edit::isFinishing);
        StandInServer.Call call = server.lastCall("/watch/editinfo");
        assertEquals("Dad", call.params.get("relation"));
        assertEquals("w1001", call.params.get("watchid"));

        // Without the extra the screen serves binding. An empty relation is refused, and a typed
        // one is handed back as INTENT_KEY_BIND_RELATION with RESULT_OK.
        UserRelationWithChildActivity bind = Robolectric.buildActivity(UserRelationWithChildActivity.class).setup().get();
        bind.findViewById(R.id.okBtn).performClick();
        assertEquals(bind.getString(R.string.errorRelationMustInput), message());
        type(bind, R.id.relationInput, "Uncle");
        bind.findViewById(R.id.okBtn).performClick();
        assertEquals("Uncle", shadowOf(bind).getResultIntent().getStringExtra("INTENT_KEY_BIND_RELATION"));
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
    }

    /**
     * Fills the old and new password and submits. It waits until the screen finishes or a message
     * with a bracketed code appears, so both outcomes return the activity for checking.
     */
    private static UserModifyPasswordActivity changePassword(String old, String changed) {
        UserModifyPasswordActivity modify = Robolectric.buildActivity(UserModifyPasswordActivity.class).setup().get();
        type(modify, R.id.et_old_password, old);
        type(modify, R.id.et_password2, changed);
        modify.findViewById(R.id.tv_right).performClick();
        waitFor(() -> modify.isFinishing() || message().contains("["));
        return modify;
    }

    /**
     * Asks for an SMS code and waits until the send button is disabled, which follows the request.
     * It then types the code the server last issued with PASSWORD, submits, and asserts the new
     * phone was sent.
     */
    private static void changePhone(String phone) {
        UserModifyPhoneActivity modify = Robolectric.buildActivity(UserModifyPhoneActivity.class).setup().get();
        type(modify, R.id.et_new_phone, phone);
        modify.onClickBtnGetSmsCode(null);
        waitFor(() -> !modify.findViewById(R.id.btn_send_m_code).isEnabled());
        type(modify, R.id.et_code, server.lastSmsCode());
        type(modify, R.id.et_password, PASSWORD);
        modify.findViewById(R.id.tv_right).performClick();
        waitFor(modify::isFinishing);
        assertEquals(phone, server.lastCall("/user/updatephone").params.get("phone_new"));
    }

    /**
     * Logs in through the login screen and reports whether it finished; the two fields are found
     * by their numeric ids.
     */
    private static boolean logsIn(String phone, String password) {
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        type(login, 2131296498, phone);
        type(login, 2131296497, password);
        login.onClickBtnLogin(null);
        waitFor(login::isFinishing);
        return login.isFinishing();
    }

    /** The row at this position, the list laid out as the screen shows it. */
    public static View row(RecyclerView list, int position) {
        // Checked first because findViewHolderForAdapterPosition gives null for a position the
        // adapter does not have.
        assertTrue("no row " + position, position < list.getAdapter().getItemCount());
        // requestLayout with exact 480 by 1600 specs forces a fresh layout even when the list was
        // laid out before, so rows bound since then get holders.
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads a row's text2 line, where the account list shows each value.
     */
    private static String subtitle(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.text2)).getText().toString();
    }
}
