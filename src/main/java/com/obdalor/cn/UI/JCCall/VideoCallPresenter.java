/*
 * Coordinates Juphoon video calls for the app as a single shared instance. init must run first: it
 * sets up JCClientHolder and registers activity lifecycle callbacks. The callbacks count started
 * activities to switch the Juphoon client between foreground and background and to show or cancel
 * a call notification. handleIncomingCall decides whether a new call is hung up or opens the video
 * chat screen. sendVideoMsg sends call events as chat messages and carries a call id through the
 * shared callId field.
 */
package com.obdalor.cn.UI.JCCall;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.obdalor.cn.R;
import com.obdalor.cn.Framework.WatchApplication;
import com.obdalor.cn.UI.JCCall.entity.VideoChatMsgContentInfo;
import com.obdalor.cn.UI.JCCall.entity.VideoStatusData;
import com.obdalor.cn.UI.Setting.AppStartActivity;
import com.cydetra.juphoonvideolib.Push.JsonUtils;
import com.cydetra.juphoonvideolib.util.LogUtils;
import com.juphoon.cloud.JCCallItem;
import com.juphoon.cloud.JCClient;
import com.cydetra.juphoonvideolib.JCWrapper.CallManager;
import com.cydetra.juphoonvideolib.JCWrapper.JCClientHolder;
import com.cydetra.juphoonvideolib.Push.PushContent;
import com.cydetra.juphoonvideolib.util.ActivityUtils;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.User.UserInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;

import java.util.UUID;

import org.json.JSONObject;

public class VideoCallPresenter {

    /**
     * Cached result of the last isForeground call.
     */
    private boolean isForeground = false;

    /**
     * Number of activities started and not yet stopped. It is updated only by the lifecycle
     * callbacks.
     */
    private int activityCount;

    private static VideoCallPresenter instance;
    /**
     * Call id created when a 1005 message is sent and reused by later 900 messages.
     */
    private String callId;

    private VideoCallPresenter() {
    }

    /**
     * Synchronized lazy creation, so concurrent first callers get the same instance.
     */
    public static synchronized VideoCallPresenter getInstance() {
        if (instance == null) {
            instance = new VideoCallPresenter();
        }
        return instance;
    }

    /**
     * JCClientHolder is initialised before the callbacks are registered because the callbacks read
     * its client.
     */
    public void init(Application application) {
        JCClientHolder.getInstance().init(application);
        registerLifecycleCallbacks(application);
    }

    /**
     * Logs in with the current user's id as the account name. This needs a logged-in app user and
     * a prior init.
     */
    public void loginToJuphoon() {
        String user_id = AppManager.getInstance().getUserModel().getUserInfo().getId();
        Log.d("VideoCallPresenter", "loginToJuphoon: user_id= " + user_id);
        JCClientHolder.getInstance().client.login(user_id, "YOUR_JUPHOON_PASSWORD");
    }

    /**
     * Logs out only when a client exists and is in the logged-in state. In any other state the
     * call does nothing.
     */
    public void logoutFromJuphoon() {
        if (JCClientHolder.getInstance().client != null
                && JCClientHolder.getInstance().client.getState() == JCClient.STATE_LOGINED) {
            JCClientHolder.getInstance().client.logout();
        }
    }

    public String getCallId() {
        return callId;
    }

    public String generateCallId() {
        // A UUID string is 36 characters. Removing its 4 hyphens leaves a 32-character hex id.
        return UUID.randomUUID().toString().trim().replaceAll("-", "");
    }

    /**
     * 处理来电
     */
    public void handleIncomingCall(Context context, PushContent pushContent) {

        // Reads all three call slots first so the branches below can compare them.
        JCCallItem activeCall = CallManager.getActiveCall();
        JCCallItem incomingCall = CallManager.getIncomingCall();
        JCCallItem needAnswerNotActiveCall = CallManager.getNeedAnswerNotActiveCall();
        LogUtils.debug("VideoCallPresenter", "onEvent: activeCall=" + activeCall);
        LogUtils.debug("VideoCallPresenter", "onEvent: incomingCall=" + incomingCall);
        LogUtils.debug("VideoCallPresenter", "onEvent: needAnswerNotActiveCall=" + needAnswerNotActiveCall);

        // While the in-call screen is showing, the active call is terminated with reason 8, and no
        // new screen is opened.
        if (ActivityUtils.isInCall(context)) {
            if (activeCall != null) {
                JCClientHolder.getInstance().call.term(activeCall, 8, "");
            }
        } else {
            // A call waiting to be answered but not yet active takes precedence and is terminated.
            // The active call is then left alone.
            if (needAnswerNotActiveCall != null) {
                JCClientHolder.getInstance().call.term(needAnswerNotActiveCall, 8, "");
            } else if (activeCall != null) {

                // Only a call whose direction is not 1 can open the chat screen. It is also
                // ignored while the app's own call status is 1 or 2.
                if (activeCall.getDirection() != 1) {
                    LogUtils.debug("VideoCallPresenter", "handleCallItemAdd: JCCallUtils.isIdle() = " + CallManager.isIdle());
                    if (WatchApplication.getInstance().getJcCallStatus() == 2
                            || WatchApplication.getInstance().getJcCallStatus() == 1) {
                        LogUtils.debug("VideoCallPresenter", "正在视频聊天中");
                        return;
                    }

                    String extra = activeCall.getExtraParam();

                    // Example: an extra of {"type":1008,"group_id":"g1","token":"t"} starts the
                    // video chat action with type 1008, group_id g1, token t and call direction 2.
                    // Any other type, or an empty group_id, starts nothing.
                    if (!TextUtils.isEmpty(extra)) {
                        try {

                            JSONObject jsonObject = new JSONObject(extra);
                            int type = jsonObject.optInt("type");
                            String groupId = jsonObject.optString("group_id");

                            if (type == 1008) {
                                if (!TextUtils.isEmpty(groupId)) {

                                    String token = jsonObject.optString("token");

                                    Intent intent = new Intent("action.inner.video.chat.juphoon");
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("type", type);
                                    bundle.putString("group_id", groupId);
                                    bundle.putString("token", token);
                                    bundle.putInt("type_call_direction", 2);
                                    if (pushContent != null) {
                                        bundle.putParcelable("key_push_content", pushContent);
                                    }
                                    intent.putExtras(bundle);
                                    // NEW_TASK lets the activity start from a non-activity
                                    // context, and CLEAR_TOP reuses an existing instance of the
                                    // screen in the task.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(intent);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtils.debug("VideoCallPresenter", "handleCallItemAdd: 启动视频通话异常");
                        }
                    }

                }
            }
        }
    }

    public void saveVideoStatus(VideoStatusData videoStatusData) {
        // Stores the status as JSON under one fixed preferences key, so each save replaces the
        // previous one.
        PrefsHelper.putString("key_storage_video_status", JsonUtils.toJson(videoStatusData));
    }

    public VideoStatusData loadVideoStatus() {
        // Reads that key back with "" as the default when nothing was saved.
        return JsonUtils.fromJson(PrefsHelper.getString("key_storage_video_status", ""), VideoStatusData.class);
    }

    /**
     * 发送视频消息
     */
    public void sendVideoMsg(Context context, String groupId, int msgType, int status, int duration) {
        String extra = "";
        Log.d("VideoCallPresenter", "sendVideoMsg: ");
        // Type 1005 creates a new call id and sends it. Type 900 resends the stored id. Any other
        // type sends an empty extra. Until a 1005 message has been sent, callId is null.
        if (msgType == 1005) {
            callId = generateCallId();
            extra = callId;
        } else if (msgType == 900) {
            extra = callId;
        }

        UserInfo userInfo = AppManager.getInstance().getUserModel().getUserInfo();
        // With no logged-in user nothing is sent, but a 1005 call has already replaced callId by
        // this point.
        if (userInfo == null) {
            return;
        }

        VideoChatMsgContentInfo videoChatMsgContentInfo = new VideoChatMsgContentInfo(msgType,
                extra,
                status,
                duration, userInfo.getId());
        String content = JsonUtils.toJson(videoChatMsgContentInfo);

        // The JSON content is sent as content type 11 with zero voice length and an empty group
        // nickname.
        sendChatMessage(context, content, 0, 11, "", groupId);
    }

    private void sendChatMessage(final Context context, final String msgRawContent, final int voicelenth, final int contentype, final String groupNickName, final String groupId) {
        // The callback ignores the still-fetching state and reads the status code only on success.
        // Nothing is reported back to the caller.
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if(request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }
                if(request.state == OurRequest.ResRequestState.Success) {
                    int statusCode = request.statusCode;
                }
            }
        });

        AppManager.getInstance().getChatModel().requestSendMsg(context, request, groupId, msgRawContent, contentype, voicelenth, groupNickName);
    }

    private void registerLifecycleCallbacks(final Application application){

        VideoNotificationHelper videoNotificationHelper = new VideoNotificationHelper(application.getApplicationContext());
        // activityCount is reset to 0 before the callbacks are registered, so counting starts from
        // the activities started after init.
        activityCount = 0;

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                LogUtils.debug("VideoCallPresenter", "onActivityCreated() called with: activity = "
                        + activity.getClass().getSimpleName());

            }

            @Override
            public void onActivityStarted(Activity activity) {

                // A count going from 0 to 1 means the app has returned to the foreground. The
                // client is told so and the call notification is removed.
                if (activityCount == 0) {
                    JCClientHolder.getInstance().client.setForeground(true);

                    videoNotificationHelper.cancelNotification();
                }
                activityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Called here only to log the current count and foreground state.
                isForeground();
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                LogUtils.debug("VideoCallPresenter", "onActivityStopped() called with: activity = " + activity.getClass().getSimpleName());
                // The count is lowered before the checks below, so stopping the last activity
                // reads as background.
                activityCount--;
                // After the app goes to the background, a short toast naming the app is shown for
                // every stopped activity except AppStartActivity.
                if (!isForeground() && !TextUtils.equals(activity.getClass().getSimpleName(), AppStartActivity.class.getSimpleName())) {
                    String text = application.getResources().getString(R.string.app_name)
                            + application.getResources().getString(2131755939);
                    Toast.makeText(application.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                }
                // Example: A starts (1), B starts (2), A stops (1) and nothing happens, then B
                // stops (0) and the client is set to background. A notification is shown only if
                // the client is not idle and a call is still in progress.
                if (activityCount == 0) {
                    if (JCClientHolder.getInstance().client.getState() != JCClient.STATE_IDLE) {
                        JCClientHolder.getInstance().client.setForeground(false);
                        if (!CallManager.isIdle()) {
                            videoNotificationHelper.showNotification(application.getResources().getString(R.string.app_name),
                                    application.getResources().getString(2131755096));
                        }
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                LogUtils.debug("VideoCallPresenter", "onActivityDestroyed() called with: activity = " + activity.getClass().getSimpleName());
            }
        });
    }

    /**
     * Derives the state from activityCount each time: any count above 0 means foreground. It also
     * stores and logs the result.
     */
    public boolean isForeground() {
        if (activityCount > 0) {
            isForeground = true;
        } else {
            isForeground = false;
        }
        Log.e("VideoCallPresenter", "activityCount=" + activityCount + "-------isForeground=" + isForeground);
        return isForeground;
    }
}
