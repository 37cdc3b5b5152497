/*
 * Provides one shared Executor backed by a thread pool, so callers such as the file logger can
 * hand work off the calling thread.
 */
package com.cydetra.juphoonvideolib.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SingleExecutor implements Executor {
    private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
    private static volatile SingleExecutor instance = null;
    /**
     * With the unbounded LinkedBlockingQueue, new tasks are queued instead of adding threads
     * beyond the 36 core ones.
     */
    private ThreadPoolExecutor threadPool = new ThreadPoolExecutor(36, 40, 120L, KEEP_ALIVE_UNIT, workQueue);

    private SingleExecutor() {
    }

    @Override
    public void execute(Runnable runnable) {
        // submit wraps the runnable in a Future that is discarded, so an exception thrown by the
        // task stays in that Future and is not reported.
        threadPool.submit(runnable);
    }

    public static Executor getInstance() {
        if (instance == null) instance = new SingleExecutor();
        return instance;
    }
}
