/*
 * Screen-facing side of a download: download starts a task, onCancel and onHide carry the user's
 * choice, and bindObserver/unBindObserver attach or detach a DownloadTaskCallBack for a URL.
 */
package com.iflytek.download.api;

import com.iflytek.download.DownloadTaskCallBack;

/**
 * Starts downloads for a screen and reports them to its callbacks.
 */
public interface Downloader {
    void download(int type, String title, String description, String url, String filePath, int mode);

    void onCancel();

    void onHide();

    void bindObserver(String url, DownloadTaskCallBack callBack);

    void unBindObserver(String url);
}
