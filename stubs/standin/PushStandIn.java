// Stand-in for the iFlytek push cloud (token, bind, tag, address and host-resolver HTTP calls of
// com.iflytek.pushclient, and its TCP push socket). It hands out device ids, keeps bindings and
// each device's tags in memory, accepts logins on a loopback socket and pushes the messages a test
// or tool sends.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.iflytek.pushclient.core.packet.proto.PushItem;
import com.iflytek.pushclient.core.packet.proto.PushPacket;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class PushStandIn {

    private final ServerSocket tcp;
    private final AtomicInteger counter = new AtomicInteger();
    /** device id by the imei the client sent */
    private final Map<String, String> didByImei = new ConcurrentHashMap<>();
    /** app ids bound to each device id */
    private final Map<String, Set<String>> apps = new ConcurrentHashMap<>();
    /** open push connections by the device id they logged in with */
    private final Map<String, OutputStream> connections = new ConcurrentHashMap<>();
    /** tags of each device id, in the order they were set */
    private final Map<String, Set<String>> tags = new ConcurrentHashMap<>();
    /** seq ids acknowledged by each device */
    private final Map<String, List<Long>> acks = new ConcurrentHashMap<>();

    private PushStandIn() throws IOException {
        tcp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    /** Adds the push client's HTTP paths to http and opens the push socket on a free loopback port. */
    public static PushStandIn attach(HttpServer http) throws IOException {
        PushStandIn push = new PushStandIn();
        http.createContext("/login.do", push.json(push::login));
        http.createContext("/app.do", push.json(push::bind));
        http.createContext("/v1/tags/sdk/tags.do", push.json(push::tag));
        http.createContext("/pushnode.do", push.json(body -> reply("addr", push.tcp.getInetAddress().getHostAddress() + ":" + push.tcp.getLocalPort())));
        http.createContext("/sip", push::resolve);
        Thread accept = new Thread(push::acceptLoop, "PushStandIn-accept");
        accept.setDaemon(true);
        accept.start();
        return push;
    }

    /** Device ids that are logged in on the push socket now. */
    public Set<String> devices() {
        return Collections.unmodifiableSet(connections.keySet());
    }

    /** The device's tags, in the order they were set. */
    public List<String> tags(String deviceId) {
        return new ArrayList<>(tags.getOrDefault(deviceId, Collections.emptySet()));
    }

    /** Seq ids the device has acknowledged, in order. */
    public List<Long> acks(String deviceId) {
        return new ArrayList<>(acks.getOrDefault(deviceId, Collections.emptyList()));
    }

    /** Pushes content as a message for every app bound to the device; the client hands it to the app's PushReceiver. */
    public void sendMessage(String deviceId, String msgId, String content) throws IOException {
        OutputStream out = connections.get(deviceId);
        if (out == null) {
            throw new IllegalStateException("device not connected: " + deviceId);
        }
        PushPacket.Builder packet = PushPacket.newBuilder().setType(PushPacket.Type.PUSH);
        for (String appId : apps.getOrDefault(deviceId, Collections.emptySet())) {
            packet.addItems(PushItem.newBuilder().setAppId(appId).setMsgId(msgId).setSid(deviceId)
                    .setType(PushItem.PushItemType.TRANSFER).setExtraContent(ByteString.copyFromUtf8(content)));
        }
        byte[] body = packet.build().toByteArray();
        synchronized (out) {
            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        }
    }

    public void close() throws IOException {
        tcp.close();
    }

    // ---- HTTP ----

    private interface JsonCall {
        JsonObject answer(String body);
    }

    private HttpHandler json(JsonCall call) {
        return exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            send(exchange, call.answer(body).toString());
        };
    }

    private static void send(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static JsonObject reply(String key, Object value) {
        JsonObject json = new JsonObject();
        json.addProperty(key, String.valueOf(value));
        return json;
    }

    /** Token request: one device id per device (imei) and app id. */
    private JsonObject login(String body) {
        JsonObject req = JsonParser.parseString(body).getAsJsonObject();
        if (!req.has("appid") || !req.has("imei")) {
            return ret(1);
        }
        String did = didByImei.computeIfAbsent(req.get("imei").getAsString(), imei -> "d" + (1000000 + counter.incrementAndGet()));
        JsonObject json = ret(0);
        json.addProperty("did", did);
        json.addProperty("sid", "s" + did.substring(1));
        return json;
    }

    /** Bind or unbind an app to a device id that was handed out. */
    private JsonObject bind(String body) {
        JsonObject req = JsonParser.parseString(body).getAsJsonObject();
        String did = req.has("did") ? req.get("did").getAsString() : null;
        if (did == null || !didByImei.containsValue(did) || !req.has("appid")) {
            return ret(1);
        }
        Set<String> bound = apps.computeIfAbsent(did, d -> ConcurrentHashMap.newKeySet());
        if ("unbind".equals(req.get("cmd").getAsString())) {
            bound.remove(req.get("appid").getAsString());
        } else {
            bound.add(req.get("appid").getAsString());
        }
        return ret(0);
    }

    /** Tag command of a device id that was handed out: cmd 1 sets its tags to those sent, 2 deletes them, 3 appends them. */
    private JsonObject tag(String body) {
        JsonObject req = JsonParser.parseString(body).getAsJsonObject();
        String did = req.has("did") ? req.get("did").getAsString() : null;
        if (did == null || !didByImei.containsValue(did) || !req.has("cmd")) {
            return ret(1);
        }
        List<String> sent = new ArrayList<>();
        for (String t : (req.has("tags") ? req.get("tags").getAsString() : "").split(",")) {
            if (!t.trim().isEmpty()) {
                sent.add(t.trim());
            }
        }
        Set<String> kept = tags.computeIfAbsent(did, d -> Collections.synchronizedSet(new LinkedHashSet<>()));
        switch (req.get("cmd").getAsInt()) {
            case 1:
                kept.clear();
                kept.addAll(sent);
                return ret(0);
            case 2:
                kept.removeAll(sent);
                return ret(0);
            case 3:
                kept.addAll(sent);
                return ret(0);
            default:
                return ret(1);
        }
    }

    private static JsonObject ret(int code) {
        JsonObject json = new JsonObject();
        json.addProperty("ret", code);
        return json;
    }

    /** Host resolver: answers the host named in the X-Par header ("...&host=127.0.0.1:8099&...") with its own address. */
    private void resolve(HttpExchange exchange) throws IOException {
        String host = "";
        String par = exchange.getRequestHeaders().getFirst("X-Par");
        for (String pair : par == null ? new String[0] : par.split("&")) {
            if (pair.startsWith("host=")) {
                host = pair.substring(5).replaceFirst(":\\d+$", "");
            }
        }
        send(exchange, "{\"dns\":[{\"sip\":[{\"ips\":[{\"ip\":\"" + host + "\"}]}]}]}");
    }

    // ---- push socket ----

    private void acceptLoop() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                Thread t = new Thread(() -> serve(socket), "PushStandIn-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Client frames: runs of 'S' are heartbeats, answered with 'A'; anything else is
     * "POST / HTTP/1.1", headers with Content-Length, a blank line and a PushPacket body.
     */
    private void serve(Socket socket) {
        String did = null;
        OutputStream out = null;
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            out = s.getOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                if (b == 'S') {
                    if (in.available() == 0) {
                        synchronized (out) {
                            out.write('A');
                            out.flush();
                        }
                    }
                    continue;
                }
                int length = -1;
                for (String line = readLine(in, b); !line.isEmpty(); line = readLine(in, in.read())) {
                    if (line.startsWith("Content-Length: ")) {
                        length = Integer.parseInt(line.substring(16).trim());
                    }
                }
                PushPacket packet = PushPacket.parseFrom(in.readNBytes(length));
                if (packet.getType() == PushPacket.Type.LOGIN) {
                    did = packet.getClientNo();
                    connections.put(did, out);
                } else if (packet.getType() == PushPacket.Type.PUSHACK && did != null) {
                    acks.computeIfAbsent(did, d -> new CopyOnWriteArrayList<>()).add(packet.getAck().getSeqId());
                }
            }
        } catch (IOException | RuntimeException e) {
            // connection dropped or a frame that does not parse: the connection ends
        } finally {
            if (did != null) {
                connections.remove(did, out);
            }
        }
    }

    private static String readLine(InputStream in, int first) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = first; b != '\r'; b = in.read()) {
            if (b == -1) {
                throw new IOException("connection closed in a frame header");
            }
            line.write(b);
        }
        in.read(); // '\n'
        return line.toString(StandardCharsets.US_ASCII);
    }
}
