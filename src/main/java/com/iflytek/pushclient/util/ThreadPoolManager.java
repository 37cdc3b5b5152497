/*
 * Provides one shared executor with 10 core and 15 maximum threads, a queue of 15 tasks and a
 * 10-second idle timeout for threads beyond the core.
 */
package com.iflytek.pushclient.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPoolManager {
    /**
     * 创建线程队列
     */
    private final static BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(
            15);

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable,
                    "ThreadPoolManager_Task #"
                            + this.threadNumber.getAndIncrement());
            // Priority 5 equals Thread.NORM_PRIORITY; thread names count up from Task #1.
            thread.setPriority(5);
            return thread;
        }
    };

    /**
     * Threads beyond the core 10 start only when the queue is full; once 15 threads run and 15
     * tasks wait, DiscardPolicy drops further tasks without any error.
     */
    public static final ExecutorService executor = new ThreadPoolExecutor(10,
            15, 10L, TimeUnit.SECONDS, workQueue, threadFactory,
            new ThreadPoolExecutor.DiscardPolicy());
}
