/*
 * Runs one HTTP GET on a ThreadUtil worker. start stores the URL, the temporary path, the
 * destination directory and an optional etag, then queues run. run sends a Range request when a
 * resumable partial file exists, streams the body into the temporary file while updating the
 * volatile byte and percent counters, checks the length, and renames the file into place. cancel
 * only sets a flag that run and copy poll, so a cancelled transfer ends without callbacks. Every
 * outcome reaches the listener, so setListener must be called before start.
 */
package com.iflytek.http.request;

import android.text.TextUtils;

import com.iflytek.http.listener.DownloadListener;
import com.iflytek.thread.ThreadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Downloads one URL over HTTP on a worker thread into a temporary file, then moves it into the
 * specified directory under the URL's file name. With an etag and a partial temporary file it
 * asks for the rest only (Range / If-Range).
 */
public class DownloadRequest implements Runnable {
    /** Error codes, as DownloadUtils.getDownloadErrorDescription reads them. */
    public static final int ERROR_BAD_REQUEST = 801701;
    public static final int ERROR_NETWORK = 801702;
    public static final int ERROR_DATA = 801703;
    public static final int ERROR_FILE_WRITE = 801815;
    public static final int ERROR_FILE_CREATE = 801816;

    /**
     * Caller's key, returned unchanged by getTimeKey; the transfer itself never reads it.
     */
    private final long timeKey;
    /**
     * Extra request headers, or null; they are applied before Range and If-Range, so those win
     * when a resume is sent.
     */
    private final Map<String, String> headers;
    private DownloadListener listener;
    private String url;
    private String filePath;
    private String specifiedPath;
    private String etag;
    /**
     * Written by cancel on the caller's thread and read by the worker; volatile makes the change
     * visible without locking.
     */
    private volatile boolean canceled;
    /**
     * Counts bytes in the temporary file, including a resumed prefix; only the worker writes it,
     * and volatile lets getBytes see its updates from other threads.
     */
    private volatile long bytes;
    /**
     * Last percent reported; copy compares against it so onProgress fires only when the
     * whole-number percent changes.
     */
    private volatile int progress;

    public DownloadRequest(long timeKey, int type, Map<String, String> headers) {
        this.timeKey = timeKey;
        this.headers = headers;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * @param filePath the temporary file
     * @param specifiedPath the directory the finished file goes into
     * @param flags the task's flags; the transfer is the same for all
     */
    public void start(String url, String filePath, String specifiedPath, int flags, String etag) {
        this.url = url;
        this.filePath = filePath;
        this.specifiedPath = specifiedPath;
        this.etag = etag;
        // All fields are assigned before the task is queued, and run reads them only after it
        // starts.
        ThreadUtil.execute3(this);
    }

    /** Stops the transfer; no further callbacks come. The partial file stays for a resume. */
    public void cancel() {
        canceled = true;
    }

    public long getTimeKey() {
        return timeKey;
    }

    /** Bytes of the file received so far. */
    public long getBytes() {
        return bytes;
    }

    /** Percent received, 0 while the length is unknown. */
    public int getProgress() {
        return progress;
    }

    @Override
    public void run() {
        File temp = new File(filePath);
        HttpURLConnection connection = null;
        try {
            File dir = temp.getParentFile();
            // Creates missing parent directories; a path with no parent, or one whose directory
            // already exists, passes straight through.
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                listener.onError(ERROR_FILE_CREATE, "cannot create " + dir, this);
                return;
            }
            // Resumes only with both an etag and an existing temporary file: a 4000-byte partial
            // file with an etag gives offset 4000, while no etag gives 0 and a fresh download.
            long offset = !TextUtils.isEmpty(etag) && temp.isFile() ? temp.length() : 0;
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (offset > 0) {
                // Range asks for bytes 4000 onward; If-Range lets the server send the whole file
                // with 200 instead when the etag no longer matches, which the code below treats as
                // a restart.
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
                connection.setRequestProperty("If-Range", etag);
            }
            int code = connection.getResponseCode();
            // getResponseCode blocks on the network, so cancel is checked right after it and the
            // run ends without any callback.
            if (canceled) {
                return;
            }
            // Only 200 and 206 carry a body worth keeping; any other status, such as 304 or an
            // error, is reported as ERROR_BAD_REQUEST.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                listener.onError(ERROR_BAD_REQUEST, "HTTP " + code, this);
                return;
            }
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            // 206 means the server honoured the Range, so writing continues after the existing
            // offset; a 200 restarts the count at zero and the file is overwritten.
            bytes = append ? offset : 0;
            long length = connection.getContentLengthLong();
            // Content-Length covers only this response, so the resumed prefix is added back: 6000
            // remaining bytes after a 4000-byte offset give a total of 10000, and an unknown
            // length gives -1.
            long total = length < 0 ? -1 : length + bytes;
            // The etag passed on is the server's new one, which a caller can store for a later
            // resume; newFile is the temporary path, not the final one.
            listener.onStart(total, connection.getContentType(), temp.getPath(), connection.getHeaderField("ETag"), this);
            // copy has already reported any file error, and a cancel stays silent, so a false
            // result just ends the run.
            if (!copy(connection.getInputStream(), temp, append, total)) {
                return;
            }
            // A body that ends early is caught here when the length was known; with a total of -1,
            // any received size is accepted.
            if (total >= 0 && bytes != total) {
                listener.onError(ERROR_DATA, "received " + bytes + " of " + total, this);
                return;
            }
            // The final name comes from the URL, not from any server header; renameTo returns
            // false rather than throwing, for example when the destination directory does not
            // exist.
            File target = new File(specifiedPath, fileName(url));
            if (!temp.renameTo(target)) {
                listener.onError(ERROR_FILE_WRITE, "cannot move to " + target, this);
                return;
            }
            listener.onFinish(target.getPath(), this);
        } catch (IOException e) {
            // Once cancel has been called, a network failure is dropped so that no callback
            // follows the cancel.
            if (!canceled) {
                listener.onError(ERROR_NETWORK, e.toString(), this);
            }
        } finally {
            if (connection != null) {
                // disconnect runs on every path, including early returns and cancel.
                connection.disconnect();
            }
        }
    }

    /** False when canceled or when the file could not be written (reported). */
    private boolean copy(InputStream in, File temp, boolean append, long total) throws IOException {
        OutputStream out;
        try {
            // Append mode keeps the resumed prefix; failing to open is reported as a create error,
            // distinct from later write errors.
            out = new FileOutputStream(temp, append);
        } catch (IOException e) {
            listener.onError(ERROR_FILE_CREATE, e.toString(), this);
            return false;
        }
        try {
            byte[] buffer = new byte[8192];
            int n;
            // The loop ends when read returns 0 or -1; cancel is seen only between reads, so a
            // blocked read delays it.
            while ((n = in.read(buffer)) > 0) {
                if (canceled) {
                    return false;
                }
                try {
                    out.write(buffer, 0, n);
                } catch (IOException e) {
                    // A write failure, such as a full disk, is reported as a file error, while a
                    // read-side IOException propagates to run and becomes a network error.
                    listener.onError(ERROR_FILE_WRITE, e.toString(), this);
                    return false;
                }
                bytes += n;
                // With total 10000 and bytes 2500, percent is 25; the long multiplication avoids
                // int overflow on large files.
                int percent = total > 0 ? (int) (bytes * 100 / total) : 0;
                // With an unknown length, every chunk is reported with percent 0, since the
                // whole-number comparison alone would stop after the first one.
                if (percent != progress || total <= 0) {
                    progress = percent;
                    listener.onProgress(bytes, percent, this);
                }
            }
            // A cancel during the final read still returns false, so run neither checks the length
            // nor renames the file.
            return !canceled;
        } finally {
            // Both streams are closed on every exit from the loop, including cancel and write
            // errors.
            out.close();
            in.close();
        }
    }

    /** The last path segment of the URL, without its query. */
    private static String fileName(String url) {
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        // For the path /a/b.apk?x=1 this gives b.apk; a URL ending in '/' yields the fallback name
        // download.
        return name.isEmpty() ? "download" : name;
    }
}
