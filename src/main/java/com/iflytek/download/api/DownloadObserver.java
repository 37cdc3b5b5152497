/*
 * Registered per URL through DownloadConfig.addObserver; each callback receives that task's
 * DownloadObserverInfo when it is added, removed, changes status, or makes progress.
 */
package com.iflytek.download.api;

import com.iflytek.download.DownloadObserverInfo;

/**
 * Told about the downloads of the URL it is registered for.
 */
public interface DownloadObserver {
    void onAdded(DownloadObserverInfo info);

    void onRemoved(DownloadObserverInfo info);

    void onStatusChanged(DownloadObserverInfo info);

    void onProgress(DownloadObserverInfo info);
}
