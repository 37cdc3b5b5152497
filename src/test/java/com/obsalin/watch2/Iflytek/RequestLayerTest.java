/*
 * Sends GET requests through the app's shared request manager to a local cloud server that setUp
 * starts and tearDown stops for each test. Each finished request's status code is read through
 * ResponseParser. A test enqueues with get, blocks in Cloud.await, then checks the parsed code and
 * the call the server recorded for that path. The second test stores a login token in prefs before
 * Cloud.restart and expects two identical requests to reach the server as one call.
 */
package com.obsalin.watch2.Iflytek;

import static org.junit.Assert.assertEquals;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.response.ResponseParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.HashMap;

import standin.StandInServer;

/** Requests through RequestDispatcher and ResponseParser to the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public class RequestLayerTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Cloud.start();
    }

    @After
    public void tearDown() {
        Cloud.stop(server);
    }

    /**
     * Enqueues at once with product=D1 as its only parameter, so the returned request is already
     * in flight; pass it to Cloud.await before reading its result.
     */
    private LongTimeoutRequest get(String url) {
        LongTimeoutRequest request = new LongTimeoutRequest();
        request.url = url;
        request.params = new HashMap<>();
        request.params.put("product", "D1");
        request.method = OurRequest.ResRequestMethod.Get;
        AppManager.getInstance().getRequestManager().enqueue(request);
        return request;
    }

    private int code(LongTimeoutRequest request) throws InterruptedException {
        // Blocks until the request finishes, then parses the awaited result and keeps only its
        // statusCode.
        return new ResponseParser().applyResult(Cloud.await(request)).statusCode;
    }

    @Test
    public void repliesGiveResultCodes() throws Exception {
        assertEquals(10000, code(get("https://api.watchcloud.example/Watch/GetWatchConfig")));
        assertEquals("/Watch/GetWatchConfig", server.lastCall("/Watch/GetWatchConfig").path);
        assertEquals("D1", server.lastCall("/Watch/GetWatchConfig").params.get("product"));
        // A file the cloud does not hold is answered 404: the request fails.
        assertEquals(12, code(get("http://files.example/rest/v1/file/none")));

        // parseResultCode on raw text: a bare JSON array gives 10000, an object with an empty list
        // gives 15, and text that is not JSON gives 13.
        ResponseParser parser = new ResponseParser();
        assertEquals(10000, parser.parseResultCode("[{\"id\":1}]"));
        assertEquals(15, parser.parseResultCode("{\"list\":[]}"));
        assertEquals(13, parser.parseResultCode("not json"));

        // Port 0 binds a free port, and the system accepts connections on it though nothing reads
        // or answers them. With a 300 ms timeout the request must therefore end with 14, and
        // try-with-resources frees the port afterwards.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("watch.server", "http://127.0.0.1:" + silent.getLocalPort());
            LongTimeoutRequest request = new LongTimeoutRequest();
            request.timeoutMillis = 300;
            request.url = "https://api.example/watch/getwatchlist";
            request.method = OurRequest.ResRequestMethod.Get;
            AppManager.getInstance().getRequestManager().enqueue(request);
            assertEquals(14, code(request));
        }
    }

    @Test
    public void sendsTheTokenAndIdenticalRequestsOnce() throws Exception {
        PrefsHelper.putString("APP_SP_KEY_LOGIN_TOKEN", "t-123");
        Cloud.restart();

        // Both requests are enqueued before either is awaited. The server must see one call
        // carrying the stored token, and the second request must share the first's response and
        // still end in Success.
        LongTimeoutRequest first = get("https://api.watchcloud.example/Watch/GetWatchConfig");
        LongTimeoutRequest second = get("https://api.watchcloud.example/Watch/GetWatchConfig");
        Cloud.await(first);
        Cloud.await(second);

        assertEquals(1, server.calls().size());
        assertEquals("t-123", server.calls().get(0).token);
        assertEquals(first.response, second.response);
        assertEquals(OurRequest.ResRequestState.Success, second.state);
    }
}
