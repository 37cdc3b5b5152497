// Stand-in for the app's cloud (user, watch, chat, report, study, habit, temperature, product and
// config hosts): a plain HTTP server on loopback that routes on the
// path, keeps accounts, bindings and settings in memory and reads the watch's side from
// stubs/standin/watch-data.json. Point the app at it with -Dwatch.server=<url()>.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

public class StandInServer {

    /** One request as it reached the server: query, form and top-level JSON fields in params. */
    public static final class Call {
        public final String method, path, token, body;
        public final Map<String, String> params;

        Call(String method, String path, String token, String body, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.token = token;
            this.body = body;
            this.params = params;
        }
    }

    static final int OK = 10000, SMS_REFUSED = 10001, LOGGED_OUT = 10002, REFUSED = 10003,
            NOT_FOUND = 10004, LOCKED = 10011;
    static final int MAX_PWD_ERRORS = 5, LOCK_SECONDS = 300, SMS_INTERVAL_SECONDS = 60;

    private final HttpServer http;
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in-server");
        t.setDaemon(true);
        return t;
    });
    private final Store store;
    private PushStandIn push;
    private final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, String> smsCodes = new HashMap<>();      // phone as sent -> code
    private final Map<String, Long> smsTimes = new HashMap<>();        // phone as sent -> second sent
    private String lastSmsCode;
    private final Random random = new Random();
    private volatile BiConsumer<String, JSONObject> pushListener = (user, payload) -> { };

    private StandInServer(HttpServer http, JSONObject data) {
        this.http = http;
        this.store = new Store(this, data);
        http.createContext("/", this::handle);
        http.setExecutor(threads);
    }

    public static StandInServer start(int port) {
        return start(port, Paths.get("stubs", "standin", "watch-data.json"));
    }

    public static StandInServer start(int port, Path dataFile) {
        try {
            JSONObject data = JSON.parseObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
            StandInServer server = new StandInServer(
                    HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), data);
            server.push = PushStandIn.attach(server.http);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server: " + e.getMessage(), e);
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("stand-in server at " + server.url() + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public HttpServer http() {
        return http;
    }

    public void stop() {
        http.stop(0);
        threads.shutdownNow();
        try {
            push.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** The push cloud attached to this server. */
    public PushStandIn push() {
        return push;
    }

    /** Every request received so far, oldest first. */
    public List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** The last request received on this path (as the app sent it, e.g. "/user/login"), or null. */
    public Call lastCall(String path) {
        List<Call> all = calls();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (route(all.get(i).path).equals(route(path))) return all.get(i);
        }
        return null;
    }

    /** The SMS code last "sent" to this phone, as the phone reached /user/getmsmcode. */
    public synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The SMS code last "sent" to any phone. */
    public synchronized String lastSmsCode() {
        return lastSmsCode;
    }

    /** Receives the push payloads the cloud would send (user id, payload as XPushReceiver reads it). */
    public void onPush(BiConsumer<String, JSONObject> listener) {
        pushListener = listener;
    }

    void push(String userId, JSONObject payload) {
        payload.put("userid", userId);
        pushListener.accept(userId, payload);
        String did = store.did(userId);     // the user's device, when its push client is logged in
        if (did != null && push.devices().contains(did)) {
            try {
                push.sendMessage(did, UUID.randomUUID().toString(), payload.toJSONString());
            } catch (IOException | IllegalStateException e) {
                // the device went away meanwhile: the push is lost, as on the real cloud
            }
        }
    }

    /** Runs the task on a server thread after the given time (what a watch does a moment later). */
    void later(long millis, Runnable task) {
        threads.execute(() -> {
            try {
                Thread.sleep(millis);
                task.run();
            } catch (InterruptedException e) {
                // the server stopped
            }
        });
    }

    /** Keeps the bytes and gives back the URL that serves them. */
    String saveFile(byte[] bytes) {
        String id = UUID.randomUUID().toString().replace("-", "");
        files.put(id, bytes);
        return url() + "/rest/v1/file/" + id;
    }

    byte[] file(String id) {
        return files.get(id);
    }

    synchronized String sendSmsCode(String phone) {
        long now = now();
        Long sent = smsTimes.get(phone);
        if (sent != null && now - sent < SMS_INTERVAL_SECONDS) return null;
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(phone, code);
        smsTimes.put(phone, now);
        lastSmsCode = code;
        return code;
    }

    /**
     * A code is good once, when it is one the server sent. The phone is not compared: the app
     * sends it encrypted to getmsmcode and plain afterwards.
     */
    synchronized boolean useSmsCode(String code) {
        if (code == null || code.isEmpty()) return false;
        for (Map.Entry<String, String> e : smsCodes.entrySet()) {
            if (e.getValue().equals(code)) {
                smsCodes.remove(e.getKey());
                return true;
            }
        }
        return false;
    }

    /** Whether the code was sent and is unused: an SMS login leaves it for setting the new password. */
    synchronized boolean hasSmsCode(String code) {
        return code != null && !code.isEmpty() && smsCodes.containsValue(code);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Paths are matched without case, doubled or trailing slashes. */
    static String route(String path) {
        String p = path.replaceAll("/{2,}", "/").toLowerCase();
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            byte[] raw = readAll(ex.getRequestBody());
            String body = new String(raw, StandardCharsets.UTF_8);
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            JSONObject json = null;
            if (type.contains("json") || body.trim().startsWith("{")) {
                try {
                    json = JSON.parseObject(body);
                    for (Map.Entry<String, Object> e : json.entrySet()) {
                        if (!(e.getValue() instanceof JSONObject || e.getValue() instanceof JSONArray)) {
                            params.put(e.getKey(), String.valueOf(e.getValue()));
                        }
                    }
                } catch (RuntimeException e) {
                    json = null;
                }
            } else if (type.contains("x-www-form-urlencoded")) {
                parseForm(body, params);
            }
            String token = ex.getRequestHeaders().getFirst("token");
            calls.add(new Call(ex.getRequestMethod(), path, token, body, params));

            Reply reply = store.answer(route(path), new Request(params, json, token, raw, ex.getRequestMethod()));
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            ex.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.bytes);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** What a handler gets: the merged params, the JSON body if any, the token header, raw bytes. */
    static final class Request {
        final Map<String, String> params;
        final JSONObject json;
        final String token, method;
        final byte[] raw;

        Request(Map<String, String> params, JSONObject json, String token, byte[] raw, String method) {
            this.params = params;
            this.json = json;
            this.token = token;
            this.raw = raw;
            this.method = method;
        }

        String get(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        long getLong(String key, long otherwise) {
            try {
                return Long.parseLong(get(key).trim());
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }
    }

    static final class Reply {
        final int status;
        final String contentType;
        final byte[] bytes;

        Reply(int status, String contentType, byte[] bytes) {
            this.status = status;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        static Reply json(Object body) {
            return new Reply(200, "application/json; charset=utf-8",
                    JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
        }

        static Reply result(int code) {
            JSONObject o = new JSONObject();
            o.put("result", code);
            return json(o);
        }

        static Reply bytes(String contentType, byte[] bytes) {
            return new Reply(200, contentType, bytes);
        }

        static Reply notFound() {
            return new Reply(404, "text/plain", "no such path".getBytes(StandardCharsets.UTF_8));
        }
    }

    static byte[] base64(String text) {
        try {
            return Base64.getMimeDecoder().decode(text == null ? "" : text);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }
}
