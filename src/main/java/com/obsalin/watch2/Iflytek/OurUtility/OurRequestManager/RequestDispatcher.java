/*
 * Turns OurRequest objects into OkHttp requests and makes only one network call for each group of
 * requests that share a buildKey() key. enqueue() adds the token header, marks the request
 * Getting, notifies its listeners and puts it in pendingRequests. If an earlier same-key request
 * is still pending, it sends nothing and waits. When the single call finishes,
 * completeDuplicates() copies the result into every pending request with that key, removes them
 * all and posts their listener notifications to the main thread.
 */
package com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager;

import android.os.Handler;
import android.os.Looper;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.OurUtility.UtilityBootstrap;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * http request dispatcher. First, request enqueued, then executed immediately if not duplicated.
 */
public class RequestDispatcher {
    public static final String TAG = "c";
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Holds requests from enqueue until their shared call completes; its monitor guards both the
     * add-and-check and the copy-and-remove steps.
     */
    private List<OurRequest> pendingRequests;
    private Handler mainHandler;

    public RequestDispatcher() {
        pendingRequests = new CopyOnWriteArrayList<>();
        mainHandler = new Handler(Looper.getMainLooper());

        UtilityBootstrap.init();
    }

    public void enqueue(final OurRequest request) {
        // A null token leaves the headers unchanged.
        if (AppManager.getInstance().getUserModel().getUserInfo().getToken() != null) {
            request.headers.put("token", AppManager.getInstance().getUserModel().getUserInfo().getToken());
        }

        request.state = OurRequest.ResRequestState.Getting;
        // This first notification runs synchronously on the caller's thread with state Getting;
        // the finished one comes later on the main thread.
        notifyListeners(request);
        boolean duplicate;
        synchronized (pendingRequests) {
            pendingRequests.add(request);
            // Done under the same lock as completeDuplicates(), so a new request either joins a
            // call still pending or, if that call just completed, starts its own.
            duplicate = isDuplicate(request);
        }

        if (!duplicate) {
            Request.Builder builder = new Request.Builder().cacheControl(CacheControl.FORCE_NETWORK);
            if (request.headers != null) {
                {
                    for (String key : request.headers.keySet()) {
                        builder.addHeader(key, request.headers.get(key));
                    }
                }
            }
            // GET puts params in the query string; POST and DELETE send non-null params as a form
            // body; PostWithJson sends only the "json_string" entry as the body; Download sends a
            // plain GET and writes to the "download_file_path" entry.
            if (request.method == OurRequest.ResRequestMethod.Get) {
                builder.url(buildUrl(request));
            } else if (request.method == OurRequest.ResRequestMethod.Post) {
                FormBody.Builder params = new FormBody.Builder();
                for (String key : request.params.keySet()) {
                    if (request.params.get(key) != null) {
                        params.add(key, request.params.get(key));
                    }
                }
                builder.url(request.url).post(params.build());
            } else if (request.method == OurRequest.ResRequestMethod.PostWithJson) {
                String json = request.params.get("json_string");
                RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);
                builder.url(request.url).post(body);
            } else if (request.method == OurRequest.ResRequestMethod.Download) {
                builder.url(request.url);
            } else if (request.method == OurRequest.ResRequestMethod.Delete) {
                FormBody.Builder params = new FormBody.Builder();
                for (String key : request.params.keySet()) {
                    if (request.params.get(key) != null) {
                        params.add(key, request.params.get(key));
                    }
                }
                builder.url(request.url).delete(params.build());
            } else {
                // A null method also ends up here, since every branch compares by identity.
                throw new RuntimeException("invalid requestMethod.");
            }

            Request okRequest = builder.build();
            OurHttpClient.HttpCallback callback = new OurHttpClient.HttpCallback() {
                @Override
                public void onSuccess(Call call, String data) {
                    // Runs on the main thread, because OurHttpClient posts its callbacks there.
                    request.response = data;
                    request.state = OurRequest.ResRequestState.Success;
                    completeDuplicates(request);
                }

                @Override
                public void onError(Call call, IOException e) {
                    // Only socket timeouts become Timeout; non-2xx responses and other I/O errors
                    // become Fail.
                    if (e instanceof SocketTimeoutException) {
                        request.state = OurRequest.ResRequestState.Timeout;
                    } else {
                        request.state = OurRequest.ResRequestState.Fail;
                    }
                    completeDuplicates(request);
                }
            };

            if (request.method == OurRequest.ResRequestMethod.Download) {
                OurHttpClient.download(okRequest, request.params.get("download_file_path"), callback, request.timeoutMillis);
            } else {
                OurHttpClient.enqueue(okRequest, callback, request.timeoutMillis);
            }
        }
    }

    private String buildUrl(OurRequest request) {
        // Example: url "u" with params {a="x y"} gives "u?a=x+y". Values are URL-encoded as UTF-8,
        // with a space becoming '+', keys are appended as they are, and the trailing '&' is
        // trimmed; param order follows the HashMap's iteration.
        StringBuilder sb = new StringBuilder(request.url);
        if (request.params.isEmpty()) {
            return sb.toString();
        }

        sb.append("?");
        for (Map.Entry<String, String> param
                : request.params.entrySet()) {
            try {
                if (param.getValue() != null) {
                    sb.append(param.getKey())
                            .append("=")
                            .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                throw new AssertionError("jvm not support utf-8, impossible!");
            }
            sb.append("&");
        }

        String urlStr = sb.toString();
        if (urlStr.endsWith("&")) {
            urlStr = urlStr.substring(0, urlStr.length() - 1);
        }
        return urlStr;
    }

    private boolean isDuplicate(OurRequest request) {
        if (pendingRequests.isEmpty()) {
            return false;
        }

        // The new request is already in the list, so it matches itself once; a second match means
        // an earlier same-key request is waiting on a call. Example: A, then B with an equal key:
        // for B the count reaches 2, so B sends nothing and gets A's result.
        int count = 0;
        for (OurRequest pendingRequest : pendingRequests) {
            if (pendingRequest.buildKey().equals(request.buildKey())) {
                if (++count > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    private void completeDuplicates(OurRequest request) {
        List<OurRequest> completed = new ArrayList<>();
        synchronized (pendingRequests) {
        for (final OurRequest item : pendingRequests) {
            // Copies response, state, cancelled and statusCode to every pending request with the
            // key, the finished one included, then removes them so a later same-key request starts
            // a fresh call.
            if (item.buildKey().equals(request.buildKey())) {
                item.response = request.response;
                item.state = request.state;
                item.cancelled = request.cancelled;
                item.statusCode = request.statusCode;
                // Posted instead of run inline, so listeners run after the lock is released.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyListeners(item);
                    }
                });
                completed.add(item);
            }
        }
        // The lock keeps enqueue from adding a same-key request between this loop and the removal.
        pendingRequests.removeAll(completed);
        }
    }

    private void notifyListeners(OurRequest request) {
        //reverse order
        for (int i = request.listeners.size() - 1; i >= 0; i--) {
            request.listeners.get(i).onComplete();
        }
    }
}
