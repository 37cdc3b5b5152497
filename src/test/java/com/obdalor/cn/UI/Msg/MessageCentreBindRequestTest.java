/*
 * Robolectric tests of the bind-request flow for watch w1001. Before each test a second parent,
 * made through AppTestSupport.otherParent, posts a bind request with the watch's bind code. After
 * each test it is unbound, every pending request record is deleted, and the cleanup waits until
 * server calls stop arriving. The tests load the request into the message model with pending, lay
 * the request lists out by hand so the row can be tapped, and answer it through the Respond
 * dialog. The outcome is checked from the recorded bindresponse call and from the server's list of
 * w1001's bound users.
 */
package com.obdalor.cn.UI.Msg;

import static org.junit.Assert.assertEquals;
import static com.obdalor.cn.AppTestSupport.post;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Chat.ChatJobsTest;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.User.UserLoginAndRegisterTest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Bind requests: a second parent asks to bind the demo user's watch w1001; the admin answers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class MessageCentreBindRequestTest {
    /**
     * Passed to otherParent with the name Granny; the token and userid it returns fill the fields
     * below.
     */
    static final String OTHER_PHONE = "13800000003";
    /**
     * Token and user id of the second parent; the cleanup uses them to unbind it, and the tests
     * look for the id among w1001's bound users.
     */
    private String other, otherId;

    @Before
    public void otherParentAsks() throws Exception {
        // The demo user logs in and idle lets the login's replies settle before the second parent
        // acts.
        Robolectric.buildActivity(MainActivity.class, AppTestSupport.login()).setup();
        AppTestSupport.idle();
        JSONObject granny = AppTestSupport.otherParent(OTHER_PHONE, "Granny");
        other = granny.getString("token");
        otherId = granny.getString("userid");
        // Posted with the other parent's token, so the request is addressed to the holder of watch
        // w1001 and not sent by the demo user; the nickname is sent empty.
        post("/watch/watchbind", other, "bindcode", "862000000000001", "relation", "Granny", "nickname", "");
    }

    /** Leaves w1001 and the request list as the other tests of the run expect them. */
    @After
    public void otherParentLeaves() throws Exception {
        // Token of the demo user, who owns the request records that are deleted below.
        String me = AppManager.getInstance().getUserModel().getUserInfo().getToken();
        // Runs after every test, whether the request was agreed or refused, so the other parent
        // never stays bound for the next test.
        post("/watch/unbind", other, "watchid", "w1001", "type", "1", "userid", otherId);
        // Deletes every request still listed for the demo user by id, so the next test's pending
        // sees only its own request at position 0.
        for (Object r : post("/watch/bindrequest", me).getJSONArray("list")) {
            post("/watch/delbindrecord", me, "requestids", ((JSONObject) r).getString("requestid"));
        }
        // seen starts at -1, so the body runs at least once; each pass records the call count,
        // waits half a second and compares again, and the loop ends only after a pause with no new
        // call.
        for (int seen = -1; seen != AppTestSupport.server.calls().size(); ) {    // the bind pushes' fetches end here
            seen = AppTestSupport.server.calls().size();
            long until = System.currentTimeMillis() + 500;
            // waitFor is used here as a plain timed wait, because its condition turns true only
            // once the deadline has passed.
            AppTestSupport.waitFor(() -> System.currentTimeMillis() > until);
        }
    }

    /** Lays the list out and returns the row of the pending request (the adapter's view type 0). */
    private static View requestRow(RecyclerView list) {
        // Without a measure and layout pass the RecyclerView binds no view holders, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Returns the first row whose view type is 0; if no row has that type, the
            // AssertionError below fails the test.
            if (list.getAdapter().getItemViewType(i) == 0) return list.findViewHolderForAdapterPosition(i).itemView;
        }
        throw new AssertionError("no bind request row");
    }

    /** The answer the stand-in got for this request (earlier tests' answers stay recorded). */
    private static Map<String, String> answered(String request) {
        // Earlier tests' bindresponse calls stay in the record, so the wait ends only when the
        // latest call names this request.
        AppTestSupport.waitFor(() -> AppTestSupport.server.lastCall("/watch/bindresponse") != null
                && request.equals(AppTestSupport.server.lastCall("/watch/bindresponse").params.get("requestid")));
        return AppTestSupport.server.lastCall("/watch/bindresponse").params;
    }

    /** The pending request's id, once the app's message model holds it. */
    private static String pending() throws Exception {
        String me = AppManager.getInstance().getUserModel().getUserInfo().getToken();
        // Asks the server directly for the demo user's requests and takes the first id; the
        // cleanup guarantees this test's request is the only one left.
        String id = post("/watch/bindrequest", me).getJSONArray("list").getJSONObject(0).getString("requestid");
        // A fresh request object is handed to the model so the test can tell when this particular
        // fetch has finished.
        com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest fetch = new com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest();
        AppTestSupport.waitForReplies();    // a list asked for before the bind would be this fetch's answer
        AppManager.getInstance().getMsgModel().fetchBindRequests(fetch);    // as the bind push does
        AppTestSupport.waitFor(fetch::isFinished);
        // Then waits until the model holds exactly one request with the server's id, so taps on
        // the list act on this request rather than on an older copy.
        AppTestSupport.waitFor(() -> AppManager.getInstance().getMsgModel().getBindRequests() != null
                && AppManager.getInstance().getMsgModel().getBindRequests().size() == 1
                && id.equals(AppManager.getInstance().getMsgModel().getBindRequests().get(0).getId()));
        return id;
    }

    @Test
    public void theGroupTabAsksTheAdminToLookAtTheRequestWhileTheWatchHasNotifications() {
        MainActivity main = ChatJobsTest.main();    // w1001 has notifications in the demo data
        ChatJobsTest.groupTab(main);
        AppTestSupport.waitForReplies();
        // The shown message is compared with the string resource with this id, not with fixed
        // text.
        assertEquals(main.getString(2131755462), UserLoginAndRegisterTest.message());
    }

    /** Taps the pending request's Respond button and the dialog's button with that id. */
    private static void respond(RecyclerView list, int button) {
        // The row's cancel_button is the Respond button; tapping it opens a dialog, and the caller
        // picks its positive or negative button.
        requestRow(list).findViewById(R.id.cancel_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    @Test
    public void theAdminAgreesFromTheCentreAndTheOtherParentGetsTheWatch() throws Exception {
        // The centre is built before pending loads the request, and its list is laid out only
        // later, when requestRow runs.
        ActivityController<MsgNotificationActivity> screen = Robolectric.buildActivity(MsgNotificationActivity.class).setup();
        MsgNotificationActivity centre = screen.get();
        String request = pending();
        requestRow(centre.findViewById(R.id.rv_notification_list)).performClick();
        android.content.Intent open = org.robolectric.Shadows.shadowOf(centre).getNextStartedActivity();
        // The centre starts the category screen with category extra 100 for this row.
        assertEquals(100, open.getIntExtra("INTENT_KEY_MSG_NOTIFICATION_CATEGORY", 0));
        ActivityController<MsgNotificationCategoryActivity> category = Robolectric.buildActivity(MsgNotificationCategoryActivity.class, open).setup();
        // Agreeing uses the dialog's positive button, which must send operatetype 1.
        respond(category.get().findViewById(R.id.cv_notification_msg), R.id.dialog_btn_positive);
        assertEquals("1", answered(request).get("operatetype"));
        // Waiting until the model's copy shows bind state 1 keeps the screen's reload of the
        // requests inside this test.
        AppTestSupport.waitFor(() -> AppManager.getInstance().getMsgModel().getBindRequests().get(0).getBindState() == 1);
        // Both screens are destroyed before the server is asked who is bound, so their observers
        // end with this test.
        category.destroy();
        screen.destroy();
        String me = AppManager.getInstance().getUserModel().getUserInfo().getToken();
        // After agreeing, the other parent's user id must appear in w1001's bound list; the
        // cleanup unbinds it again.
        assertTrue(post("/watch/getwatchbind", me, "watchid", "w1001").getJSONArray("list").toString().contains(otherId));
    }

    @Test
    public void theAdminRefusesInTheRequestCategoryWhichThenOffersNeitherAgreeNorRefuse() throws Exception {
        // The category screen is opened directly with extra 100, the value the agreeing test shows
        // the centre sending for this row.
        android.content.Intent open = new android.content.Intent().putExtra("INTENT_KEY_MSG_NOTIFICATION_CATEGORY", 100);
        String request = pending();
        ActivityController<MsgNotificationCategoryActivity> screen = Robolectric.buildActivity(MsgNotificationCategoryActivity.class, open).setup();
        MsgNotificationCategoryActivity category = screen.get();
        respond(category.findViewById(R.id.cv_notification_msg), R.id.dialog_btn_negative);
        // Refusing uses the negative button, which must send operatetype 2.
        assertEquals("2", answered(request).get("operatetype"));
        // the screen reloads the requests; the dispatcher holds back a same-URL request until that one ends
        AppTestSupport.waitFor(() -> AppManager.getInstance().getMsgModel().getBindRequests().get(0).getBindState() == 2);
        // idle lets the reloaded list reach the adapter before the row is laid out and inspected.
        AppTestSupport.idle();
        View row = requestRow(category.findViewById(R.id.cv_notification_msg));
        assertTrue(row.findViewById(R.id.requester_status_text).isShown());
        // After a refusal the row shows only the status text; neither the agree nor the refuse
        // button is shown.
        assertTrue(!row.findViewById(R.id.agree_button).isShown() && !row.findViewById(R.id.refuse_button).isShown());
        String me = AppManager.getInstance().getUserModel().getUserInfo().getToken();
        screen.destroy();    // lets go of the message model's subjects, which outlive the test
        // Refusing leaves the other parent out of w1001's bound list.
        assertTrue(!post("/watch/getwatchbind", me, "watchid", "w1001").getJSONArray("list").toString().contains(otherId));
    }
}
