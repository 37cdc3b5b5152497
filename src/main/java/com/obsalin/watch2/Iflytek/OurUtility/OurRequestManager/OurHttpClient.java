/*
 * Wraps one shared OkHttp client and runs every callback on the main thread through a Handler
 * bound to the main Looper. Calls go through enqueue() for a string body or download() for a file.
 * Both first rewrite the URL with resolveUrl() and pick a client whose three timeouts match the
 * request. configureTimeouts() replaces the shared client with one that has new default timeouts
 * and a TLS setup that logs each certificate and hostname check, while the verdict stays with the
 * platform defaults. Requests made before that call use a plain OkHttpClient.
 */
package com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OurHttpClient {

    /**
     * Replaced by configureTimeouts(); clientWithTimeout() derives per-call clients from whichever
     * instance is current.
     */
    private static OkHttpClient client;
    private static Context appContext;
    /**
     * Every callback below is posted here, so HttpCallback methods run on the main thread, not on
     * OkHttp's worker threads.
     */
    private static Handler mainHandler;

    static {
        client = new OkHttpClient();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static void init(Context context) {
        appContext = context;
    }

    /**
     * Takes seconds, while clientWithTimeout() compares milliseconds; e.g. 10, 10, 10 seconds
     * gives 10000 ms each, so a request with timeoutMillis 10000 reuses the new client as is.
     */
    public static void configureTimeouts(long defaultConnectTimeoutSec, long defaultReadTimeoutSec, long defaultWriteTimeoutSec) {
        OkHttpClient.Builder builder = client.newBuilder();
        builder
                .connectTimeout(defaultConnectTimeoutSec, TimeUnit.SECONDS)
                .readTimeout(defaultReadTimeoutSec, TimeUnit.SECONDS)
                .writeTimeout(defaultWriteTimeoutSec, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true);
        SSLContext sslContext;
        // If the TLS setup throws, the exception is only printed, and the client is still built
        // with the new timeouts and OkHttp's default TLS settings.
        try {
            sslContext = SSLContext.getInstance("TLS");
            TrustManager trustManager =
                    new LoggingTrustManager();
            sslContext.init(null, new TrustManager[] { trustManager }, new SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            // OkHttp takes the trust manager alongside the factory; this is the same instance the
            // SSLContext was initialised with.
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustManager);
            builder.hostnameVerifier(new LoggingHostnameVerifier());
        } catch (Exception e) {
            e.printStackTrace();
        }
        client = builder.build();
    }

    /**
     * The app's one place that reads the setting "watch.server" (a system property such as
     * "http://127.0.0.1:8099"). When it is set, the scheme, host and port of url are replaced by
     * it and the path and query are kept; when it is not, url is returned unchanged.
     */
    public static String resolveUrl(String url) {
        String server = System.getProperty("watch.server");
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        int hostStart = url.indexOf("://");
        hostStart = hostStart < 0 ? 0 : hostStart + 3;
        int pathStart = url.length();
        for (char c : new char[]{'/', '?', '#'}) {
            int i = url.indexOf(c, hostStart);
            if (i >= 0 && i < pathStart) pathStart = i;
        }
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + url.substring(pathStart);
    }

    private static Request resolve(Request request) {
        // newBuilder() carries over headers, method and body, so only the URL changes.
        return request.newBuilder().url(resolveUrl(request.url().toString())).build();
    }

    /** Requests whose response body is handed back as a string */
    public static void enqueue(Request request, final HttpCallback callback, final long timeoutMillis) {
        request = resolve(request);
        OkHttpClient client2 = clientWithTimeout(timeoutMillis);
        client2.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onError(call, e);
                        }
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                // Any status outside 2xx goes to onError as an IOException carrying the response
                // text, which RequestDispatcher records as Fail.
                if (!response.isSuccessful()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onError(call, new IOException("Unexpected code " + response));
                            }
                        }
                    });
                    return;
                }
                final String body;
                try {
                    // Read fully on the OkHttp thread before posting; string() consumes and closes
                    // the body, so it can't be read later on the main thread.
                    body = response.body().string();
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onError(call, e);
                            }
                        }
                    });
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSuccess(call, body);
                        }
                    }
                });
            }
        });
    }

    /** 向 path 指定之路徑寫入 */
    public static void download(Request request, final String path, final HttpCallback callback, final long timeoutMillis) {
        request = resolve(request);
        OkHttpClient client2 = clientWithTimeout(timeoutMillis);
        client2.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onError(call, e);
                        }
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                if (!response.isSuccessful()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onError(call, new IOException("Unexpected code " + response));
                            }
                        }
                    });
                    return;
                }
                int len;
                // Copies the body to path in 2 KB chunks; FileOutputStream creates or truncates
                // the file, and a missing parent directory makes it throw, which reaches onError
                // through the catch below.
                byte[] bytes = new byte[2048];
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    fos = new FileOutputStream(path);
                    while ((len = is.read(bytes)) != -1) {
                        fos.write(bytes, 0, len);
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                // On success the callback gets the file path where enqueue() would
                                // pass body text.
                                callback.onSuccess(call, path);
                            }
                        }
                    });
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onError(call, e);
                            }
                        }
                    });
                } finally {
                    // Runs on every path, including after the success post; the posted Runnable
                    // only reads path, so closing here doesn't touch anything it uses.
                    try {
                        if (is != null) is.close();
                    } catch (IOException e) {
                        Log.e("OurOkHttp", "is close exception", e);
                    }
                    try {
                        if (fos != null) fos.close();
                    } catch (IOException e) {
                        Log.e("OurOkHttp", "fos close exception", e);
                    }
                }
            }
        });
    }

    /**
     * In this class both methods are invoked on the main thread; data is the body text for
     * enqueue() and the file path for download().
     */
    public interface HttpCallback {
        void onSuccess(Call call, String data);

        void onError(Call call, IOException e);
    }

    /** Timeout 不一樣的話，操作在建構 client2, 只影響 client2，client 保持不變 */
    private static OkHttpClient clientWithTimeout(long timeoutMillis) {
        // Example: if the shared client has 10000 ms for all three, timeoutMillis 10000 returns it
        // unchanged, while 5000 builds a derived client. A value of 0 also builds one, and in
        // OkHttp 0 means no timeout.
        if (client.connectTimeoutMillis() != timeoutMillis
                || client.writeTimeoutMillis() != timeoutMillis
                || client.readTimeoutMillis() != timeoutMillis) {
            return client.newBuilder()
                    .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .build();
        } else {
            return client;
        }
    }

    /** Logs each check and leaves the decision to the platform's default trust manager */
    private static class LoggingTrustManager implements X509TrustManager {
        private final X509TrustManager platformTrustManager;

        LoggingTrustManager() throws GeneralSecurityException {
            // A null KeyStore makes the factory use the platform's default trust store; the first
            // X509TrustManager it returns is kept.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            X509TrustManager found = null;
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    found = (X509TrustManager) manager;
                    break;
                }
            }
            if (found == null) {
                // Thrown out of the constructor, this aborts the TLS block in configureTimeouts(),
                // which then keeps OkHttp's default TLS settings.
                throw new GeneralSecurityException("No X509TrustManager available");
            }
            platformTrustManager = found;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] arg0, String arg1)
                throws CertificateException {
            Log.d("CloudBase", "checkClientTrusted...");
            platformTrustManager.checkClientTrusted(arg0, arg1);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] arg0, String arg1)
                throws CertificateException {

            Log.d("CloudBase", "checkServerTrusted...");
            platformTrustManager.checkServerTrusted(arg0, arg1);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return platformTrustManager.getAcceptedIssuers();
        }
    }

    /** Logs the host name and leaves the decision to the default hostname verifier */
    private static class LoggingHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            Log.d("CloudBase", "MyHostNameVerifier, hostname=" + s);
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
        }
    }
}
