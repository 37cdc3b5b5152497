/*
 * Exercises the video-call paths of ExtVideoActivity and its services. These are placing and
 * cancelling a call from the group list, the buttons a group row offers, an incoming call reaching
 * the answer screen, the watch's replies arriving through the signalling service, the background
 * chat fetch and the ongoing-call notification. The static helpers are shared with
 * VideoCallWatchAnswerTest and must run in order: login first, then privateGroup for products,
 * groups and the JC login, then placeCall or ringingCall. Requests are checked through the
 * server's recorded /wechat/sendmsg calls, and @After terminates every call left open.
 */
package com.obdalor.cn.UI.JCCall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cydetra.juphoonvideolib.JCWrapper.CallManager;
import com.cydetra.juphoonvideolib.JCWrapper.JCClientHolder;
import com.juphoon.cloud.JCCallItem;
import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.JCCall.entity.VideoStatusData;
import com.obdalor.cn.UI.User.UserLoginActivity;
import com.obdalor.cn.productmanager.ProductHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Chat.ChatMsgInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/** Video calls (with the ongoing-call notification): pick a group and place a call, an incoming call reaches the answer screen, signalling; the background fetch. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class VideoCallJobsTest {
    @After
    public void endCalls() {
        // Loops over a copy of the call items, so terminating one cannot disturb iteration over
        // the live list.
        for (JCCallItem item : new ArrayList<>(JCClientHolder.getInstance().call.getCallItems())) {
            JCClientHolder.getInstance().call.term(item, 8, "");
        }
    }

    /** After login, fetches products and groups; the product list is what the launcher fetches, the JC login what MainActivity.onCreate does. */
    static String privateGroup() {
        // A one-element array lets the callback lambda set a flag it could not reassign as a local
        // variable.
        boolean[] products = {false};
        ProductHelper.getInstance().fetchProductList(() -> products[0] = true);
        AppTestSupport.waitFor(() -> products[0]);
        LongTimeoutRequest groups = new LongTimeoutRequest();
        AppManager.getInstance().getChatModel().requestGroups(groups);
        AppTestSupport.waitFor(groups::isFinished);
        // Placing or receiving a call needs the JC client logged in, so the helper waits for
        // CallManager to report it before returning.
        VideoCallPresenter.getInstance().loginToJuphoon();
        AppTestSupport.waitFor(CallManager::isLoggedIn);
        for (GroupInfo g : AppManager.getInstance().getChatModel().getGroups()) {
            // Returns the first group whose type is 2. If there is none, the AssertionError stops
            // the test before any call is tried.
            if (g.getType() == 2) return g.getId();
        }
        throw new AssertionError("no private group");
    }

    /** Opens the call screen as the home tile does and taps the video button of the first group. */
    static ExtVideoActivity placeCall() {
        // The previous sendmsg call is kept by identity, so the wait below ends only when a new
        // request has been recorded, not on one left from an earlier step.
        StandInServer.Call before = AppTestSupport.server.lastCall("/wechat/sendmsg");
        ExtVideoActivity video = Robolectric.buildActivity(ExtVideoActivity.class).setup().get();
        RecyclerView list = video.findViewById(R.id.videoCallGroupLiistRV);
        // Without a measure and layout pass the RecyclerView has no bound rows and
        // findViewHolderForAdapterPosition(0) would return null; 1080 by 1920 leaves room for the
        // first row.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnVideoChat).performClick();
        AppTestSupport.waitFor(() -> AppTestSupport.server.lastCall("/wechat/sendmsg") != before);
        return video;
    }

    private static JSONObject lastCallContent() {
        StandInServer.Call call = AppTestSupport.server.lastCall("/wechat/sendmsg");
        // Every call signal in these tests goes out as a message of type "11"; its JSON content
        // carries the signal's own type and token.
        assertEquals("11", call.params.get("type"));
        return JSON.parseObject(call.params.get("content"));
    }

    @Test
    public void aVideoCallIsPlacedFromTheGroupListAndCancelled() {
        AppTestSupport.login();
        String groupId = privateGroup();
        ExtVideoActivity video = placeCall();
        JSONObject request = lastCallContent();
        assertEquals(1005, request.getIntValue("type"));
        assertEquals(groupId, AppTestSupport.server.lastCall("/wechat/sendmsg").params.get("groupid"));
        // The presenter's call id is the token of the request, and the cancel below must repeat
        // it.
        String token = VideoCallPresenter.getInstance().getCallId();
        assertTrue(JSON.toJSONString(request).contains(token));

        // hanging up before the watch answers cancels the request with a 900 of the same token
        video.findViewById(R.id.hangup_btn).performClick();
        // Polls until the latest sendmsg content turns to type 900, since the cancel goes out
        // asynchronously after the click.
        AppTestSupport.waitFor(() -> lastCallContent().getIntValue("type") == 900);
        assertTrue(JSON.toJSONString(lastCallContent()).contains(token));
    }

    @Test
    public void aGroupRowOffersOnlyTheCallsOfTheProduct() {
        AppTestSupport.login();
        privateGroup();
        // The screen is built after privateGroup, so its group list and product data are already
        // loaded when the rows bind.
        ExtVideoActivity video = Robolectric.buildActivity(ExtVideoActivity.class).setup().get();
        RecyclerView list = video.findViewById(R.id.videoCallGroupLiistRV);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // the demo watch's product has video chat and no voice call
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnVideoChat).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.btnVideoMonitor).getVisibility());
    }

    @Test
    public void anIncomingCallOpensTheAnswerScreenAndIsAnswered() {
        Intent toMain = AppTestSupport.login();
        String groupId = privateGroup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        AppTestSupport.waitFor(CallManager::isLoggedIn);
        String extra = new JSONObject().fluentPut("type", 1008).fluentPut("group_id", groupId).fluentPut("token", "t42").toJSONString();
        JCClientHolder.getInstance().call.receiveCall("w1001", true, extra);
        AppTestSupport.idle();

        // MainActivity, not the call screen, starts the ring intent. So the intent is read from
        // main's started activities after idle lets the incoming-call callback run.
        Intent ring = shadowOf(main).getNextStartedActivity();
        assertEquals("action.inner.video.chat.juphoon", ring.getAction());
        assertEquals(2, ring.getIntExtra("type_call_direction", 0));
        // Resolving through the package manager checks that the app's manifest routes this action
        // to ExtVideoActivity.
        assertEquals(ExtVideoActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(ring, 0).activityInfo.name);

        ExtVideoActivity answer = Robolectric.buildActivity(ExtVideoActivity.class, ring).setup().get();
        answer.findViewById(R.id.answer_button).performClick();
        AppTestSupport.idle();
        // Answering must move the JC call itself to talking, not only change the screen.
        assertEquals(JCCallItem.STATE_TALKING, CallManager.getCurrentCall().getState());
    }

    @Test
    public void theWatchsRefusalReachesTheCallScreenThroughTheSignallingHandler() {
        AppTestSupport.login();
        String groupId = privateGroup();
        ExtVideoActivity video = placeCall();
        String token = VideoCallPresenter.getInstance().getCallId();
        // the background fetch hands the watch's type-11 replies on as entities, here after a cancel of an earlier call
        ArrayList<VideoChatHelper.VideoChatEntity> entities = new ArrayList<>();
        // The first entity cancels token t0 of an earlier call. The second carries this call's
        // token with detail_type 3, and the screen must end on the tip text for 3.
        entities.add(entity(groupId, 1, "{\"type\":900,\"token\":\"t0\"}", 900, "t0"));
        entities.add(entity(groupId, 2, "{\"type\":1000,\"token\":\"" + token + "\",\"detail_type\":3}", 1000, token));
        Robolectric.buildService(VieoChatMsgHandleService.class,
                new Intent().putParcelableArrayListExtra("key_video_chat_entity", entities)).create().startCommand(0, 1);
        TextView status = video.findViewById(R.id.status_text);
        AppTestSupport.waitFor(() -> status.getText().toString().equals(CallFailureTips.getTipText(video, 3)));
        assertEquals(CallFailureTips.getTipText(video, 3), status.getText().toString());
    }

    private static VideoChatHelper.VideoChatEntity entity(String groupId, int msgId, String content, int type, String token) {
        // Builds the raw chat message from w1001 with message type 11 and wraps it with the
        // signal's type and token already parsed out.
        JSONObject msg = new JSONObject().fluentPut("groupid", groupId).fluentPut("msgid", msgId).fluentPut("senderid", "w1001")
                .fluentPut("type", 11).fluentPut("content", content).fluentPut("time", "1");
        return new VideoChatHelper.VideoChatEntity(groupId, new ChatMsgInfo(msg), type, token);
    }

    @Test
    public void theBackgroundFetchStoresTheWatchsMessages() {
        AppTestSupport.login();
        ChatMsgReqeustService service = Robolectric.buildService(ChatMsgReqeustService.class).create().get();
        // the work ChatMsgReqeustService.start enqueues, run on a worker thread as the job does
        Thread job = new Thread(() -> service.onHandleWork(new Intent().putExtra("groupId", "fw1001").putExtra("from_chat", false)));
        // The test waits for the thread to die rather than idling the looper, since the work runs
        // outside it.
        job.start();
        AppTestSupport.waitFor(() -> !job.isAlive());
        StandInServer.Call fetch = AppTestSupport.server.lastCall("/wechat/getchatmsg");
        assertEquals("fw1001", fetch.params.get("groupid"));
        // The fetch asks for 20 messages of group fw1001, and the stored messages must then
        // include the watch's text.
        assertEquals("20", fetch.params.get("count"));
        List<String> texts = new ArrayList<>();
        for (ChatMsgInfo m : AppManager.getInstance().getChatModel().getChatMsgs("fw1001")) texts.add(m.getContent());
        assertTrue(texts.toString(), texts.contains("Can you pick me up at 4?"));
    }

    /** Logs in on a login screen that is then stopped, so only the call screen counts; a watch's call of the private group rings on the call screen. */
    private static ActivityController<ExtVideoActivity> ringingCall() {
        // Logging in through the screen leaves an activity that can be paused and stopped; its
        // fields are found by literal numeric ids.
        ActivityController<UserLoginActivity> login = Robolectric.buildActivity(UserLoginActivity.class).setup();
        ((EditText) login.get().findViewById(2131296498)).setText(AppTestSupport.PHONE);
        ((EditText) login.get().findViewById(2131296497)).setText(AppTestSupport.PASSWORD);
        login.get().onClickBtnLogin(null);
        // The login screen finishes once login succeeds, so this wait marks the end of the login
        // request.
        AppTestSupport.waitFor(login.get()::isFinishing);
        login.pause().stop();
        String groupId = privateGroup();
        JCClientHolder.getInstance().call.receiveCall("w1001", true,
                new JSONObject().fluentPut("type", 1008).fluentPut("group_id", groupId).fluentPut("token", "t7").toJSONString());
        // The ring intent is built by hand with the action and direction 2 that MainActivity used
        // for an incoming call in the earlier test.
        Intent ring = new Intent("action.inner.video.chat.juphoon").putExtra("type", 1008).putExtra("group_id", groupId)
                .putExtra("token", "t7").putExtra("type_call_direction", 2);
        return Robolectric.buildActivity(ExtVideoActivity.class, ring).setup();
    }

    private static Intent notificationTap() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 10012 and returns the intent its tap would
        // deliver.
        Notification ongoing = shadowOf(nm).getNotification(10012);
        return shadowOf(ongoing.contentIntent).getSavedIntent();
    }

    @Test
    public void anAnsweredCallLeftInTheBackgroundShowsTheOngoingCallNotification() {
        ActivityController<ExtVideoActivity> call = ringingCall();
        call.get().findViewById(R.id.answer_button).performClick();
        // Stopping the answered screen sends the call to the background, and the notification read
        // next must then be showing.
        call.pause().stop();

        Intent tap = notificationTap();
        assertEquals(VideoNotificationOnClickReceiver.class.getName(), tap.getComponent().getClassName());
        VideoStatusData status = tap.getParcelableExtra("key_storage_video_status");
        // The tap carries a VideoStatusData naming the call's group and direction 2, which is what
        // the receiver needs to reopen the call screen.
        assertEquals(call.get().getIntent().getStringExtra("group_id"), status.getContentGroupId());
        assertEquals(2, status.getCallDirection());
    }

    @Test
    public void aTapOnTheNotificationOfACallRingingInTheBackgroundOpensItsAnswerScreen() {
        ringingCall().pause().stop();
        Intent tap = notificationTap();
        // The receiver is invoked directly with the tapped intent. It must open ExtVideoActivity
        // for token t7 with the answer button still shown, since the call was never answered.
        new VideoNotificationOnClickReceiver().onReceive(RuntimeEnvironment.getApplication(), tap);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExtVideoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("t7", opened.getStringExtra("token"));
        ExtVideoActivity answer = Robolectric.buildActivity(ExtVideoActivity.class, opened).setup().get();
        assertEquals(View.VISIBLE, answer.findViewById(R.id.answer_button).getVisibility());
    }
}
