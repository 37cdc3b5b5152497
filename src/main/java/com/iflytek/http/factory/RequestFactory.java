/*
 * Single place that builds DownloadRequest objects; the caller must still set the listener and
 * call start before anything is downloaded.
 */
package com.iflytek.http.factory;

import com.iflytek.http.request.DownloadRequest;

import java.util.Map;

public class RequestFactory {

    /**
     * @param timeKey the caller's key for the request, handed back by getTimeKey()
     * @param type the caller's download type
     * @param headers extra request headers, or null
     */
    public static DownloadRequest createRequest(long timeKey, int type, Map<String, String> headers) {
        return new DownloadRequest(timeKey, type, headers);
    }
}
