/*
 * DownloadRequest calls onStart once the server's answer is accepted, onProgress while bytes
 * arrive, and ends with at most one of onFinish or onError; every call arrives on the request's
 * worker thread.
 */
package com.iflytek.http.listener;

import com.iflytek.http.request.DownloadRequest;

/**
 * Callbacks of a DownloadRequest, made on its worker thread.
 */
public interface DownloadListener {
    /** The server answered: total length (-1 unknown), type, the file being written, its etag. */
    void onStart(long fileLength, String mimeType, String newFile, String etag, DownloadRequest request);

    /**
     * currentBytes includes any resumed prefix; percent is 0 whenever the total length is unknown.
     */
    void onProgress(long currentBytes, int percent, DownloadRequest request);

    /** The file is complete under its final name. */
    void onFinish(String outFileName, DownloadRequest request);

    /**
     * errorCode is one of the DownloadRequest ERROR_ constants; errors can also come before
     * onStart.
     */
    void onError(int errorCode, String errorMessage, DownloadRequest request);
}
