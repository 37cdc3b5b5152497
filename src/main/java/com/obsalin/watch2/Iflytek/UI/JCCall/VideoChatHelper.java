/*
 * Turns batches of video chat messages into finish and request events, one per token.
 * handleVideoChatEntities stores each message under its token in cachedModels and appends it to
 * pendingQueue, then starts processVideoLive on TaskExecutor. That drain loop parses each head
 * message's content as JSON and keeps only entries with a non-empty token. Type 900 builds a
 * VideoChatFinishEvent and type 1000 builds a VideoChatRequestEvent, each from the model last
 * cached under that token; any other type is discarded. The postNow flag keeps to one drain loop
 * per instance, and the loop stops early when the network is down.
 */
package com.obsalin.watch2.Iflytek.UI.JCCall;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.obsalin.watch2.Iflytek.Model.Chat.ChatMsgInfo;
import com.obsalin.watch2.Iflytek.UI.JCCall.event.VideoChatFinishEvent;
import com.obsalin.watch2.Iflytek.UI.JCCall.event.VideoChatRequestEvent;
import com.obsalin.watch2.Iflytek.productmanager.TaskExecutor;
import com.obsalin.watch2.Iflytek.utils.NetworkUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class VideoChatHelper {

    private static final String TAG = VideoChatHelper.class.getSimpleName();

    /**
     * Parcelable bundle of a chat message with its group id, content type and token; the helper
     * reads only the message and the token.
     */
    public static class VideoChatEntity implements Parcelable {

        private String groupId;
        private ChatMsgInfo msgModel;
        private int contentType;
        private String contentToken;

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

        public VideoChatEntity(String groupId, ChatMsgInfo msgModel, int contentType, String contentToken) {
            this.groupId = groupId;
            this.msgModel = msgModel;
            this.contentType = contentType;
            this.contentToken = contentToken;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them, so changing either order
         * shifts every later field. msgModel goes through Java serialization, so ChatMsgInfo must
         * be Serializable.
         */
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


    private final long timeoutMillis = 2 * 60 * 5 * 1000L;
    private final Context appContext;
    /**
     * FIFO of messages awaiting processing; the head is removed only by pollQueue, so a message is
     * not lost when the loop stops before handling it.
     */
    private Queue<ChatMsgInfo> pendingQueue = new LinkedList<>();
    /**
     * Token to the most recently cached message; put overwrites, so of two messages sharing a
     * token only the later one stays here.
     */
    private Map<String, ChatMsgInfo> cachedModels = new HashMap<>();
    /**
     * Set while a drain task is scheduled or running; it is cleared only when the loop stops, on
     * an empty queue or with no network.
     */
    private boolean postNow = false;

    public VideoChatHelper(Context context) {
        appContext = context.getApplicationContext();
    }

    private void processPending() {
        processVideoLive();
    }

    /**
     * Returns at once if a drain is already in progress; otherwise it sets postNow and loops on a
     * background task until the queue is empty or the network is unavailable.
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
                    final ChatMsgInfo model = pendingQueue.peek();
                    if (model == null) {
                        postNow = false;
                        break;
                    }

                    // Stops without polling, so the head and everything behind it stay queued
                    // until processVideoLive runs again on this same instance.
                    if (!NetworkUtils.isNetworkAvailable(appContext)) {
                        postNow = false;
                        break;
                    }

                    final String content = model.getContent();

                    // Null or non-JSON content makes the constructor throw; the exception is
                    // caught, jo stays null, and the message is dropped.
                    JSONObject jo = null;
                    try {
                        jo = new JSONObject(content);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (null == jo) {
                        pollQueue();
                        continue;
                    }

                    // A missing type gives -1, so the message is dropped by the default branch; a
                    // missing token gives an empty string, so it is dropped below.
                    final int type = jo.optInt("type", -1);
                    final String token = jo.optString("token");
                    final String groupId = model.getGroupId();

                    if (TextUtils.isEmpty(token)) {
                        pollQueue();
                        continue;
                    }

                    Log.d(TAG, "processVideoLive | msgModel : " + model + " | msgContent : " + content);

                    switch (type) {
                        case 900: {
                            // The event carries the cached model, not the head. Example: entities
                            // A and B both use token "t", so the cache holds t→B and the queue is
                            // [A, B]. Processing A removes and returns B, which is then removed
                            // from the queue, and A is polled, so there is one event for "t"
                            // carrying B.
                            ChatMsgInfo filtedModel = removeCached(token);
                            if (!model.equals(filtedModel)) {
                                removeFromQueue(filtedModel);
                            }
                            org.greenrobot.eventbus.c.a().c(new VideoChatFinishEvent(groupId, filtedModel, type, token));
                            pollQueue();
                            break;
                        }
                        case 1000: {
                            final ChatMsgInfo filtedModel = removeCached(token);
                            if (!model.equals(filtedModel)) {
                                removeFromQueue(filtedModel);
                            }
                            // detail_type defaults to 10 when the content has no such key.
                            final int detailType = jo.optInt("detail_type", 10);
                            org.greenrobot.eventbus.c.a().c(new VideoChatRequestEvent(groupId, filtedModel, type, token, detailType));
                            pollQueue();
                            break;
                        }
                        default:
                            pollQueue();
                            break;
                    }
                }

            }
        });
    }

    private boolean enqueue(ChatMsgInfo model) {
        return pendingQueue.offer(model);
    }

    private boolean removeFromQueue(ChatMsgInfo model) {
        return pendingQueue.remove(model);
    }

    private ChatMsgInfo cacheByToken(String token, ChatMsgInfo model) {
        return cachedModels.put(token, model);
    }

    private ChatMsgInfo removeCached(String token) {
        return cachedModels.remove(token);
    }

    private void pollQueue() {
        pendingQueue.poll();
    }

    /**
     * Does nothing for a null or empty list; otherwise queues all entities on a background task
     * and then starts the drain, logging any exception instead of throwing.
     */
    public void handleVideoChatEntities(final List<VideoChatEntity> entities) {
        if(entities == null || entities.isEmpty()) return;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Iterates over a copy, so changes the caller makes to the list during the
                    // loop do not affect this pass.
                    for (VideoChatEntity it : new CopyOnWriteArrayList<>(entities)) {
                        final String token = it.getContentToken();
                        ChatMsgInfo model = it.getMsgModel();
                        cacheByToken(token, model);
                        enqueue(model);
                    }
                    // Called once after the whole batch is queued, so one drain sees every entity
                    // of the batch.
                    processPending();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "onEventIntentVideoChat | error : " + e.getMessage());
                }
            }
        });
    }

    private Comparator<VideoChatEntity> entityComparator = new Comparator<VideoChatEntity>() {
        @Override
        public int compare(VideoChatEntity leftVal, VideoChatEntity rightVal) {
            ChatMsgInfo leftModel = leftVal.getMsgModel();
            ChatMsgInfo rightModel = rightVal.getMsgModel();

            return 0;
        }
    };
}
