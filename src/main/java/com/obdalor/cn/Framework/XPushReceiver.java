/*
 * Receives the push client's callbacks and turns them into app actions. onBind stores the device
 * id and then takes one of three paths: it schedules a push restart five minutes later, starts
 * push work once, or reports the id through queryBindState, which retries itself five minutes
 * after a failed reply. onMessage parses each JSON payload, drops messages meant for another user,
 * and dispatches on cmd to notifications, toasts, unread counters, album state and refresh
 * requests. onStateChanged restarts push work at once on state -1, and after one minute for a
 * fixed set of states when a network is available; delayHandler and pushStarted carry this state
 * between callbacks.
 */
package com.obdalor.cn.Framework;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.JCCall.ChatMsgReqeustService;
import com.obdalor.cn.UI.JCCall.VideoCallPresenter;
import com.obdalor.cn.UI.Shared.ActivityStack;
import com.obdalor.cn.UI.User.UserLoginActivity;
import com.cydetra.juphoonvideolib.util.LogUtils;
import com.iflytek.pushclient.PushManager;
import com.iflytek.pushclient.PushReceiver;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Framework.NotificationActionReceiver;
import com.obsalin.watch2.Iflytek.Model.Album.AlbumModel;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;

public class XPushReceiver extends PushReceiver {
    private ConnectivityManager connectivityManager;
    /**
     * Set after the first start in the fixed-did branch of onBind, so later calls with that did
     * return early while this instance lives.
     */
    private boolean pushStarted = false;
    /**
     * Posts the delayed restarts and rebind retries; a Handler built with no arguments binds to
     * the constructing thread's Looper.
     */
    private Handler delayHandler = new Handler();

    @Override
    protected void onBind(final Context context, String did, String deviceType, int errorCode) {
        LogUtils.debug(XPushReceiver.class.getSimpleName(), "onBind: did=" + did);
        PrefsHelper.putString("did", did);
        // A null or empty did, or the word null in any letter case such as NULL or Null, counts as
        // no did. That leads to a push restart 300000 ms (five minutes) later.
        if(did == null || did.equals("") || did.matches("^[Nn][Uu][Ll][Ll]$")) {
            // did不存在则启动重试机制（5分钟）
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PushManager.startWork(AppManager.getInstance().getContext());
                }
            }, 1000 * 60 * 5);
        } else if(did.equals("d2897434099")) {
            // did为虚拟值时只启动一次推送服务
            if(pushStarted) {
                return ;
            }
            // Set before the start call, so a repeated onBind with this did returns at the check
            // above.
            pushStarted = true;
            PushManager.startWork(AppManager.getInstance().getContext());
        } else {
            // did有值，则对did做绑定请求
            queryBindState(did);
        }
    }

    @Override
    protected void onUnBind(Context context, String did, String deviceType, int errorCode) {
        LogUtils.debug(XPushReceiver.class.getSimpleName(), "onUnBind: ");
    }

    @Override
    protected void onTags(Context context, String cmd, String deviceType, int errorCode) {

    }

    @Override
    protected void onMessage(Context context, String msg, byte[] content) {
        // The payload bytes are decoded with the platform default charset.
        String message = new String(content);
        LogUtils.debug(XPushReceiver.class.getSimpleName(), message + " messageId = " + msg);
        JSONObject revMsg;
        // Malformed JSON is logged and the message is dropped.
        try {
             revMsg = JSON.parseObject(message);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        String userId = revMsg.getString("userid");
        if (!TextUtils.isEmpty(userId)) {
            // A message that carries a userid is ignored unless it matches the logged-in user; a
            // message without one is handled for everyone.
            if (!userId.equals(AppManager.getInstance().getUserModel().getUserInfo().getId())) {
                return;
            }
        }
        String alertTitle = revMsg.getString("alertTitle");
        String alert = revMsg.getString("alert");
        String cmd = revMsg.getString("cmd");
        // Missing fields become empty strings so that the switch and the hashCode below never
        // receive null.
        alertTitle = alertTitle == null ? "" : alertTitle;
        alert = alert == null ? "" : alert;
        cmd = cmd == null ? "" : cmd;
        final boolean isInBackground = !VideoCallPresenter.getInstance().isForeground();
        LogUtils.debug(XPushReceiver.class.getSimpleName(), "onMessage() isInBackground = " + isInBackground);
        Intent intent = new Intent(context, NotificationActionReceiver.class);
        intent.putExtra("content", message);
        // The request code is the alert's hash, so messages with the same alert text share one
        // PendingIntent, and FLAG_UPDATE_CURRENT replaces its content extra with the newest
        // message.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alert.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        switch (cmd) {
            // 绑定状态变化
            case "bind":
                // optype 1 notifies only in the background, 2 always toasts bind success, and 3
                // toasts unbind success only in the foreground. Any other value only updates the
                // count and refreshes.
                int optype = revMsg.getIntValue("optype");
                if (optype == 1) {
                    if (isInBackground) {
                        showNotification(context, alertTitle, alert, msg, pendingIntent);
                    }
                } else if (optype == 2) {
                    Toast.makeText(context, context.getString(R.string.result_bind_success), Toast.LENGTH_LONG).show();
                } else if (optype == 3) {
                    if(!isInBackground) {
                        Toast.makeText(context, context.getString(R.string.result_unbind_success), Toast.LENGTH_LONG).show();
                    }
                }
                // Writes the shared model's current count plus one, so 4 becomes 5.
                PrefsHelper.putInt("APP_SP_KEY_BIND_STATE_CHANGED_COUNT",
                        AppManager.getInstance().getSharedDataModel().getBindStateChangedCount() + 1);
                // 刷新手表信息和状态
                queryWatchInfo();
                queryWatchState();
                break;
            case "notify":
                if (isInBackground) {
                    showNotification(context, alertTitle, alert, msg, pendingIntent);
                }
                // notification收到后告诉UI层做刷新处理
                AppManager.getInstance().getSharedDataModel().msgChangeSubject.onNext(0);
                break;
            case "msg":
                LogUtils.debug(XPushReceiver.class.getSimpleName(), "onMessage: isInBackground=" + isInBackground + " alertTitle=" + alertTitle + " alert=" + alert);
                if (isInBackground) {
                    showNotification(context, alertTitle, alert, msg, pendingIntent);
                }
                // fastjson returns null when groupid is absent, and the value goes on to the chat
                // fetch service unchanged.
                String groupId = revMsg.getString("groupid");

                // The unread flag is raised before the fetch starts, whether or not a notification
                // was shown.
                WatchApplication.getInstance().setHasUnReadCount(true);
                ChatMsgReqeustService.start(context, groupId, false);
                break;
            case "kicked":
                if (!isInBackground) {
                    // Shown only in the foreground and never on top of the login screen.
                    if(!(ActivityStack.top() instanceof UserLoginActivity)) {
                        ErrorDialogs.showErrorCode(ActivityStack.top(), R.string.result_kicked, 10002);
                    }
                }
                break;
            case "photograph": {
                String watchId = revMsg.getString("watchid");
                revMsg.getString("prid");
                int result = revMsg.getIntValue("result");
                // A result of 10000 marks the remote capture as a success and adds one to that
                // watch's type-1 unread count; any other result only sets Fail.
                if(result == 10000) {
                    int count = AppManager.getInstance().getSharedDataModel().getUnreadPictureCount(watchId, 1);
                    AppManager.getInstance().getSharedDataModel().saveUnreadPictureCount(watchId, 1, count + 1);
                    AppManager.getInstance().getAlbumModel().setState(watchId, AlbumModel.REMOTE_CAMERA_STATE.Success);
                } else {
                    AppManager.getInstance().getAlbumModel().setState(watchId, AlbumModel.REMOTE_CAMERA_STATE.Fail);
                }
                break;
            }
            case "new_picture": {
                String watchId = revMsg.getString("watchid");
                // The type-2 unread count for the watch goes up by one, and the album refresh is
                // signalled only when it is the current watch.
                int count = AppManager.getInstance().getSharedDataModel().getUnreadPictureCount(watchId, 2);
                AppManager.getInstance().getSharedDataModel().saveUnreadPictureCount(watchId, 2, count + 1);
                if (watchId.equals(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId())) {
                    AppManager.getInstance().getAlbumModel().integerSubject.onNext(0);
                }
                break;
            }
            default:
                break;
        }
    }

    private void showNotification(Context context, String title, String content, String msg, PendingIntent pendingIntent) {
        // Nothing is posted when both the title and the text are empty.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
            return;
        }
        LogUtils.debug(XPushReceiver.class.getSimpleName(), "callNotify: 通知栏展示消息");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String notifyTag = "XPush_BabyWatch_Notification";
        String channelId = "1001";
        String channelName = "push_notify_channel";
        String channelDescription = "XPush_BabyWatch_Notification";
        // Android 8 and above need a channel. Creating one with an existing id again keeps that
        // channel's sound, light and vibration settings, so repeating the call on every
        // notification does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LogUtils.debug(XPushReceiver.class.getSimpleName(), "Build.VERSION.SDK_INT >= Build.VERSION_CODES.O");
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(channelDescription);
            String packageName = context.getPackageName();
            // The sound is the raw notify resource, addressed by its numeric id.
            channel.setSound(Uri.parse("android.resource://" + packageName + "/" + R.raw.notify), null);
            //闪光灯
            channel.enableLights(true);
            channel.setLightColor(0xff00ff00);
            //震动
            channel.enableVibration(true);
            // The pattern alternates pause and vibration, starting with a 100 ms pause followed by
            // 200 ms of vibration.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            nm.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setChannelId(channelId)
                .setContentIntent(pendingIntent);
        // The tag plus the identity hash of msg form the id, so separate messages normally post
        // separate notifications instead of replacing each other.
        nm.notify(notifyTag, System.identityHashCode(msg), builder.build());
    }

    private void queryWatchInfo() {
        // Requests the watch list after a bind change; the callback returns early while the
        // request is still in the Getting state.
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }
                if (request.isFinished()) {
                    int statusCode = request.statusCode;
                }
            }
        });
        AppManager.getInstance().getWatchManagerModel().fetchWatchList(request);
    }

    /**
     * Runs queryBindState again for the stored did. Each failed reply schedules another run, so
     * retries continue every five minutes until a reply finishes with 10000 or 10002, or stops
     * reporting finished.
     */
    private class RebindRunnable implements Runnable {
        private String did;
        public RebindRunnable(String did) {
            this.did = did;
        }

        @Override
        public void run() {
            queryBindState(did);
        }
    }

    private void queryBindState(final String did) {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }
                // 绑定请求失败时5分钟后重试
                if (request.isFinished() && request.statusCode != 10000 && request.statusCode != 10002) {
                    // 1000*60*5 = 300000 ms, five minutes.
                    delayHandler.postDelayed(new RebindRunnable(did), 1000 * 60 * 5);
                }
            }
        });
        // Sends the did to the server; the listener above decides whether to retry.
        AppManager.getInstance().getUserModel().updateDeviceId(request, did);
    }

    private void queryWatchState() {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }
                request.isFinished();
            }
        });
        // Requests a chat message sync after a bind change.
        AppManager.getInstance().getSharedModel().syncChatMsgs(request);
    }

    @Override
    protected void onStateChanged(Context context, int state, String msg) {
        LogUtils.debug(XPushReceiver.class.getSimpleName(), "onStateChanged() called with: context = [" + context + "], state = [" + state + "], s = [" + msg + "]");
        // -1 restarts push work at once, then falls through to the switch, which has no case for
        // -1.
        if (state == -1) {
            PushManager.startWork(AppManager.getInstance().getContext());
        }

        switch (state) {
            case 100011:
            case 100012:
            case 100015:
            case 100016:
            case 100021:
            case 100023:
                // 网络可用时1分钟后重新启动推送服务
                if(connectivityManager == null) {
                    connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                }
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                // With no active or available network, nothing is scheduled and the state waits
                // for the next callback; otherwise the restart runs after 60000 ms.
                if(activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PushManager.startWork(AppManager.getInstance().getContext());
                        }
                    }, 1000 * 60);
                }
                break;
        }
    }

    /**
     * Taps are not handled here; posted notifications reach NotificationActionReceiver through
     * their PendingIntent.
     */
    @Override
    protected void onClickNotification(Context context, String title, String content, String msg, String customContent) {
    }
}
