/*
 * Each constant names one lazily created ThreadHandler thread, so adding a constant adds a thread.
 */
package com.iflytek.thread.type;

/**
 * The named worker threads a ThreadHandler can run on.
 */
public enum ThreadType {
    DATABASE_IO_THREAD
}
