/*
 * Runs as a JobIntentService job that pulls pending chat messages for one group page by page and
 * then passes the collected video-chat entities to VieoChatMsgHandleService. onHandleWork starts a
 * HandlerThread, requests 20 messages after the group's last message id, then blocks on a latch
 * for up to 60 seconds. A finished request with status 10000 and messages still left posts message
 * 30 to the worker thread, which requests the next page; no messages left, or an error status,
 * posts 20, which releases the latch. The entities list is handed to requestChatMsgs, and whatever
 * it holds after the wait is forwarded.
 */
package com.obdalor.cn.UI.JCCall;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.obdalor.cn.UI.Chat.ChatContextHolder;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ChatMsgReqeustService extends JobIntentService {

    private String groupId;
    private boolean fromChat;
    private long threadId;
    /**
     * Count of one, released only by message 20; otherwise the wait ends after 60 seconds.
     */
    private CountDownLatch doneLatch;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private List<VideoChatHelper.VideoChatEntity> entities = new ArrayList<>();
    /**
     * Cleared once the wait ends, so late completions queue no further pages.
     */
    private boolean running;

    public static void start(Context context, String groupId, boolean fromChat) {
        Intent intent = new Intent(context, ChatMsgReqeustService.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("from_chat", fromChat);
        // Every enqueue uses job id 1, so all of these requests share one job.
        enqueueWork(context, ChatMsgReqeustService.class, 1, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.d("ChatMsgReqeustService", "onHandleIntent: ");
        groupId = intent.getStringExtra("groupId");
        fromChat = intent.getBooleanExtra("from_chat",false);
        entities = new ArrayList<>();

        workerThread = new HandlerThread("HandlerThread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(final Message msg) {
                // Message 30 reads the last id again so each page continues after the newest
                // stored message; msg.obj carries the page size, 20 for this chain.
                switch (msg.what) {
                    case 20: {
                        doneLatch.countDown();
                        break;
                    }
                    case 10: {
                        break;
                    }
                    case 30:
                        long msgId = AppManager.getInstance().getChatModel().getLastMsgId(groupId);
                        requestChatMsg(msgId, (int) msg.obj, entities);
                        break;
                }
                super.handleMessage(msg);
            }
        };
        doneLatch = new CountDownLatch(1);
        running = true;
        // The caller's thread id is recorded only when the job comes from chat.
        if (fromChat) threadId = Thread.currentThread().getId();
        requestChatMsg(AppManager.getInstance().getChatModel().getLastMsgId(groupId),
                20, entities);


        try {
            //1分钟超时
            doneLatch.await(60L , TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        running = false;
        workerThread.quit();

        // Only a non-empty result starts the handling service.
        if (entities != null && entities.size() >0){
            Intent videoChatMsgHandleService = new Intent(this, VieoChatMsgHandleService.class);
            // entities is the ArrayList created for this job; the raw cast satisfies the
            // Parcelable list signature.
            videoChatMsgHandleService.putParcelableArrayListExtra("key_video_chat_entity", (ArrayList) entities);
            startService(videoChatMsgHandleService);
        }

    }


    private void requestChatMsg(long msgId, final int count, List<VideoChatHelper.VideoChatEntity> entities) {
        Log.d("ChatMsgReqeustService", "requestGetChatMsg: msgId=" + msgId + "-number=" + count);
        // Points the field at the list passed in, which is the job's own list in every call shown.
        this.entities = entities;
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // When the job comes from chat, every callback is posted to EventBus, including
                // intermediate ones that the next check filters out.
                if (fromChat) {
                    EventBus.getDefault().post(new ChatContextHolder(request));
                }
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }
                if (request.isFinished()) {
                    if (request.statusCode == 10000) {
                        // With status 10000 but no extras, neither 30 nor 20 is posted, so only
                        // the 60-second timeout ends the wait.
                        if (request.extras != null) {
                            int unGetCount = (Integer) request.extras.get("ungetcount");
                            if (unGetCount > 0) {
                                Log.d("ChatMsgReqeustService", "onRequestStateChange: unGetCount==" + unGetCount);
                                if (running) {
                                    Message message = Message.obtain();
                                    message.what = 30;
                                    message.obj = count;
                                    workerHandler.sendMessage(message);
                                }
                            } else {
                                //无新消息
                                workerHandler.sendEmptyMessage(20);
                            }
                        }
                    } else {
                        //发生错误
                        workerHandler.sendEmptyMessage(20);
                    }
                }
            }
        });
        AppManager.getInstance().getChatModel().requestChatMsgs(this, request, groupId, msgId, count, this.entities);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ChatMsgReqeustService", "onDestroy: ");
    }
}
