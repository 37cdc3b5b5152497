/*
 * Handler base class bound to one background-priority HandlerThread per ThreadType, created on
 * first use and kept in a static map; handleMessage forwards every message to the subclass's
 * onMessage on that thread.
 */
package com.iflytek.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.iflytek.thread.type.ThreadType;

import java.util.EnumMap;

/**
 * A Handler on the shared worker thread of its type; messages go to onMessage.
 */
public abstract class ThreadHandler extends Handler {
    private static final EnumMap<ThreadType, HandlerThread> THREADS = new EnumMap<>(ThreadType.class);

    /**
     * Synchronized so concurrent constructors of one type get the same thread; threads are never
     * removed from the map, so each type's thread lasts as long as the process.
     */
    private static synchronized HandlerThread thread(ThreadType type) {
        HandlerThread thread = THREADS.get(type);
        if (thread == null) {
            thread = ThreadUtil.createHandlerThread(Process.THREAD_PRIORITY_BACKGROUND, type.name(), 0);
            THREADS.put(type, thread);
        }
        return thread;
    }

    public ThreadHandler(ThreadType type) {
        super(thread(type).getLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        onMessage(msg);
    }

    protected abstract void onMessage(Message msg);
}
