/*
 * Runs real downloads through the download manager against a loopback HTTP server and records
 * every progress, status and removal callback. The start helper registers the observer before
 * creating the task, and await polls the main looper until a condition holds or about ten seconds
 * pass. The tests cover a complete download, a failed one that resumes after a Wi-Fi connectivity
 * broadcast, and a 404 that is removed.
 */
package com.iflytek.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.iflytek.download.api.DownloadObserver;
import com.iflytek.download.impl.DownloadFlags;
import com.iflytek.download.impl.DownloadManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** A download through the download manager, from a loopback server; a failed one resumes on Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private HttpServer server;
    /**
     * Filled with i cast to byte, so the 100000 values wrap every 256.
     */
    private final byte[] content = new byte[100_000];
    private final List<DownloadObserverInfo> progress = new ArrayList<>();
    private final List<DownloadObserverInfo> statuses = new ArrayList<>();
    private final List<DownloadObserverInfo> removed = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Marks external storage as mounted for the manager.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/files/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/files/watch.bin");
            // Only /files/watch.bin exists; anything else gets 404, and -1 as length sends no
            // body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? content.length : -1);
            if (found) {
                exchange.getResponseBody().write(content);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name;
    }

    /** Starts a hidden download of url into dir and waits until it finishes or is removed. */
    private void download(String url, File dir) throws Exception {
        start(url, dir, DownloadFlags.FLAG_IS_HIDDEN);
        // Ends on any removal or on status 4, the last status the completion test expects.
        await(() -> !removed.isEmpty() || status() == 4);
    }

    private int status() {
        // Returns -1 before any status arrives, so no check matches too early.
        return statuses.isEmpty() ? -1 : statuses.get(statuses.size() - 1).getStatus();
    }

    private void start(String url, File dir, int flags) {
        DownloadManager manager = new DownloadManager(RuntimeEnvironment.getApplication());
        // Registered before createTask so the first callbacks are not missed.
        manager.addObserver(url, new DownloadObserver() {
            public void onAdded(DownloadObserverInfo info) {
            }

            public void onRemoved(DownloadObserverInfo info) {
                removed.add(info);
            }

            public void onStatusChanged(DownloadObserverInfo info) {
                // Stores copies, so each entry keeps the values it had when reported.
                statuses.add(new DownloadObserverInfo(info));
            }

            public void onProgress(DownloadObserverInfo info) {
                progress.add(new DownloadObserverInfo(info));
            }
        });
        manager.createTask(1, "watch", "file", url, dir.getPath(), null, flags);
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Runs at most 500 rounds of 20 ms, about ten seconds. Each round idles the main looper so
        // posted callbacks run, and a timeout returns quietly for the asserts to catch.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void downloadsTheFileWithProgressAndCompletion() throws Exception {
        File dir = Files.createTempDirectory("dl").toFile();
        download(url("watch.bin"), dir);

        assertEquals(4, statuses.get(statuses.size() - 1).getStatus());
        assertTrue(!progress.isEmpty());
        // The final progress reports all 100000 bytes.
        assertEquals(content.length, progress.get(progress.size() - 1).getCurrentBytes());
        // The file is named after the last URL segment, inside dir.
        assertArrayEquals(content, Files.readAllBytes(new File(dir, "watch.bin").toPath()));
    }

    @Test
    public void aFailedRangeDownloadResumesWhenWifiComesBack() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        server.createContext("/flaky/", exchange -> {
            // Only the first request fails, with 503 and no body; later ones serve the full
            // content.
            boolean fail = requests.incrementAndGet() == 1;
            exchange.sendResponseHeaders(fail ? 503 : 200, fail ? -1 : content.length);
            if (!fail) {
                exchange.getResponseBody().write(content);
            }
            exchange.close();
        });
        File dir = Files.createTempDirectory("dl").toFile();
        // flag 8: a range download, kept (status 6) when it fails
        start("http://127.0.0.1:" + server.getAddress().getPort() + "/flaky/watch.bin", dir, DownloadFlags.FLAG_IS_HIDDEN | 8);
        await(() -> status() == 6);
        assertEquals(6, status());

        Application app = RuntimeEnvironment.getApplication();
        // Makes connected Wi-Fi the active network, then broadcasts the change so the kept
        // download is retried.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> status() == 4);
        // Exactly two requests: the failed one and the resumed one.
        assertEquals(2, requests.get());
        assertArrayEquals(content, Files.readAllBytes(new File(dir, "watch.bin").toPath()));
    }

    @Test
    public void aFailedDownloadIsRemoved() throws Exception {
        File dir = Files.createTempDirectory("dl").toFile();
        download(url("gone.bin"), dir);

        // The 404 ends in one removal and leaves no file in dir.
        assertEquals(1, removed.size());
        assertEquals(0, dir.list().length);
    }
}
