/*
 * Talks HTTP to the chat file service, using one endpoint for both directions. An upload returns a
 * request id at once, then runs on a ThreadUtil worker. There it sends a file under uploadPath as
 * a multipart POST, reads fid from the JSON reply and reports on the main thread through
 * HttpResponseListener. A download only builds the address and hands the work to
 * DownloadHelperImpl, which reports through the callback bound to that address. Paths are read
 * when each transfer starts, so setUploadPath and setDownloadPath must come first.
 */
package com.iflytek.cloud.storage;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.iflytek.cloud.storage.file.FormFile;
import com.iflytek.cloud.storage.parameters.ResponseParameters;
import com.iflytek.cloud.storage.util.HttpUtil;
import com.iflytek.download.DownloadHelperImpl;
import com.iflytek.download.DownloadTaskCallBack;
import com.iflytek.download.impl.DownloadManager;
import com.iflytek.http.request.HttpRequestListener2;
import com.iflytek.thread.ThreadUtil;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The chat's file cloud: uploads a file from the upload directory as a multipart body and hands
 * back its file id; downloads a file id into the download directory through the download manager.
 * The cloud's address goes through the request layer's setting (OurHttpClient.resolveUrl).
 */
public class CloudStorage {
    private static final String HOST = "http://im.chat.example";
    private static final String FILE_PATH = "/rest/v1/file";
    /**
     * Static, so upload ids are unique across all instances in the process; the first id is 1.
     */
    private static final AtomicLong REQUEST_IDS = new AtomicLong();

    private final String appKey;
    private final DownloadHelperImpl downloader;
    /**
     * Bound to the main looper, so listener calls reach the UI thread whichever worker ran the
     * upload.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean testUrl;
    private String downloadPath;
    private String uploadPath;

    private CloudStorage(Context context, String appKey) {
        this.appKey = appKey;
        // Built on the application context that createCloudStorage passes, not on the Activity.
        this.downloader = new DownloadHelperImpl(context, new DownloadManager(context));
    }

    public static CloudStorage createCloudStorage(Activity activity, String appKey) {
        return new CloudStorage(activity.getApplicationContext(), appKey);
    }

    /** Whether the cloud is the vendor's test environment; this build knows one cloud only. */
    public void setIsTestUrlString(boolean testUrl) {
        this.testUrl = testUrl;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public void setUploadPath(String uploadPath) {
        this.uploadPath = uploadPath;
    }

    private String fileUrl() {
        // The address is resolved through OurHttpClient on every call instead of being stored.
        return OurHttpClient.resolveUrl(HOST + FILE_PATH);
    }

    private Map<String, String> withAppId(Map<String, String> params) {
        // Copies params, so the caller's map is left as it was; appid overwrites any value already
        // under that key.
        Map<String, String> all = new HashMap<>(params);
        all.put("appid", appKey);
        return all;
    }

    /**
     * Uploads uploadPath + params "fileName" in format "fmt"; the other params ("token", "uid")
     * go into the query.
     */
    public long uploadSmallFile(Map<String, String> params, final HttpResponseListener listener) {
        // Taken before any work starts, so the caller can match the later callback to this
        // request.
        final long id = REQUEST_IDS.incrementAndGet();
        Map<String, String> query = withAppId(params);
        // Removing fileName keeps it out of the query; it travels only in the multipart part. A
        // missing key gives null, and the path becomes uploadPath followed by "null".
        String fileName = query.remove("fileName");
        final FormFile formFile = new FormFile();
        formFile.setName("file");
        formFile.setFileName(fileName);
        formFile.setFilePath(uploadPath + fileName);
        // fmt is read from the caller's map and also stays in the query.
        formFile.setFmt(params.get("fmt"));
        final String url = HttpUtil.buildUrl(query, fileUrl());
        ThreadUtil.execute3(new Runnable() {
            @Override
            public void run() {
                // Stays -1 if anything throws before a status arrives, for example if the file
                // cannot be read or the host cannot be reached.
                int code = -1;
                String fid = null;
                try {
                    byte[] body = HttpUtil.buildMultiPartBody(formFile);
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type",
                            "multipart/form-data; boundary=---" + HttpRequestListener2.BOUNDARY);
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();
                    // getResponseCode completes the request and blocks until the status line
                    // arrives.
                    code = connection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        // The body is parsed only on 200. A reply without fid gives a null result,
                        // which is reported as a failure.
                        fid = JSON.parseObject(read(connection.getInputStream())).getString("fid");
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    // A JSON parse error after a 200 lands here too and turns the code into -1.
                    code = -1;
                }
                // A 200 without a fid is reported as -1, since 200 is no error code; any other
                // status passes through, so a 500 gives onFailed(id, 500).
                final int errorCode = code == HttpURLConnection.HTTP_OK ? -1 : code;
                final String result = fid;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            // Success is decided by the fid alone, not by the status code.
                            listener.onSuccess(id, new ResponseParameters(result));
                        } else {
                            listener.onFailed(id, errorCode);
                        }
                    }
                });
            }
        });
        // Returns before the upload finishes; the listener fires later with this id.
        return id;
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Loops until read returns -1 at the end of the stream.
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // Decoded as UTF-8 whatever charset the reply declares.
        return bytes.toString("UTF-8");
    }

    /** The address of the file params "fid" names, with its "token". */
    public String getDownloadUrl(Map<String, String> params) {
        // Same endpoint as the upload, with fid, token and appid in the query. This string is also
        // the key that download binds its observer under.
        return HttpUtil.buildUrl(withAppId(params), fileUrl());
    }

    /** Downloads the file into the download directory; callBack hears of it until removed. */
    public void download(Map<String, String> params, DownloadTaskCallBack callBack) {
        String url = getDownloadUrl(params);
        // Bound before the download starts, so the callback is in place from the task's first
        // report; the url is the key removeDownloadCallback needs.
        downloader.bindObserver(url, callBack);
        // The fid, the built url and downloadPath go to the download manager; the zero and null
        // arguments are fixed.
        downloader.download(0, params.get("fid"), null, url, downloadPath, 0);
    }

    public void removeDownloadCallback(String url) {
        // Needs the same url that getDownloadUrl built; a params map that differs in any entry
        // gives a different key.
        downloader.unBindObserver(url);
    }
}
