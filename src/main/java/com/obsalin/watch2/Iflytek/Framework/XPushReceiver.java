package com.obsalin.watch2.Iflytek.Framework;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obdalor.cn.R;
import com.iflytek.pushclient.PushManager;
import com.iflytek.pushclient.PushReceiver;
import com.obsalin.watch2.Iflytek.Model.Album.AlbumModel;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.JCCall.ChatMsgReqeustService;
import com.obsalin.watch2.Iflytek.UI.Shared.ActivityTracker;
import com.obsalin.watch2.Iflytek.UI.User.UserLoginActivity;
import com.obsalin.watch2.Iflytek.util.subscription.PrefHelper;
import com.obsalin.watch2.Iflytek.util.toast.ToastUtils;

import java.util.List;

public class XPushReceiver extends PushReceiver {
    /**
     * new Handler() binds to the looper of the thread that constructs the receiver, and all
     * delayed retries run on that thread.
     */
    private Handler retryHandler = new Handler();
    /**
     * Re-runs queryWithRetry for one did, so each failed upload chains at most one further
     * attempt.
     */
    private class RetryTask implements Runnable {
        private String deviceId = "";
        public RetryTask(String deviceId) {
            this.deviceId = deviceId;
        }
        @Override
        public void run() {
            queryWithRetry(deviceId);
        }
    }

    @Override
    protected void onBind(Context context, String did, String serialNum,
                          int resultCode) {
        //save did to PrefHelper
        PrefHelper.putString("did", did);
        // The did is saved even when missing. Empty, null or the text "null" in any letter case
        // counts as missing, and the push service is restarted after 5 * 60 * 1000 = 300000 ms.
        // The upload then waits for the next onBind.
        if (did == null || did.equals("") || did.matches("^[Nn][Uu][Ll][Ll]$")) {
            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PushManager.startWork(AppManager.getInstance().getContext());
                }
            }, 5 * 60 * 1000);
        } else {
            queryWithRetry(did);
        }
    }

    @Override
    protected void onUnBind(Context context, String did, String serialNum,
                            int resultCode) {
        // nothing to do
    }

    @Override
    protected void onMessage(Context context, String did, byte[] content) {
        // Decoded with the platform default charset.
        String message = new String(content);
        Log.d("XPushReceiver", message);
        JSONObject messageJson;
        try {
            messageJson = JSON.parseObject(message);
        } catch (Exception e) {
            // Payloads that are not JSON are dropped without any handling.
            return;
        }
        String userId = messageJson.getString("userid");
        // Messages without a userid are handled for everyone; otherwise only when the id matches
        // the logged-in user.
        if (TextUtils.isEmpty(userId) || userId.equals(AppManager.getInstance().getUserModel().getUserInfo().getId())) {
            String alertTitle = messageJson.getString("alertTitle");
            String alert = messageJson.getString("alert");
            String cmd = messageJson.getString("cmd");
            // Null fields become "" because switch on a null String throws NullPointerException,
            // and alert.hashCode() needs a value.
            if (alertTitle == null) alertTitle = "";
            if (alert == null) alert = "";
            if (cmd == null) cmd = "";
            ActivityManager activityManager = (ActivityManager)context.getSystemService(
                    Context.ACTIVITY_SERVICE);
            String packageName = context.getPackageName();
            List<ActivityManager.RecentTaskInfo> runningTaskInfo = activityManager.getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_WITH_EXCLUDED);
            boolean background = false;
            // The app counts as background when the newest recent task's base intent doesn't
            // mention the package. An empty list leaves it in the foreground.
            if (runningTaskInfo.size() > 0) {
                if (!runningTaskInfo.get(0).baseIntent.toString().contains(packageName)) {
                    background = true;
                }
            }
            Intent i = new Intent(context, NotificationActionReceiver.class);
            i.putExtra("content", message);
            // The request code is the alert text's hash, so messages with the same alert share one
            // PendingIntent. FLAG_UPDATE_CURRENT replaces its "content" extra with the newest
            // message.
            PendingIntent pi = PendingIntent.getBroadcast(context, (alert).hashCode(), i,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            switch (cmd) {
                // The notification appears only in the background, but the notify list refresh
                // runs either way.
                case "notify":
                    // Display the notification.
                    if (background) {
                        showNotification(context, alertTitle, alert, did, pi);
                    }
                    // refresh notify list.
                    AppManager.getInstance().getNotifyModel().notifyListSubject.onNext(0);
                    break;
                case "photograph":
                    String watchId = messageJson.getString("watchid");
                    messageJson.getString("prid");
                    int result = messageJson.getIntValue("result");
                    // Only result 10000 counts as success and bumps unread counter type 1 for the
                    // watch. new_picture bumps type 2 instead.
                    if (result == 10000) {
                        int sequence = AppManager.getInstance().getNotifyModel().getUnreadCount(watchId, 1);
                        AppManager.getInstance().getNotifyModel().setUnreadCount(watchId, 1, ++sequence);
                        AppManager.getInstance().getAlbumModel().setRemoteCameraState(watchId, AlbumModel.REMOTE_CAMERA_STATE.Success);
                    } else {
                        AppManager.getInstance().getAlbumModel().setRemoteCameraState(watchId, AlbumModel.REMOTE_CAMERA_STATE.Fail);
                    }
                    break;
                case "new_picture":
                    watchId = messageJson.getString("watchid");
                    int sequence = AppManager.getInstance().getNotifyModel().getUnreadCount(watchId, 2);
                    AppManager.getInstance().getNotifyModel().setUnreadCount(watchId, 2, ++sequence);
                    // refresh album when the picture is from the current watch.
                    if (watchId.equals(AppManager.getInstance().getWatchModel().getCurrentWatchId())) {
                        AppManager.getInstance().getAlbumModel().newPictureSubject.onNext(0);
                    }
                    break;
                case "msg":
                    if (background) {
                        showNotification(context, alertTitle, alert, did, pi);
                    }
                    String groupId = messageJson.getString("groupid");
                    // Sets the unread flag before starting the chat message service for the group.
                    WatchApplication.getInstance().setHasUnReadCount(true);
                    ChatMsgReqeustService.start(context, groupId, false);
                    break;
                case "kicked":
                    if (!background) {
                        // The kicked toast is shown only in the foreground and not when the login
                        // screen is already current.
                        if (!(ActivityTracker.getCurrentActivity() instanceof UserLoginActivity)) {
                            ToastUtils.showError(ActivityTracker.getCurrentActivity(),
                                    R.string.hint, 10002);
                        }
                    }
                    break;
                case "bind":
                    int optype = messageJson.getIntValue("optype");
                    // optype 2 toasts even in the background, optype 3 only in the foreground, and
                    // other optypes show nothing. Bind requests and friends reload for every
                    // optype.
                    if (optype == 1) {
                        // receive request
                        // Display the notification.
                        if (background) {
                            showNotification(context, alertTitle, alert, did, pi);
                        }
                    } else if (optype == 2) {
                        // the request is passed.
                        Toast.makeText(context, context.getString(R.string.bind_request_has_passed), Toast.LENGTH_LONG).show();
                    } else if (optype == 3) {
                        if (!background) {
                            // the request is refused.
                            Toast.makeText(context, context.getString(R.string.bind_request_has_refused), Toast.LENGTH_LONG).show();
                        }
                    }
                    // Load bind request.
                    loadBindRequests();
                    // get friends
                    refreshFriends();
                    break;
            }
        }
    }

    @Override
    protected void onClickNotification(Context context, String s, String s1, String s2,
                                       String s3) {

    }

    private void showNotification(Context context, String title,
                                  String content, String did,
                                  PendingIntent pi) {
        // Nothing is shown when both title and content are empty.
        if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(content)) {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android O. Creating a channel whose id already exists does
            // not change its sound, lights or vibration, so edits here reach only devices where it
            // is new.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CONTROL_CHANNEL = "1001";
                CharSequence name = "push_notify_channel";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(CONTROL_CHANNEL, name, importance);
                mChannel.setDescription("XPush_BabyWatch_Notification");
                mChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push),null);
                // Configure the notification channel.
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.GREEN);
                mChannel.enableVibration(true);
                // Alternating off and on durations in milliseconds, starting with a 100 ms delay.
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(mChannel);
            }
            // The channel id must match CONTROL_CHANNEL above. The notify id comes from the
            // identity of the did object, not its text, so notifications replace each other only
            // when they share that String instance.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.ic_launcher)// 设置顶部状态栏小图标
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setChannelId("1001")
                    .setContentIntent(pi);

            // 发起通知
            notificationManager.notify("XPush_BabyWatch_Notification", System.identityHashCode(did), builder.build());
        }
    }

    // Load bind requests.
    private void loadBindRequests() {
        RequestTask requestTask = new RequestTask();
        requestTask.callbacks.add(new RequestCallback() {
            @Override
            public void onRequestFinished() {
                // Returns while the request is still Getting or invalid; nothing else is done with
                // the result.
                if (requestTask.state == OurRequest.ResRequestState.Getting || !requestTask.isValid()) {
                    return;
                }
            }
        });
        AppManager.getInstance().getWatchModel().requestBindRequests(requestTask);
    }

    // Send the push device id, retrying in five minutes on failure.
    private void queryWithRetry(String did) {
        RequestTask requestTask = new RequestTask();
        requestTask.callbacks.add(new RequestCallback() {
            @Override
            public void onRequestFinished() {
                if (requestTask.state == OurRequest.ResRequestState.Getting || !requestTask.isValid()) {
                    return;
                }
                // Any result other than 10000 or 10002 schedules another upload of the same did in
                // five minutes, with no retry limit. A request still Getting or no longer valid
                // schedules nothing.
                if (requestTask.resultCode != 10000
                        && requestTask.resultCode != 10002) {
                    retryHandler.postDelayed(new RetryTask(did), 5 * 60 * 1000);
                }
            }
        });
        AppManager.getInstance().getUserModel().uploadPushDid(requestTask, did);
    }

    // Get friends.
    private void refreshFriends() {
        RequestTask requestTask = new RequestTask();
        requestTask.callbacks.add(new RequestCallback() {
            @Override
            public void onRequestFinished() {
                // Same early return as in loadBindRequests; the result is not otherwise used.
                if (requestTask.state == OurRequest.ResRequestState.Getting || !requestTask.isValid()) {
                    return;
                }
            }
        });
        AppManager.getInstance().getFriendModel().requestFriends(requestTask);
    }

    @Override
    protected void onTags(Context context, String s, String s1, int i) {

    }
}
