/*
 * Callbacks a notification layer implements: refresh the notification of one task or of a batch,
 * show the finished-install state, and cancel by download id or all at once.
 */
package com.iflytek.download;

import com.iflytek.download.impl.DownloadTaskRecord;

import java.util.Collection;

/**
 * The notifications of the download tasks.
 */
public interface IDownloadNotification {
    void updateNotification(DownloadTaskRecord downloadTask);

    void updateNotification(Collection<DownloadTaskRecord> downloadTasks);

    void updateFinishInstallNotification(DownloadTaskRecord downloadTask);

    void cancelNotification(String downloadId);

    void cancelAllNotification();
}
