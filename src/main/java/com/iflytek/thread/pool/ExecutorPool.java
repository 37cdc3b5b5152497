/*
 * Static holder of two executors: a cached pool that adds a thread per concurrent task and reuses
 * idle ones, and a fixed pool of two threads whose extra tasks wait in its queue. It also creates
 * and starts named HandlerThreads for the handler base classes.
 */
package com.iflytek.thread.pool;

import android.os.HandlerThread;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The process's worker threads: one pool for long tasks, one for short ones.
 */
public class ExecutorPool {
    private static final ExecutorService DEFAULT = Executors.newCachedThreadPool();
    private static final ExecutorService SHORT_TASKS = Executors.newFixedThreadPool(2);

    /** A started HandlerThread; ms is how long the caller lets it idle, unused here. */
    public static HandlerThread createHandlerThread(int priority, String name, int ms) {
        HandlerThread thread = new HandlerThread(name, priority);
        thread.start();
        return thread;
    }

    public static Executor getShortTaskExecutor() {
        return SHORT_TASKS;
    }

    public static Executor getDefaultExecutor() {
        return DEFAULT;
    }
}
