/*
 * Turns video-chat message entities into EventBus events on background tasks. enqueueEntities
 * stores each message in a map by its content token, adds it to a FIFO queue, and then starts
 * processVideoLive. That worker reads the queue head's JSON content and posts an intent-finish
 * event for type 900 or a request-failure event for type 1000, each with the cached message for
 * the token. The postNow flag, the queue and the token map are shared by these tasks; messages
 * that can't be parsed, that lack a token or have another type are dropped.
 */
package com.obdalor.cn.UI.JCCall;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.obdalor.cn.UI.JCCall.event.VideoChatIntentFinishEvent;
import com.obdalor.cn.UI.JCCall.event.VideoChatRequestFailureEvent;
import com.obdalor.cn.productmanager.TaskExecutor;
import com.obdalor.cn.utils.NetworkUtils;
import com.obsalin.watch2.Iflytek.Model.Chat.ChatMsgInfo;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class VideoChatHelper {

    private static final String TAG = "VideoChatHelper";

    private final Context appContext;
    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes.
     */
    private final long expireMillis = 10 * 60 * 1000;
    private Queue<ChatMsgInfo> pendingMessages = new LinkedList<>();
    /**
     * Maps a content token to its message; a later message with the same token replaces the
     * earlier one.
     */
    private Map<String, ChatMsgInfo> msgByToken = new HashMap<>();
    /** 是否正在发送 **/
    private boolean postNow = false;

    public VideoChatHelper(Context appContext) {
        // Stores only the application context, not the context passed in.
        this.appContext = appContext.getApplicationContext();
    }

    private void triggerProcessing() {
        processVideoLive();
    }

    private Comparator<VideoChatEntity> entityComparator = new Comparator<VideoChatEntity>() {
        @Override
        public int compare(VideoChatEntity lhs, VideoChatEntity rhs) {
            ChatMsgInfo lhsMsg = lhs.getMsgModel();
            ChatMsgInfo rhsMsg = rhs.getMsgModel();
            return 0;
        }
    };


    /**
     * Single-worker guard: postNow is set before the task is scheduled, so calls made while the
     * loop runs return at once. The loop clears the flag when the queue is empty or the network is
     * down.
     */
    private void processVideoLive() {
        Log.d(TAG, "processVideoLive | mPostNow : " + postNow);
        if (postNow) {
            return;
        }
        postNow = true;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // peek, not poll: when the network is unavailable the head stays queued and is
                    // handled on the next trigger.
                    ChatMsgInfo msgInfo = pendingMessages.peek();
                    if (msgInfo == null) {
                        postNow = false;
                        return;
                    }
                    if (!NetworkUtils.isNetworkAvailable(appContext)) {
                        postNow = false;
                        return;
                    }
                    String msgContent = msgInfo.getContent();
                    JSONObject json = null;
                    try {
                        json = new JSONObject(msgContent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Content that is not valid JSON is dropped from the queue.
                    if (json == null) {
                        removeHead();
                        continue;
                    }
                    int type = json.optInt("type", -1);
                    String token = json.optString("token");
                    String gId = msgInfo.getGroupId();
                    // A message without a token can't be matched to a cached message, so it is
                    // dropped.
                    if (TextUtils.isEmpty(token)) {
                        removeHead();
                        continue;
                    }
                    Log.d(TAG, "processVideoLive | msgModel : " + msgInfo + " | msgContent : " + msgContent);
                    if (type == 900) {
                        // Removing from the map hands out a token's cached message once; a second
                        // type-900 or type-1000 message with the same token gets null.
                        ChatMsgInfo msgModel = takeCachedMessage(token);
                        org.greenrobot.eventbus.EventBus.getDefault().post(new VideoChatIntentFinishEvent(gId, msgModel, type, token));
                        removeHead();
                        continue;
                    }
                    if (type == 1000) {
                        ChatMsgInfo msgModel = takeCachedMessage(token);
                        // A missing detail_type is reported as 10.
                        int detailType = json.optInt("detail_type", 10);
                        org.greenrobot.eventbus.EventBus.getDefault().post(new VideoChatRequestFailureEvent(gId, msgModel, type, token, detailType));
                        removeHead();
                        continue;
                    }

                    // Any other type is dropped without an event.
                    removeHead();
                }
            }
        });
    }

    private boolean enqueueMessage(ChatMsgInfo msgInfo) {
        return pendingMessages.offer(msgInfo);
    }

    private boolean removeMessage(ChatMsgInfo msg) {
        return pendingMessages.remove(msg);
    }

    private ChatMsgInfo cacheMessage(String key, ChatMsgInfo msg) {
        return msgByToken.put(key, msg);
    }

    private ChatMsgInfo takeCachedMessage(String key) {
        return msgByToken.remove(key);
    }

    /**
     * 移除头部元素
     */
    private void removeHead() {
        pendingMessages.poll();
    }

    /**
     * Null or empty input is ignored. On a background task, each entity's message is cached under
     * its token and queued in list order, and then processing starts. Any exception is logged and
     * the remaining entities are skipped.
     */
    public void enqueueEntities(final List<VideoChatEntity> entities) {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Iterates over a copy, so changes the caller makes to the list do not disturb
                    // the loop.
                    CopyOnWriteArrayList<VideoChatEntity> copyList = new CopyOnWriteArrayList<>(entities);
                    for (VideoChatEntity entity : copyList) {
                        String token = entity.getContentToken();
                        ChatMsgInfo msg = entity.getMsgModel();
                        cacheMessage(token, msg);
                        enqueueMessage(msg);
                    }
                    triggerProcessing();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "onEventIntentVideoChat | error : " + e.getMessage());
                }
            }
        });
    }

    /**
     * Parcelable form of one video-chat message, with its message model written as a Serializable.
     * The constructor must read the fields in the same order writeToParcel writes them: groupId,
     * msgModel, contentType, contentToken.
     */
    public static class VideoChatEntity implements Parcelable {

        private String groupId;
        private ChatMsgInfo msgModel;
        private int contentType;
        private String contentToken;

        public VideoChatEntity(String groupId, ChatMsgInfo msgModel, int contentType, String contentToken) {
            this.groupId = groupId;
            this.msgModel = msgModel;
            this.contentType = contentType;
            this.contentToken = contentToken;
        }

        protected VideoChatEntity(Parcel in) {
            groupId = in.readString();
            msgModel = (ChatMsgInfo) in.readSerializable();
            contentType = in.readInt();
            contentToken = in.readString();
        }

        public ChatMsgInfo getMsgModel() {
            return msgModel;
        }

        public String getContentToken() {
            return contentToken;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(groupId);
            dest.writeSerializable(msgModel);
            dest.writeInt(contentType);
            dest.writeString(contentToken);
        }

        public static final Creator<VideoChatEntity> CREATOR = new Creator<VideoChatEntity>() {
            @Override
            public VideoChatEntity createFromParcel(Parcel in) {
                return new VideoChatEntity(in);
            }

            @Override
            public VideoChatEntity[] newArray(int size) {
                return new VideoChatEntity[size];
            }
        };

        @Override
        public String toString() {
            return "VideoChatEntity{" +
                    "groupId='" + groupId + '\'' +
                    ", msgModel=" + msgModel +
                    ", contentType=" + contentType +
                    ", contentToken='" + contentToken + '\'' +
                    '}';
        }
    }
}
