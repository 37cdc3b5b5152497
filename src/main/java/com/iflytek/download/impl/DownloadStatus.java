/*
 * Integer status codes for a download task, with predicates that group them. The groups do not
 * partition the values: FINISHED (4) counts as both finished and stopped. WAITING (0), UNKNOWN
 * (-1) and ERROR (6) belong to no group, so each predicate returns false for them.
 */
package com.iflytek.download.impl;

/**
 * Status values of a download task.
 */
public class DownloadStatus {
    public static final int STATUS_UNKNOWN = -1;
    public static final int STATUS_WAITING = 0;
    public static final int STATUS_PENDDING = 1;
    public static final int STATUS_STARTED = 2;
    public static final int STATUS_RUNNING = 3;
    public static final int STATUS_FINISHED = 4;

    public static final int STATUS_ERROR = 6;
    public static final int STATUS_INSTALL_FINISHED = 8;
    public static final int STATUS_STOPPED = 5;
    public static final int STATUS_INSTALL_STARTED = 7;

    /**
     * Treats install-started and install-finished as finished, so a task that is being installed
     * is not restarted as unfinished.
     */
    public static boolean isAlreadyFinished(int status) {
        if (status == STATUS_FINISHED
                || status == STATUS_INSTALL_STARTED
                || status == STATUS_INSTALL_FINISHED) {
            return true;
        }
        return false;
    }

    public static boolean isAlreadyStarted(int status) {
        if (status == STATUS_PENDDING
                || status == STATUS_STARTED
                || status == STATUS_RUNNING) {
            return true;
        }
        return false;
    }

    /**
     * Includes FINISHED, so a completed task also tests as stopped.
     */
    public static boolean isStatusStopped(int status) {
        if (status == STATUS_STOPPED
                || status == STATUS_FINISHED) {
            return true;
        }
        return false;
    }
}
