/*
 * Pulls new chat messages, notifications and bind requests from the server in one call, and
 * fetches and stores the instant-messaging token. syncChatMsgs sends each chat group's last stored
 * message id as a cursor. On success it persists the received messages, advances each group's
 * cursor, updates unread counts and bind requests through the app's other models, and signals
 * listeners on their change subjects. fetchImToken saves a non-empty token to preferences and
 * emits on tokenSubject, and getImToken reads it back. Helpers also report the app's package name,
 * version name and last update time.
 */
package com.obsalin.watch2.Iflytek.Model.Shared;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Chat.ChatMsgInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.Msg.BindRequestInfo;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgInfo;
import com.obsalin.watch2.Iflytek.Model.response.ResponseParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatSyncModel extends ResponseParser {

    // Event Sources
    public rx.subjects.PublishSubject<Integer> syncSubject = rx.subjects.PublishSubject.create();
    /**
     * tokenSubject emits 0 after a new token has been saved. Listeners then call getImToken for
     * the value.
     */
    public rx.subjects.PublishSubject<Integer> tokenSubject = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<Integer> versionObservable = rx.subjects.PublishSubject.create();

    /**
     * Returns the cached field, which stays null until something assigns it.
     */
    public AppVersionInfo getAppVersionInfo() {
        return appVersionInfo;
    }

    // Cached
    private AppVersionInfo appVersionInfo;

    // App Version Info
    public String getPackageName(Context context) {
        return context.getPackageName();
    }
    /**
     * Returns null when the package manager cannot find this app's own package.
     */
    public String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * lastUpdateTime is in milliseconds, and dividing by 1000 gives the seconds string that
     * DateUtils formats: 1500000000000 becomes "1500000000". Returns null if the package is not
     * found.
     */
    public String getLastUpdateTime(Context context) {
        try {
            long time = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            return DateUtils.formatSecondsString(String.valueOf(time / 1000), DateUtils.DATE_FORMAT);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    // HTTP API
    public void syncChatMsgs(LongTimeoutRequest request) {
        // The body lists one cursor object per locally known group, each holding groupid, that
        // group's last stored msgid and a count of 20. Notifications and bind requests use start
        // -1 and count 20. The whole object travels as a single json_string parameter in a JSON
        // post.
        request.url = "https://api.example/user/getallmsgs";
        request.params = new HashMap<>();

        JSONArray chatmsgarg = new JSONArray();

        List<GroupInfo> groupInfoList = AppManager.getInstance().getChatModel().getGroups();

        for(GroupInfo tempGroupInfo: groupInfoList) {
            JSONObject temp = new JSONObject();
            temp.put("groupid", tempGroupInfo.getId());
            temp.put("msgid",AppManager.getInstance().getChatModel().getLastMsgId(tempGroupInfo.getId()));
            temp.put("count", 20);

            chatmsgarg.add(temp);
        }

        JSONObject param = new JSONObject();
        param.put("chatmsgarg",chatmsgarg);
        param.put("notification_start", -1);
        param.put("notification_count", 20);
        param.put("bindrequest_start", -1);
        param.put("bindrequest_count", 20);

        request.params.put("json_string", param.toString());
        request.method = OurRequest.ResRequestMethod.PostWithJson;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);

                // extras is recreated on every successful response, so a flag set by an earlier
                // sync never carries over.
                if (request.statusCode == 10000) {
                    request.extras = new HashMap<>();
                    JSONObject jsonObject = JSON.parseObject(request.response);

                    // 解析消息记录
                    JSONObject chatlist = jsonObject.getJSONObject("chatlist");
                    if (chatlist != null && !chatlist.isEmpty()) {
                        // Walks the locally known groups rather than the keys of chatlist, so
                        // messages listed under any other group id are ignored.
                        for (GroupInfo chatGroup : AppManager.getInstance().getChatModel().getGroups()) {
                            ArrayList<ChatMsgInfo> receivedMsgList = new ArrayList<ChatMsgInfo>();
                            JSONArray rawMsgList = chatlist.getJSONArray(chatGroup.getId());
                            if (rawMsgList != null && !rawMsgList.isEmpty()) {
                                for ( int i = 0; i < rawMsgList.size(); i++) {
                                    // Messages whose sender id equals the logged-in user's id are
                                    // skipped. Skipped messages do not move the group's cursor
                                    // either.
                                    ChatMsgInfo tempMsg = new ChatMsgInfo(rawMsgList.getJSONObject(i));
                                    //不能添加自己发送的消息
                                    if(!tempMsg.getSenderId().equals(AppManager.getInstance().getUserModel().getUserInfo().getId())) {
                                        receivedMsgList.add(tempMsg);
                                    }
                                }
                            }
                            if(receivedMsgList.size() > 0) {
                                // The cursor becomes the id of the last kept message in server
                                // order. The next sync sends that id as msgid for this group.
                                AppManager.getInstance().getChatModel().saveLastMsgId(chatGroup.getId(), receivedMsgList.get(receivedMsgList.size() - 1).getMsgId());
                                AppManager.getInstance().getSharedDataModel().saveReceivedChatMsgs(receivedMsgList);
                                AppManager.getInstance().getSharedDataModel().addUnreadCount(chatGroup.getId(), receivedMsgList.size());
                            }
                        }
                        // Emitted once after all groups whenever chatlist is non-empty, even if
                        // every message was filtered out.
                        AppManager.getInstance().getSharedDataModel().unreadChangeSubject.onNext(0);
                    }
                    JSONArray jsonArrayNotification_list = jsonObject.getJSONArray("notificationlist");
                    JSONArray jsonArrayBindRecord_list = jsonObject.getJSONArray("bindrecordlist");
                    if (jsonArrayNotification_list != null && !jsonArrayNotification_list.isEmpty()) {
                        ArrayList<MsgInfo> msgInfoList = new ArrayList<MsgInfo>();
                        for (int i = 0; i < jsonArrayNotification_list.size(); i++) {
                            msgInfoList.add(new MsgInfo(jsonArrayNotification_list.getJSONObject(i)));
                        }

                        AppManager.getInstance().getSharedDataModel().saveMsgs(msgInfoList);
                        AppManager.getInstance().getSharedDataModel().msgChangeSubject.onNext(0);
                    }
                    if (jsonArrayBindRecord_list != null && !jsonArrayBindRecord_list.isEmpty()) {
                        boolean isHaveNew = false;
                        boolean isHaveData = false;
                        List<BindRequestInfo> bindRequestInfoList = new ArrayList<BindRequestInfo>();
                        for (int i = 0; i < jsonArrayBindRecord_list.size(); i++) {
                            BindRequestInfo tempBindRequestInfo = new BindRequestInfo(jsonArrayBindRecord_list.getJSONObject(i));
                            bindRequestInfoList.add(tempBindRequestInfo);
                            // Only requests with bind state 0 count. One whose time is later than
                            // the saved last-read time (0 when never saved) is treated as new. Any
                            // counted request, new or not, sets the extras flag.
                            if(tempBindRequestInfo.getBindState() == 0) {
                                long lastReadTime = PrefsHelper.getLong("APP_SP_KEY_LAST_READ_BIND_REQUEST_TIME", 0L);
                                if(DateUtils.toUnixTime(tempBindRequestInfo.getTime(), BindRequestInfo.TIME_SDF) > lastReadTime){
                                    isHaveNew = true;
                                    isHaveData = true;
                                } else {
                                    isHaveData = true;
                                }
                            }
                        }
                        // The full parsed list replaces the stored bind requests, including those
                        // whose state is not 0.
                        AppManager.getInstance().getMsgModel().setBindRequests(bindRequestInfoList);
                        if(isHaveData){
                            if(isHaveNew) {
                                AppManager.getInstance().getSharedDataModel().msgChangeSubject.onNext(0);
                            }
                            // The key is put only when a bind request with state 0 exists, so
                            // callers find it absent otherwise.
                            request.extras.put("is_have_unhandled_bind_request", true);
                        }
                    }
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }


    /**
     * Sends no parameters. A missing or empty imtoken keeps the previously stored token and emits
     * nothing.
     */
    public void fetchImToken(LongTimeoutRequest request) {
        request.url = "https://api.example/wechat/getimtoken";
        request.method = OurRequest.ResRequestMethod.Get;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);

                if (request.statusCode == 10000) {
                    JSONObject json = JSON.parseObject(request.response);
                    String newToken = json.getString("imtoken");
                    if(!TextUtils.isEmpty(newToken)) {
                        saveImToken(newToken);
                    }
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    private void saveImToken(String token) {
        PrefsHelper.putString("APP_SP_KEY_IM_TOKEN", token);
        tokenSubject.onNext(0);
    }

    public String getImToken() {
        // Returns an empty string when no token has been saved.
        return PrefsHelper.getString("APP_SP_KEY_IM_TOKEN", "");
    }
}
