/*
 * Fetches a group's chat messages page by page in a background IntentService and, when finished,
 * forwards any entries left in the shared videoChatEntities list to VieoChatMsgHandleService.
 * onHandleIntent starts a HandlerThread, issues the first request and then blocks on a one-count
 * latch for up to 60 seconds. Each request's callback either posts message 30 to the handler
 * thread to request the next page or posts message 20 to release the latch. The same
 * videoChatEntities list is passed to every requestGetChatMsg call.
 */
package com.obsalin.watch2.Iflytek.UI.JCCall;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Chat.ChatMsgEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ChatMsgReqeustService extends IntentService {
    /**
     * running is true only while onHandleIntent waits; once it clears, callbacks stop scheduling
     * further pages.
     */
    private boolean running;
    private long threadId;
    private Handler handler;
    private CountDownLatch countDownLatch;
    private String groupId;
    private boolean fromChat;
    private List<VideoChatHelper.VideoChatEntity> videoChatEntities = new ArrayList<>();
    private HandlerThread handlerThread;

    public ChatMsgReqeustService() {
        super("ChatMsgReqeustService");
    }

    /**
     * Passes the group id and whether the caller is the chat screen; fromChat decides whether each
     * request state change is also posted on EventBus.
     */
    public static void start(Context context, String groudId, boolean fromChat) {
        Intent intent = new Intent(context, ChatMsgReqeustService.class);
        intent.putExtra("groupId", groudId);
        intent.putExtra("from_chat", fromChat);
        context.startService(intent);
        Log.d("ChatMsgReqeustService", "startService: ");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("ChatMsgReqeustService", "onHandleIntent: ");
        // A fresh list per intent, created as an ArrayList so the cast when forwarding it as a
        // parcelable list extra holds.
        videoChatEntities = new ArrayList<>();
        groupId = intent.getStringExtra("groupId");
        fromChat = intent.getBooleanExtra("from_chat", false);
        handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case 30:
                        // Message 30 re-reads getLastMsgId(groupId) each round rather than reusing
                        // the earlier msgId, and takes the page size from msg.obj.
                        requestChatMessages(com.obsalin.watch2.Iflytek.Framework.AppManager.getInstance().getChatManager().getLastMsgId(groupId), (int) msg.obj, videoChatEntities);
                        break;

                    case 20:
                        countDownLatch.countDown();
                        break;

                }
                super.handleMessage(msg);
            }
        };
        // The latch exists before the first request is sent, so a 20 message from its callback
        // always finds it set.
        countDownLatch = new CountDownLatch(1);
        running = true;
        if (fromChat) {
            threadId = Thread.currentThread().getId();
        }

        requestChatMessages(com.obsalin.watch2.Iflytek.Framework.AppManager.getInstance().getChatManager().getLastMsgId(groupId), 20, videoChatEntities);

        try {
            // The wait ends on message 20 or after 60 seconds, whichever comes first; an interrupt
            // just logs and carries on. If a completed result with code 10000 has a null
            // resultMap, neither message is sent and only the timeout ends the wait.
            countDownLatch.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Clearing running before quitting the thread keeps later callbacks from queuing message
        // 30 on a looper that no longer runs.
        running = false;
        handlerThread.quit();

        if (videoChatEntities != null && videoChatEntities.size() > 0) {
            Intent videoMsgService = new Intent(this, VieoChatMsgHandleService.class);
            videoMsgService.putParcelableArrayListExtra("key_video_chat_entity", (ArrayList) videoChatEntities);
            startService(videoMsgService);

        }
    }

    private void requestChatMessages(long msgId, int number, List<VideoChatHelper.VideoChatEntity> entities) {
        Log.d("ChatMsgReqeustService", "requestGetChatMsg: msgId=" + msgId + "-number=" + number);
        videoChatEntities = entities;
        //获取聊天泡泡消息
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onRequestStateChange() {
                if (fromChat) {
                    //通知聊天窗口刷新
                    EventBus.getDefault().post(new ChatMsgEvent(task));
                }

                //如果消息没获取完，继续发送获取信息
                if (task.state != OurRequest.ResRequestState.Getting) {
                    if (task.isCompleted()) {
                        if (task.resultCode == 10000) {
                            if (task.resultMap != null) {
                                // ungetcount is cast straight to int, so resultMap must hold an
                                // Integer under that key.
                                int unGetCount = (int) task.resultMap.get("ungetcount");
                                if (unGetCount > 0) {
                                    Log.d("ChatMsgReqeustService", "onRequestStateChange: unGetCount==" + unGetCount);
                                    // The next page repeats the same count, 20 from the first
                                    // call, for as long as ungetcount stays above zero.
                                    if (running) {

                                        Message nextRequest = Message.obtain();
                                        nextRequest.what = 30;
                                        nextRequest.obj = number;
                                        handler.sendMessage(nextRequest);
                                    }
                                } else {
                                    handler.sendEmptyMessage(20);
                                }
                            }

                        } else {
                            // Any resultCode other than 10000 ends the paging by releasing the
                            // latch.
                            handler.sendEmptyMessage(20);
                        }
                    }

                }

            }
        });
        AppManager.getInstance().getChatManager().requestGetChatMsg(this, task, groupId, msgId, number, videoChatEntities);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ChatMsgReqeustService", "onDestroy: ");
    }
}
