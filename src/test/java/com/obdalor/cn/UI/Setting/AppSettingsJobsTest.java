/*
 * Robolectric tests of the settings hub AppSetActivity and of the screens that it, the "me" tab
 * and its menu reach: account, version, privacy, preferences, about, language, cache, logout,
 * account deletion, feedback, help and the keep-alive system pages. Most tests build the hub
 * through hub(), which logs in first, then call the hub's click handlers directly with a null view
 * and read each started intent with next. State that outlives a test is put back: the security
 * manager in the language test, and the product list and its file in the help test. Effects on the
 * server are checked through the calls AppTestSupport.server records.
 */
package com.obdalor.cn.UI.Setting;

import static com.obdalor.cn.AppTestSupport.server;
import static com.obdalor.cn.AppTestSupport.waitFor;
import static com.obdalor.cn.UI.User.UserAccountJobsTest.row;
import static com.obdalor.cn.UI.User.UserLoginAndRegisterTest.message;
import static com.obdalor.cn.UI.User.UserLoginAndRegisterTest.next;
import static com.obdalor.cn.UI.User.UserLoginAndRegisterTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.iflytek.pushclient.manager.PushService;
import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.Framework.WatchApplication;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.Map.OffLineMapActivity;
import com.obdalor.cn.UI.Shared.PreferenceSettingActivity;
import com.obdalor.cn.UI.Shared.SelectActivity;
import com.obdalor.cn.UI.User.UserLoginAndRegisterTest;
import com.obdalor.cn.UI.User.UserInfoActivity;
import com.obdalor.cn.UI.User.UserLoginActivity;
import com.obdalor.cn.productmanager.ProductHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.constants.StoragePaths;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurHttpClient;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app settings hub and what it, the "me" tab and its menu open. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class AppSettingsJobsTest {

    /**
     * Logs the demo user in and builds a fresh hub; the intent that login returns is not used
     * here.
     */
    private static AppSetActivity hub() {
        AppTestSupport.login();
        return Robolectric.buildActivity(AppSetActivity.class).setup().get();
    }

    @Test
    public void q1q10TheHubOpensAccountVersionPrivacyPreferencesAndAboutWhichShowsInformation() {
        AppSetActivity hub = hub();
        // Each handler is followed at once by next(hub), so every click is checked against its own
        // started intent before the next click.
        hub.onClickLlMyAccount(null);
        assertEquals(UserInfoActivity.class.getName(), next(hub).getComponent().getClassName());
        hub.onClickLlAppVersion(null);
        assertEquals(AppVersionActivity.class.getName(), next(hub).getComponent().getClassName());
        hub.onClickTvPrivacyPolicy(null);
        assertEquals(PrivacyPolicyActivity.class.getName(), next(hub).getComponent().getClassName());
        hub.onClickLlAppPreferences(null);
        assertEquals(PreferenceSettingActivity.class.getName(), next(hub).getComponent().getClassName());
        hub.onClickLlAbout(null);
        // About is built from its intent so that its own handler can start InformationActivity,
        // whose title must be the information string.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next(hub)).setup().get();
        about.onClickLlInformation(null);
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class, next(about)).setup().get();
        assertEquals(info.getString(R.string.information), ((TextView) info.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void theHubOffersNoOfflineMapForAProductWithoutOne() {
        // The Chinese app of the demo watch, whose product D1 has no offline maps.
        AppTestSupport.loginWithProducts();
        // The Chinese app is set as in the offline-map test, so only the watch's product decides
        // whether the row is shown.
        WatchApplication.getInstance().setChinese(true);
        AppSetActivity hub = Robolectric.buildActivity(AppSetActivity.class).setup().get();
        View offline = null;
        // The row is found by what it does, not by id: every view with a click listener is
        // clicked, and the one that starts OffLineMapActivity is kept, since performClick runs the
        // listener even for a view that is not shown.
        for (View row : clickable(hub.getWindow().getDecorView(), new ArrayList<>())) {
            row.performClick();
            Intent opened = next(hub);
            if (opened != null && OffLineMapActivity.class.getName().equals(opened.getComponent().getClassName())) offline = row;
        }
        // The row must exist in the hub and yet not be shown.
        assertNotNull(offline);
        assertFalse(offline.isShown());
    }

    /**
     * Walks the view tree depth first and adds every view that has a click listener to found,
     * returning that same list, so callers pass in an empty one.
     */
    private static ArrayList<View> clickable(View view, ArrayList<View> found) {
        if (view.hasOnClickListeners()) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) clickable(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    @Test
    @Config(qualifiers = "zh-rCN") // a Chinese phone
    public void q2q12AChosenLanguageIsStoredAndTheAppRestartsInIt() {
        AppSetActivity hub = hub();
        // The zh-rCN qualifier makes the hub start in Chinese, so the later switch to English is a
        // real change.
        assertEquals("zh", hub.getResources().getConfiguration().getLocales().get(0).getLanguage());
        hub.onClickLlChooseLanguage(null);
        Intent pick = next(hub);
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class, pick).setup().get();
        // Row 2 of the language list is picked, and ivBack hands the choice back as the result
        // intent.
        row(select.findViewById(R.id.rv), 2).performClick();
        select.findViewById(R.id.ivBack).performClick();
        assertEquals(2, shadowOf(select).getResultIntent().getIntExtra("INTENT_KEY_SELECTED_POSITION", -1));

        // checkExit throws, so the System.exit that ends the restart becomes a SecurityException
        // the test catches; checkPermission is left empty so every other check still passes.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() { // the restart ends with System.exit
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            shadowOf(hub).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        } catch (SecurityException expected) {
            // the process would end here
        } finally {
            // The earlier security manager is restored in finally, whether or not exit was
            // reached.
            System.setSecurityManager(before);
        }
        // Picking position 2 must store the language as en.
        assertEquals("en", PrefsHelper.getString("language", ""));
        Intent restart = next(hub);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Masking the flags checks that FLAG_ACTIVITY_CLEAR_TASK is set, whatever other flags the
        // restart intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // A MainActivity built from the restart intent must run in English.
        assertEquals("en", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void theMultiChoicePickerReturnsTheCheckedRows() {
        // A multi-select picker over three days, with row 0 checked from the start.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SelectActivity.class)
                .putExtra("INTENT_KEY_IS_SINGLE_SELECT", false)
                .putStringArrayListExtra("INTENT_KEY_SELECTABLE_CONTENT_LIST", new ArrayList<>(Arrays.asList("Mo", "Tu", "We")))
                .putIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST", new ArrayList<>(Arrays.asList(0)));
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class, open).setup().get();
        RecyclerView list = select.findViewById(R.id.rv);
        // Tapping row 2 checks it and tapping row 0 unchecks it, so the result holds only position
        // 2.
        row(list, 2).performClick();
        row(list, 0).performClick();
        select.findViewById(R.id.ivBack).performClick();
        assertEquals(Arrays.asList(2), shadowOf(select).getResultIntent().getIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST"));
    }

    @Test
    public void clearingTheCacheEmptiesTheTempAndImageFolders() throws Exception {
        AppSetActivity hub = hub();
        File image = new File(StoragePaths.imageCacheDir, "a.png");
        File temp = new File(StoragePaths.tempDir, "b.amr");
        // The non-short-circuit | and & make every call run, so both folders and files are
        // created; & binds tighter than |, so the whole expression is true if any one call returns
        // true.
        assertTrue(image.getParentFile().mkdirs() | image.createNewFile() & temp.getParentFile().mkdirs() | temp.createNewFile());
        hub.onClickLlClearCache(null);
        // The folders are emptied only after the confirm dialog's positive button is tapped.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive).performClick();
        assertFalse(image.exists());
        assertFalse(temp.exists());
        assertEquals(hub.getString(R.string.clear_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggingOutTellsTheServerAndOpensTheLoginMarkedLogout() {
        AppSetActivity hub = hub();
        // The token is read before logout, because logging out empties it, as the last assertion
        // shows.
        String token = AppManager.getInstance().getUserModel().getUserInfo().getToken();
        hub.onClickLlLogout(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive).performClick();
        // Waits until some activity has been started, which marks the end of the logout.
        waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null);
        assertEquals(token, server.lastCall("/user/logout").token);
        Intent login = next(hub);
        assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is told through the logout extra that it was opened by a logout.
        assertTrue(login.getBooleanExtra("logout", false));
        assertTrue(AppManager.getInstance().getUserModel().getUserInfo().getToken().isEmpty());
    }

    @Test
    public void aDeletedAccountCanNoLongerLogIn() {
        // A fresh account is registered, so deleting it leaves the demo account for the other
        // tests.
        UserLoginAndRegisterTest.register("13900000004", "del12345");
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        // The phone and password fields are found by these numeric view ids.
        type(login, 2131296498, "13900000004");
        type(login, 2131296497, "del12345");
        login.onClickBtnLogin(null);
        // The login screen finishes itself once the login succeeds.
        waitFor(login::isFinishing);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppSetActivity hub = Robolectric.buildActivity(AppSetActivity.class).setup().get();
        // The deletion is confirmed with the dialog's positive button, and the hub then finishes.
        hub.onClickDeleteAccount(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive).performClick();
        waitFor(hub::isFinishing);
        assertTrue(main.isFinishing()); // Back does not return to the deleted account's screens
        assertNotNull(server.lastCall("/user/DeleteAccount"));
        assertEquals(UserLoginActivity.class.getName(), next(hub).getComponent().getClassName());

        UserLoginActivity again = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        type(again, 2131296498, "13900000004");
        type(again, 2131296497, "del12345");
        again.onClickBtnLogin(null);
        // A second login with the deleted account must fail with a message ending in [10004], and
        // the login screen stays open.
        waitFor(() -> message().endsWith("[10004]"));
        assertFalse(again.isFinishing());
    }

    @Test
    public void theVersionScreenShowsTheAppVersion() {
        AppVersionActivity version = Robolectric.buildActivity(AppVersionActivity.class).setup().get();
        assertEquals("1.0", ((TextView) version.findViewById(R.id.app_version)).getText().toString());
    }

    @Test
    public void feedbackIsSentWithTheWatchAndAnEmptyOneIsRefused() {
        AppTestSupport.login();
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        // Submitting with no text shows the enter_feedback message.
        feedback.findViewById(R.id.submit).performClick();
        assertEquals(feedback.getString(R.string.enter_feedback), message());
        type(feedback, R.id.contentEdit, "Battery drains fast");
        feedback.findViewById(R.id.submit).performClick();
        waitFor(feedback::isFinishing);
        assertTrue(feedback.isFinishing());
        // The feedback is sent with its content and the current watch, w1001, as device_id.
        assertEquals("Battery drains fast", server.lastCall("/applys/suggestions/").params.get("content"));
        assertEquals("w1001", server.lastCall("/applys/suggestions/").params.get("device_id"));
    }

    @Test
    public void q8q9HelpAndThePrivacyPageLoadTheirPages() {
        AppTestSupport.login();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // no product list fetched: the app's backup list tells the demo watch's product, D1
        assertTrue(shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("help.html?product=D1"));
        PrivacyPolicyActivity privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        // The privacy screen loads clause.html.
        assertTrue(shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("clause.html"));
    }

    @Test
    public void withTheProductListHelpLoadsTheProductsHelpPageTheCloudServes() throws Exception {
        AppTestSupport.loginWithProducts();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        String url = shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl();
        // The URL the help page loaded is passed through OurHttpClient.resolveUrl and fetched, and
        // the page must be served with status 200.
        HttpURLConnection page = (HttpURLConnection) new URL(OurHttpClient.resolveUrl(url)).openConnection();
        assertEquals(200, page.getResponseCode());
        // The served page must be the D1 help page; the loaded URL is the failure message.
        assertTrue(url, new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Kids 4G watch (D1)</h1>"));
        ProductHelper.getInstance().setProductModels(null);     // the other tests here run without the product list
        // The stored product file is deleted as well, along with the product list in memory.
        new File(ProductHelper.PROJECT_CATE_PATH).delete();
    }

    @Test
    public void keepAlivePreferencesOpenTheSystemPagesAndAGrantRestartsPush() {
        AppOpsManager ops = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        // WRITE_SETTINGS is denied first, so the screen shows its check-write-setting hint.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), "com.obdalor.cn", AppOpsManager.MODE_ERRORED);
        PreferenceSettingActivity prefs = Robolectric.buildActivity(PreferenceSettingActivity.class).setup().get();
        assertEquals(android.view.View.VISIBLE, prefs.findViewById(R.id.tv_check_write_setting).getVisibility());
        prefs.onClickModifySystemSet(null);
        // The write-settings intent is kept, because its result is delivered later to trigger the
        // restart of push.
        Intent write = next(prefs);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, write.getAction());
        prefs.onClickBatteryWhitelistSet(null);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, next(prefs).getAction());
        prefs.onClickBackgroundRunSet(null);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next(prefs).getAction());

        // Drains every service already started, so the next getNextStartedService can only return
        // one started by the result below.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) { }
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), "com.obdalor.cn", AppOpsManager.MODE_ALLOWED);
        // Once the permission is granted, delivering the result for the write-settings intent must
        // start PushService.
        shadowOf(prefs).receiveResult(write, Activity.RESULT_OK, new Intent());
        assertEquals(PushService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
