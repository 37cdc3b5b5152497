/*
 * Shared thread pool that ProductHelper uses to write its file off the calling thread.
 */
package com.obdalor.cn.productmanager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * app单例线程池
 */

public class TaskExecutor implements Executor {

    private static volatile TaskExecutor instance;

    private ThreadPoolExecutor threadPool;

    private final static TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;

    /**
     * Static and unbounded, so queued tasks are never rejected however many are waiting.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();

    private TaskExecutor() {
        // Because the queue is unbounded, the pool never grows past its 36 core threads, and extra
        // tasks wait in the queue. The 120-second keep-alive only affects threads above the core
        // size, so it never applies here.
        threadPool = new ThreadPoolExecutor(36, 40, 120L, KEEP_ALIVE_UNIT, workQueue);
    }

    @Override
    public void execute(Runnable command) {
        // submit wraps the task in a Future that is discarded. An exception thrown by the task is
        // caught in that Future and never printed.
        threadPool.submit(command);
    }

    public static Executor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }
}
