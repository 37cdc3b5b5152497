/*
 * Posts tasks to a handler created for the database IO thread type, then reschedules one pending
 * FutureTask wrapping the scheduler, pushing it back by the delay so it runs once posting pauses.
 */
package com.iflytek.a.task;

import android.os.Handler;
import android.os.Message;

import com.iflytek.thread.ThreadHandler;
import com.iflytek.thread.type.ThreadType;

import java.util.concurrent.FutureTask;

/**
 * This class is use to delay some request.
 * 
 */
public final class DelayedExecutor {
    private long delayMillis;
    private Handler handler;
    private FutureTask<Boolean> pendingTask;
    private final TaskScheduler scheduler;

    public DelayedExecutor(long delayMillis, TaskScheduler scheduler) {
        this.handler = new WorkerHandler();
        this.delayMillis = delayMillis;
        this.scheduler = scheduler;
        this.pendingTask = new FutureTask<Boolean>(scheduler);
    }

    public void post(FutureTask<?> task) {
        handler.post(task);
        schedule(false);
    }

    private void schedule(boolean immediate) {
        // A non-positive delay means the scheduler is never run from here.
        if (delayMillis <= 0) {
            return;
        }
        handler.removeCallbacks(pendingTask);
        // A FutureTask runs only once, so each reschedule needs a fresh one after removing the
        // old.
        pendingTask = new FutureTask<Boolean>(scheduler);
        if (immediate) {
            handler.post(pendingTask);
        } else {
            // With a 500 ms delay, posts at 0 and 300 ms give one run at 800 ms.
            handler.postDelayed(pendingTask, delayMillis);
        }
    }

    private static class WorkerHandler extends ThreadHandler {
        public WorkerHandler() {
            super(ThreadType.DATABASE_IO_THREAD);
        }

        @Override
        protected void onMessage(Message msg) {
        }
    }
}
