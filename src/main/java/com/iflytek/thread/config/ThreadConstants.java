/*
 * Shared thread constants; the sentinel id here gives a MessageWorker a private thread.
 */
package com.iflytek.thread.config;

public class ThreadConstants {
    /** A MessageWorker given this id runs on a thread of its own. */
    public static final int INVALID_THREAD_ID = -1;
}
