/*
 * Drives the login, register, avatar, SMS-login and password-reset screens under Robolectric and
 * checks both the screens they start and the requests the server records. Each test builds its
 * activities directly, fires their click handlers or views, and uses waitFor to let background
 * replies land before asserting. Results are read from the newest dialog through message(), from
 * the next started intent through next(), and from server.lastCall or the server's call count. The
 * static helpers register, fill, type, next and message are shared with other tests, and register
 * works only because fill requests an SMS code first, so that server.lastSmsCode() holds the code
 * to type.
 */
package com.obdalor.cn.UI.User;

import static com.obdalor.cn.AppTestSupport.PASSWORD;
import static com.obdalor.cn.AppTestSupport.PHONE;
import static com.obdalor.cn.AppTestSupport.server;
import static com.obdalor.cn.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydetra.juphoonvideolib.JCWrapper.JCClientHolder;
import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.Setting.PrivacyPolicyActivity;
import com.obdalor.cn.UI.Shared.PrivacyDialog;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Consent, password login, country, register, its avatar, SMS login, reset. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class UserLoginAndRegisterTest {

    /**
     * Opens the login logged out with consent cleared, so a PrivacyDialog is the newest dialog;
     * its first clickable span must start PrivacyPolicyActivity, agreeing must store the flag and
     * dismiss the dialog, and rejecting on a second login must finish that activity with the flag
     * still false.
     */
    @Test
    @Config(application = com.obdalor.cn.Framework.WatchApplication.class)
    public void theLoginScreenAsksForConsentAgreeStoresItRejectQuits() {
        PrefsHelper.init(RuntimeEnvironment.getApplication()); // statics kept from earlier tests
        AppManager.getInstance().getUserModel().logout();
        // The flag is cleared after init and before the activity is built, because the dialog is
        // only expected when setup finds no stored consent.
        PrefsHelper.putBoolean("KEY_POLICY_AGREED", false);
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        // The cast throws if any other dialog was shown last, so nothing may open a dialog between
        // setup and this line.
        PrivacyDialog dialog = (PrivacyDialog) ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(R.id.text2);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        assertEquals(PrivacyPolicyActivity.class.getName(), next(login).getComponent().getClassName());

        dialog.findViewById(R.id.privacy_disagree).performClick(); // the Button: agree
        assertTrue(PrefsHelper.getBoolean("KEY_POLICY_AGREED", false));
        assertFalse(dialog.isShowing());

        // The flag is cleared again so the second login shows a fresh dialog; the first activity
        // is left open and is not checked further.
        PrefsHelper.putBoolean("KEY_POLICY_AGREED", false);
        UserLoginActivity again = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.privacy_agree).performClick(); // the text: reject
        assertTrue(again.isFinishing());
        assertFalse(PrefsHelper.getBoolean("KEY_POLICY_AGREED", false));
    }

    /** A start with no consent stored (the prefs and the call client are statics kept from earlier tests). */
    public static class UnagreedApplication extends com.obdalor.cn.Framework.WatchApplication {
        @Override
        public void onCreate() {
            // All of this runs before super.onCreate so the app starts with no consent and no call
            // client; the test later asserts that the client is set, which proves something during
            // the test created it.
            AppTestSupport.serve();
            PrefsHelper.init(this);
            PrefsHelper.putBoolean("KEY_POLICY_AGREED", false);
            JCClientHolder.getInstance().client = null;
            super.onCreate();
        }
    }

    /**
     * With consent absent from the start, agreeing on the login must bring up the app's services:
     * after a login, MainActivity gets a current watch, the call client exists, and the home pager
     * is shown while the empty-content layout is gone.
     */
    @Test
    @Config(application = UnagreedApplication.class)
    public void agreeOnTheLoginScreenStartsTheServicesSoTheDemoLoginOpensMainOnItsHomeGrid() {
        AppManager.getInstance().getUserModel().logout();
        // no product list fetched (the launcher behind its gate fetches it) nor stored: the app's own backup tells the product
        com.obdalor.cn.productmanager.ProductHelper.getInstance().setProductModels(null);
        // Deleting the cached file as well means neither memory nor disk can supply the product
        // list.
        new java.io.File(com.obdalor.cn.productmanager.ProductHelper.PROJECT_CATE_PATH).delete();
        Robolectric.buildActivity(UserLoginActivity.class).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.privacy_disagree).performClick(); // the Button: agree
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppTestSupport.login()).setup().get();
        // The views are checked only after the watch info arrives, so the assertions see the state
        // after the reply.
        waitFor(() -> AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo() != null);
        assertNotNull(JCClientHolder.getInstance().client);
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_pager).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ll_layout_empty_content).getVisibility());
    }

    /**
     * Checks that the login request carries the phone with a "+1" prefix and a non-empty pwd that
     * differs from PASSWORD, then that "abc" is refused on the device and "wrong123" reaches the
     * server and comes back as error 10003.
     */
    @Test
    public void aPasswordLoginSendsPhoneWithCodeAndTheEncryptedPasswordBadInputIsRefused() {
        AppTestSupport.login();
        StandInServer.Call call = server.lastCall("/user/login");
        assertEquals("+1" + PHONE, call.params.get("phone"));
        assertFalse(call.params.get("pwd").isEmpty());
        assertFalse(PASSWORD.equals(call.params.get("pwd")));

        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        type(login, 2131296498, PHONE);
        type(login, 2131296497, "abc");
        // The count is taken before the click, so an equal count afterwards proves the short
        // password sent no request.
        int calls = server.calls().size();
        login.onClickBtnLogin(null);
        assertEquals(login.getString(2131755666), message());
        assertEquals(calls, server.calls().size());

        type(login, 2131296497, "wrong123");
        login.onClickBtnLogin(null);
        waitFor(() -> message().endsWith("[10003]"));
        // The check is repeated in case waitFor returns without the condition holding.
        assertTrue(message().endsWith("[10003]"));
        assertFalse(login.isFinishing());
    }

    /**
     * A freshly registered phone is used so that the lock falls on an account no other test logs
     * into; the fifth wrong password must give error 10011, and the dialog's positive button must
     * open UserSmsCodeLoginActivity.
     */
    @Test
    public void fiveWrongPasswordsLockTheAccountAndTheDialogOffersSmsLogin() {
        String phone = "13900000007";
        register(phone, "lock1234");
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        type(login, 2131296498, phone);
        type(login, 2131296497, "wrong123");
        for (int i = 0; i < 5; i++) {
            // The previous dialog is kept so that the wait ends only when a new dialog with a
            // message appears; otherwise the last attempt's dialog would satisfy it at once and
            // the next click would overlap a pending request.
            Dialog before = ShadowDialog.getLatestDialog();
            login.onClickBtnLogin(null);
            waitFor(() -> ShadowDialog.getLatestDialog() != before && !message().isEmpty());
        }
        assertTrue(message().endsWith("[10011]"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive).performClick();
        assertEquals(UserSmsCodeLoginActivity.class.getName(), next(login).getComponent().getClassName());
    }

    /**
     * Picks the second country row and checks that its dial code comes back to the login's
     * country-code view.
     */
    @Test
    public void pickingACountrySetsTheDialCodeOfTheLogin() {
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        login.findViewById(R.id.login_country_layout).performClick();
        Intent pick = next(login);
        CountrySelectActivity picker = Robolectric.buildActivity(CountrySelectActivity.class, pick).setup().get();
        RecyclerView list = picker.findViewById(R.id.rv1);
        waitFor(() -> list.getAdapter() != null);
        // A RecyclerView binds no view holders until it is measured and laid out, so without these
        // calls findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        // The "+" is stripped and later added back, so the comparison holds whether or not the row
        // shows it.
        String code = ((TextView) row.findViewById(R.id.phone_code_tv)).getText().toString().replace("+", "");
        row.performClick();
        assertTrue(picker.isFinishing());
        // The result is delivered by hand because activities built separately are not linked, and
        // the picker's result would otherwise never reach the login.
        shadowOf(login).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("+" + code, ((TextView) login.findViewById(R.id.login_country_code)).getText().toString());
    }

    /**
     * Registers through the intent the login itself started, checks that the request carries the
     * prefixed phone and the nickname fill types, then logs in from the returned result and
     * expects MainActivity.
     */
    @Test
    public void aRegisteredAccountComesBackToTheLoginAndLogsIn() {
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        login.onClickTvRegist(null);
        Intent regist = next(login);
        Intent result = register(regist, "13900000006", "new12345");
        StandInServer.Call call = server.lastCall("/user/regist");
        assertEquals("+113900000006", call.params.get("phone"));
        assertEquals("Tom", call.params.get("username"));

        shadowOf(login).receiveResult(regist, Activity.RESULT_OK, result);
        // The returned result fills the phone field with the prefixed number; the bare number is
        // then typed again, in the same form the other logins use.
        assertEquals("+113900000006", ((EditText) login.findViewById(2131296498)).getText().toString());
        type(login, 2131296498, "13900000006");
        login.onClickBtnLogin(null);
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
    }

    /**
     * With the agreement unchecked, the hint is shown; with it checked but a wrong code, the
     * server's 10003 error is shown and the screen stays open.
     */
    @Test
    public void registerRefusesAMissingAgreementOrAWrongCode() {
        UserRegistActivity regist = fill(new Intent(), "13900000005", "new12345");
        ((android.widget.CheckBox) regist.findViewById(R.id.cb_agreement)).setChecked(false);
        regist.onClickBtnRegist(null);
        assertEquals(regist.getString(R.string.agreed_privacy_policy_hint), message());
        ((android.widget.CheckBox) regist.findViewById(R.id.cb_agreement)).setChecked(true);
        // Whichever of "0000" and "0001" differs from the code actually sent is typed, so the code
        // is always wrong: if the sent code is "0000", "0001" is typed.
        type(regist, R.id.et_code, "0000".equals(server.lastSmsCode()) ? "0001" : "0000");
        regist.onClickBtnRegist(null);
        waitFor(() -> message().endsWith("[10003]"));
        assertFalse(regist.isFinishing());
    }

    /**
     * The password field starts masked, and each tap on the eye flips the transformation method.
     */
    @Test
    public void theEyeShowsThePasswordAndASecondTapHidesItAgain() {
        UserRegistActivity regist = Robolectric.buildActivity(UserRegistActivity.class).setup().get();
        EditText password = regist.findViewById(R.id.et_password);
        View eye = regist.findViewById(R.id.iv_password_visibility);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        eye.performClick();
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        eye.performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    /**
     * Follows the album path: the picker starts ACTION_PICK, its result leads to a CROP intent,
     * and the 8x8 bitmap returned under "data" is uploaded; the head screen then finishes with a
     * URL on the server's file path.
     */
    @Test
    public void anAlbumPhotoIsCroppedUploadedAndItsUrlReturnedToRegister() {
        UserRegistActivity regist = Robolectric.buildActivity(UserRegistActivity.class).setup().get();
        regist.onClickIvHeadImg(null);
        Intent open = next(regist);
        UserSelectHeadImageActivity heads = Robolectric.buildActivity(UserSelectHeadImageActivity.class, open).setup().get();
        heads.findViewById(R.id.albumButton).performClick();
        Intent gallery = next(heads);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(heads).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = next(heads);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Intent cropped = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shadowOf(heads).receiveResult(crop, Activity.RESULT_OK, cropped);
        waitFor(heads::isFinishing);
        String url = shadowOf(heads).getResultIntent().getStringExtra("INTENT_KEY_HEAD_IMAGE_URL");
        assertTrue(url.startsWith(server.url() + "/rest/v1/file/"));
        assertNotNull(server.lastCall("/user/uploadimg"));
    }

    /**
     * The register screen first shows the hdpi_default01 resource; after the sixth preset row is
     * chosen and confirmed, the image is fetched from the server path asserted below and replaces
     * it.
     */
    @Test
    public void registerShowsItsDefaultPresetAvatarThenTheChosenOneFromTheServer() {
        UserRegistActivity regist = Robolectric.buildActivity(UserRegistActivity.class).setup().get();
        ImageView avatar = regist.findViewById(R.id.iv_head_img);
        assertEquals(R.drawable.hdpi_default01, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        regist.onClickIvHeadImg(null);
        Intent open = next(regist);
        UserSelectHeadImageActivity heads = Robolectric.buildActivity(UserSelectHeadImageActivity.class, open).setup().get();
        UserAccountJobsTest.row(heads.findViewById(R.id.headList), 5).performClick();
        heads.findViewById(R.id.okBtn).performClick();
        shadowOf(regist).receiveResult(open, Activity.RESULT_OK, shadowOf(heads).getResultIntent());
        // A created-from resource id of -1 means the drawable did not come from a resource, so the
        // fetched image has replaced the preset.
        waitFor(() -> avatar.getDrawable() != null && shadowOf(avatar.getDrawable()).getCreatedFromResId() == -1);
        assertNotNull(server.lastCall("/headimage/parent/boy6.png"));
    }

    /**
     * Asks for an SMS code of type "4", logs in with it, sets PASSWORD on the screen that follows,
     * and expects MainActivity; the final login proves the server stored the new password.
     */
    @Test
    public void a8a9AnSmsLoginLeadsToANewPasswordThatThenLogsIn() {
        UserSmsCodeLoginActivity sms = Robolectric.buildActivity(UserSmsCodeLoginActivity.class).setup().get();
        type(sms, R.id.edtPhone, PHONE);
        sms.onClickBtnGetSmsCode(null);
        waitFor(() -> server.lastCall("/user/getmsmcode") != null);
        assertEquals("4", server.lastCall("/user/getmsmcode").params.get("type"));
        type(sms, R.id.edtCode, server.lastSmsCode());
        sms.onClickBtnLogin(null);
        waitFor(() -> shadowOf(sms).peekNextStartedActivity() != null);
        Intent setNew = next(sms);
        assertEquals(UserSetNewPasswordActivity.class.getName(), setNew.getComponent().getClassName());

        UserSetNewPasswordActivity pwd = Robolectric.buildActivity(UserSetNewPasswordActivity.class, setNew).setup().get();
        type(pwd, R.id.et_password, PASSWORD);
        pwd.findViewById(R.id.btn_submit).performClick();
        waitFor(pwd::isFinishing);
        assertEquals(MainActivity.class.getName(), next(pwd).getComponent().getClassName());
        AppTestSupport.login(); // the new password is the one the login encrypts
    }

    /**
     * Five digits are refused with string 2131755873; assertSame passes only if no new smslogin
     * call replaced the one recorded before, and it also holds when both are null.
     */
    @Test
    public void anSmsCodeOfMoreThanFourDigitsIsRefusedWithoutARequest() {
        UserSmsCodeLoginActivity sms = Robolectric.buildActivity(UserSmsCodeLoginActivity.class).setup().get();
        type(sms, R.id.edtPhone, PHONE);
        type(sms, R.id.edtCode, "12345");
        StandInServer.Call before = server.lastCall("/user/smslogin");
        sms.onClickBtnLogin(null);
        assertEquals(sms.getString(2131755873), message());
        assertSame(before, server.lastCall("/user/smslogin"));
    }

    /**
     * Resets the password by SMS code and checks the phone sent; the closing login fails unless
     * the server now accepts PASSWORD.
     */
    @Test
    public void aResetPasswordSetsTheOneTheLoginUses() {
        UserResetPasswordActivity reset = Robolectric.buildActivity(UserResetPasswordActivity.class).setup().get();
        type(reset, R.id.phoneInput, PHONE);
        reset.onClickBtnGetSmsCode(null);
        waitFor(() -> server.lastCall("/user/getmsmcode") != null);
        type(reset, R.id.smsCodeInput, server.lastSmsCode());
        type(reset, R.id.passwordInput, PASSWORD);
        reset.findViewById(R.id.okBtn).performClick();
        waitFor(reset::isFinishing);
        assertEquals(PHONE, server.lastCall("/user/resetpwd").params.get("phone"));
        AppTestSupport.login();
    }

    /** Registers through the register screen as the login opens it; returns the result it gives back. */
    private static Intent register(Intent open, String phone, String password) {
        UserRegistActivity regist = fill(open, phone, password);
        regist.onClickBtnRegist(null);
        waitFor(regist::isFinishing);
        // The dialog text is the assertion's message, so a refused registration shows the server's
        // reason.
        assertTrue(message(), regist.isFinishing());
        return shadowOf(regist).getResultIntent();
    }

    /**
     * Passes an empty intent, for callers that need only the account and not the login's opening
     * intent.
     */
    public static void register(String phone, String password) {
        register(new Intent(), phone, password);
    }

    /**
     * Fills the register form up to, but not including, pressing register, so callers can change a
     * field first.
     */
    private static UserRegistActivity fill(Intent open, String phone, String password) {
        UserRegistActivity regist = Robolectric.buildActivity(UserRegistActivity.class, open).setup().get();
        type(regist, R.id.et_phone, phone);
        regist.onClickBtnGetSmsCode(null);
        // The send button is disabled once the code request has gone out; reading lastSmsCode
        // before that could return a code left over from an earlier test.
        waitFor(() -> !regist.findViewById(R.id.btn_send_m_code).isEnabled());
        type(regist, R.id.et_code, server.lastSmsCode());
        type(regist, R.id.et_password, password);
        type(regist, R.id.et_nickname, "Tom");
        ((android.widget.CheckBox) regist.findViewById(R.id.cb_agreement)).setChecked(true);
        return regist;
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a second call yields the following
     * one, or null.
     */
    public static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The message of the dialog shown last, or "". */
    public static String message() {
        // Returns "" both when no dialog has been shown and when the last dialog has no
        // dialog_message view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : dialog.findViewById(R.id.dialog_message);
        return text == null ? "" : text.getText().toString();
    }
}
