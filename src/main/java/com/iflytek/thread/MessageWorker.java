/*
 * Base Handler whose Looper comes from a worker thread chosen at construction: INVALID_THREAD_ID
 * gets a new HandlerThread per instance, while every other id shares one lazily created thread.
 */
package com.iflytek.thread;

import android.os.Handler;
import android.os.HandlerThread;

import com.iflytek.thread.config.ThreadConstants;

/**
 * A Handler whose messages are handled on a worker thread: its own one for INVALID_THREAD_ID.
 */
public abstract class MessageWorker extends Handler {
    private static HandlerThread shared;

    /**
     * Synchronized so two constructors cannot both create the shared thread; the first caller's
     * priority fixes the shared thread's priority, and later values are ignored.
     */
    private static synchronized HandlerThread thread(int threadId, int priority) {
        if (threadId == ThreadConstants.INVALID_THREAD_ID) {
            return ThreadUtil.createHandlerThread(priority, "MessageWorker", 0);
        }
        if (shared == null) {
            shared = ThreadUtil.createHandlerThread(priority, "MessageWorker-shared", 0);
        }
        return shared;
    }

    public MessageWorker(int threadId, int priority) {
        super(thread(threadId, priority).getLooper());
    }
}
