/*
 * Drives the Manage binding screen and the unbind option screens through Robolectric, and checks
 * both the screens they open and the parameters they send to /watch/unbind. Before each test,
 * logIn sets up MainActivity with a logged-in user. Most tests then call twoParents, which uses
 * direct server calls to reset w1002 and bind it to two parents, refreshes the app's watch list
 * and makes w1002 the current watch. Screens are chained by passing the Intent that one screen
 * starts, taken with next, into Robolectric to build the next one. confirm taps the dialog that a
 * click has just opened, and lastUnbind reads what the latest unbind sent.
 */
package com.obdalor.cn.UI.WatchManager;

import static com.obdalor.cn.UI.WatchManager.WatchBindJobsTest.app;
import static com.obdalor.cn.UI.WatchManager.WatchBindJobsTest.next;
import static com.obdalor.cn.UI.WatchManager.WatchBindJobsTest.shownMessage;
import static com.obdalor.cn.AppTestSupport.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchBindInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


/**
 * Manage binding, unbind everyone, transfer admin, remove a user, SIM top-up. Each test starts from watch w1002 bound to the demo user (admin) and a second
 * parent, set up on the stand-in cloud as that parent's phone would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class WatchUnbindJobsTest {
    /**
     * WATCH is the watch that every binding test resets and binds; OTHER_PHONE identifies the
     * second parent and reappears in the row label that pickOtherParent checks.
     */
    static final String WATCH = "w1002", OTHER_PHONE = "13800000002";
    /**
     * twoParents sets this to the second parent's user id, which tests compare with the bind list
     * and with the userid sent on unbind.
     */
    private String otherId;

    /**
     * MainActivity must be set up with a logged-in user first, because twoParents reads that
     * user's token from AppManager.
     */
    @Before
    public void logIn() {
        Robolectric.buildActivity(MainActivity.class, AppTestSupport.login()).setup();
    }

    /** Frees w1002, binds it to the admin first, the other parent asks and the admin accepts; w1002 becomes current. */
    private void twoParents(boolean demoIsAdmin) throws Exception {
        String me = AppManager.getInstance().getUserModel().getUserInfo().getToken();
        JSONObject grandpa = AppTestSupport.otherParent(OTHER_PHONE, "Grandpa");
        String other = grandpa.getString("token");
        otherId = grandpa.getString("userid");
        // Both parents send a type 2 unbind with an empty userid, the same form the
        // unbind-everyone option sends, so w1002 starts unbound whatever an earlier test left
        // behind.
        post("/watch/unbind", other, "watchid", WATCH, "type", "2", "userid", "");
        post("/watch/unbind", me, "watchid", WATCH, "type", "2", "userid", "");
        String admin = demoIsAdmin ? me : other, member = demoIsAdmin ? other : me;
        // The admin's bind goes first; the member's bind with the same code then appears as a
        // request in the admin's bindrequest list.
        post("/watch/watchbind", admin, "bindcode", "862000000000002", "relation", "Mum", "nickname", "Tom");
        post("/watch/watchbind", member, "bindcode", "862000000000002", "relation", "Grandpa", "nickname", "");
        // Index 0 is read, which relies on the member's request being the only one pending for
        // this admin.
        String request = post("/watch/bindrequest", admin).getJSONArray("list").getJSONObject(0).getString("requestid");
        post("/watch/bindresponse", admin, "requestid", request, "operatetype", "1");
        post("/watch/delbindrecord", admin, "requestids", request);
        // The existing note matters because the fetch below is matched with the next watch-list
        // reply, so older replies must be drained first.
        AppTestSupport.waitForReplies();    // a list asked for before these binds would be this fetch's answer
        AppManager.getInstance().getWatchManagerModel().fetchWatchList(new LongTimeoutRequest());
        // fetchWatchList answers asynchronously, so this polls until the model holds w1002 before
        // the watch is made current.
        AppTestSupport.waitFor(() -> AppManager.getInstance().getWatchManagerModel().findWatchById(WATCH) != null);
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId(WATCH);
        AppTestSupport.idle();
    }

    /**
     * Holds the parameters of the most recent /watch/unbind call the server recorded, so a check
     * made after several unbinds sees only the last one.
     */
    private static Map<String, String> lastUnbind() {
        return AppTestSupport.server.lastCall("/watch/unbind").params;
    }

    private static void confirm() {
        // Uses whichever dialog was shown last, so it must be called right after the click that
        // opens the confirmation.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive).performClick();
    }

    private static boolean opensMain(Intent intent) {
        // Only works for an explicit Intent: an implicit one has no component, and getClassName
        // would fail.
        return MainActivity.class.getName().equals(intent.getComponent().getClassName());
    }

    /**
     * The admin's unbind opens the type chooser, whose bind list holds exactly one entry, the
     * other parent, so the admin is not listed.
     */
    @Test
    public void theAdminGetsTheOtherParentsToChooseFromAndBindNewOpensTheScanner() throws Exception {
        twoParents(true);
        WatchBindAndUnbindActivity manage = Robolectric.buildActivity(WatchBindAndUnbindActivity.class).setup().get();
        manage.findViewById(R.id.ll_un_bind).performClick();
        Intent choose = next(manage);
        assertEquals(WatchUnbindTypeActivity.class.getName(), choose.getComponent().getClassName());
        assertEquals(WATCH, choose.getStringExtra("INTENT_KEY_WATCH_ID"));
        ArrayList<WatchBindInfo> others = choose.getParcelableArrayListExtra("INTENT_KEY_WATCH_BIND_LIST");
        assertEquals(1, others.size());
        assertEquals(otherId, others.get(0).getId());

        // The camera permission is granted before the tap so that CaptureActivity can be expected
        // as the next started activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        manage.findViewById(R.id.ll_bind_new_watch).performClick();
        assertEquals(CaptureActivity.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A parent who is not admin gets no chooser: the confirmation sends type 1 with its own user
     * id, and the watch leaves its list.
     */
    @Test
    public void aParentWhoIsNotAdminLeavesAfterConfirming() throws Exception {
        twoParents(false);
        WatchBindAndUnbindActivity manage = Robolectric.buildActivity(WatchBindAndUnbindActivity.class).setup().get();
        manage.findViewById(R.id.ll_un_bind).performClick();
        confirm();
        assertTrue(opensMain(next(manage)));
        assertEquals("1", lastUnbind().get("type"));
        assertEquals(AppManager.getInstance().getUserModel().getUserInfo().getId(), lastUnbind().get("userid"));
        assertEquals(null, AppManager.getInstance().getWatchManagerModel().findWatchById(WATCH));
    }

    /** The admin's unbind options as Manage binding opens them. */
    private static WatchUnbindTypeActivity options() {
        // The same clicks as the admin test, followed by building the chooser from the Intent that
        // Manage binding started.
        WatchBindAndUnbindActivity manage = Robolectric.buildActivity(WatchBindAndUnbindActivity.class).setup().get();
        manage.findViewById(R.id.ll_un_bind).performClick();
        return Robolectric.buildActivity(WatchUnbindTypeActivity.class, next(manage)).setup().get();
    }

    @Test
    public void unbindingEveryoneFreesTheWatch() throws Exception {
        twoParents(true);
        WatchUnbindTypeActivity options = options();
        // The transfer option is visible because the demo user is admin here.
        assertEquals(View.VISIBLE, options.findViewById(R.id.transfer_manager_ll).getVisibility());
        options.findViewById(R.id.ll_unbind_all_users).performClick();
        confirm();
        assertTrue(opensMain(next(options)));
        assertEquals("2", lastUnbind().get("type"));
        assertEquals(WATCH, lastUnbind().get("watchid"));
        // A check with the same bind code after the type 2 unbind must answer result 31800.
        assertEquals(31800, post("/watch/checkwatch", AppManager.getInstance().getUserModel().getUserInfo().getToken(),
                "bindcode", "862000000000002").getIntValue("result"));
    }

    /** Opens the chosen option, taps the other parent in its list and confirms. */
    private Activity pickOtherParent(WatchUnbindTypeActivity options, int option, Class<? extends Activity> screen) {
        // The option starts a list screen, and that screen is built from the started Intent.
        options.findViewById(option).performClick();
        Activity list = Robolectric.buildActivity(screen, shadowOf(options).getNextStartedActivity()).setup().get();
        RecyclerView rows = list.findViewById(R.id.lv);
        // A RecyclerView creates its rows only in a layout pass, so without measuring and laying
        // it out at 480x800, getChildAt(0) would be null.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        // The row label is the relation followed by a space and the phone number.
        assertEquals("Grandpa " + OTHER_PHONE, ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
        rows.getChildAt(0).performClick();
        confirm();
        return list;
    }

    @Test
    public void theAdminHandsOverToTheOtherParentAndLeaves() throws Exception {
        twoParents(true);
        Activity list = pickOtherParent(options(), R.id.ll_transfer_manager, WatchUnbindTransferManagerActivity.class);
        assertTrue(opensMain(next(list)));
        // A transfer sends type 0 with the new admin's id, after which the former admin's model no
        // longer holds w1002.
        assertEquals("0", lastUnbind().get("type"));
        assertEquals(otherId, lastUnbind().get("userid"));
        assertEquals(null, AppManager.getInstance().getWatchManagerModel().findWatchById(WATCH));
    }

    @Test
    public void theAdminRemovesTheOtherParentAndKeepsTheWatch() throws Exception {
        twoParents(true);
        Activity list = pickOtherParent(options(), R.id.ll_unbind_single_user, WatchUnbindSingleUserActivity.class);
        assertTrue(opensMain(next(list)));
        // Removing a user sends type 1, as leaving does, but with the other parent's id, and the
        // admin keeps the watch.
        assertEquals("1", lastUnbind().get("type"));
        assertEquals(otherId, lastUnbind().get("userid"));
        assertTrue(AppManager.getInstance().getWatchManagerModel().findWatchById(WATCH) != null);
    }

    @Test
    public void theTopUpPageOpensForTheSimAndHandsPaymentToWeChat() {
        // This test does not call twoParents; it uses whatever current watch the login in logIn
        // leaves.
        WatchInfo watch = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
        Intent fromMenu = new Intent(app(), CallChargeManagerActivity.class).putExtra("imsi", watch.getImsi());
        CallChargeManagerActivity page = Robolectric.buildActivity(CallChargeManagerActivity.class, fromMenu).setup().get();
        WebView web = page.findViewById(R.id.webView);
        // The loaded URL is the assertion message, so a failure shows it; the watch's IMSI is
        // passed as the iccid parameter.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("/wechat/card?appid=YOUR_WECHAT_APP_ID&iccid=" + watch.getImsi()));
        // Calling the page's WebViewClient directly with a weixin: URL stands for the page
        // navigating there, which must start an ACTION_VIEW Intent.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=1");
        Intent pay = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("weixin://wap/pay?prepayid=1", pay.getDataString());
    }
}
