// Stand-in for the app's cloud, part two: the in-memory state of StandInServer and the answer to
// each path. The watch's side (status, location, chat log, reports, temperature, study data,
// album) comes from the data file; everything else is built from what the app sent.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.juphoon.cloud.JCMessageChannel;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import static standin.StandInServer.LOCKED;
import static standin.StandInServer.LOGGED_OUT;
import static standin.StandInServer.NOT_FOUND;
import static standin.StandInServer.OK;
import static standin.StandInServer.REFUSED;
import static standin.StandInServer.SMS_REFUSED;
import static standin.StandInServer.now;

class Store {
    /**
     * Fields of the data file that hold Unix seconds; a value <= 0 there means "that many seconds
     * before start", kept within the day of the start (shortly after midnight, in the same order,
     * when the start is early in the day).
     */
    private static final Set<String> TIME_KEYS = new HashSet<>(Arrays.asList(
            "time", "gpstime", "calctime", "create_time", "timestamp", "studytime"));
    private static final int FREE = 31800, BOUND_BY_YOU = 31801, HAS_ADMIN = 31802, NO_SUCH_CODE = 31803,
            SENT_TO_ADMIN = 31200, CONTACTS_MAX = 32203, CONTACTS_PHONE_EXISTS = 32205;
    private static final int STUDY_MORE = 0, STUDY_LAST_PAGE = 2;
    /** How long a watch rings for a call request before it answers, and takes for a remote shot */
    private static final long RING_MILLIS = 2000, SHOT_MILLIS = 1000;
    /** A preset head image: kind (parent or watch) and picture name. */
    private static final Pattern PRESET_HEAD = Pattern.compile("/headimage/(parent|watch)/((boy|girl)[1-8])\\.png");

    private final StandInServer server;
    private final JSONObject data;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();      // token -> user id
    private final Map<String, JSONObject> watches = new LinkedHashMap<>();
    private final List<JSONObject> bindRequests = new ArrayList<>();
    private final Map<String, JSONObject> groups = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> messages = new LinkedHashMap<>();
    private final Set<String> turingBinds = new HashSet<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    private long lastId = 1000000;

    Store(StandInServer server, JSONObject data) {
        this.server = server;
        this.data = data;
        shiftTimes(data, now());
        for (Object o : array(data, "users")) {
            JSONObject u = (JSONObject) o;
            users.put(u.getString("userid"), u);
        }
        for (Object o : array(data, "watches")) {
            JSONObject w = (JSONObject) o;
            watches.put(w.getString("watchid"), w);
            for (String key : new String[]{"binds", "contacts", "fences", "tasks", "locations", "notifications",
                    "album", "chats", "temperatures", "wifis", "groupmsgs", "pushed"}) {
                if (w.getJSONArray(key) == null) w.put(key, new JSONArray());
            }
            for (Object n : w.getJSONArray("notifications")) {
                ((JSONObject) n).put("watchid", w.getString("watchid"));
            }
            for (Object p : w.getJSONArray("album")) {
                JSONObject photo = (JSONObject) p;
                photo.put("url", server.saveFile(StandInServer.base64(data.getJSONObject("files").getString((String) photo.remove("file")))));
            }
            if (!w.getJSONArray("binds").isEmpty()) {
                familyGroup(w);
            }
        }
    }

    synchronized Reply answer(String path, Request q) {
        Reply open = answerOpen(path, q);
        if (open != null) return open;
        JSONObject u = q.token == null ? null : users.get(tokens.get(q.token));
        if (u == null) return Reply.result(LOGGED_OUT);
        Reply user = answerUser(path, q, u);
        if (user != null) return user;
        if (!q.get("watchid").isEmpty() && !path.startsWith("/wechat/")) {
            JSONObject w = watches.get(q.get("watchid"));
            if (w == null || bindOf(w, u) == null) return Reply.result(REFUSED);
            return answerWatch(path, q, u, w);
        }
        return answerNoWatch(path, q, u);
    }

    // ---------------------------------------------------------------- paths open without a token

    private Reply answerOpen(String path, Request q) {
        switch (path) {
            case "/user/login": {
                JSONObject u = userByPhone(q.get("phone"));
                if (u == null) return Reply.result(NOT_FOUND);
                long wait = u.getLongValue("lockeduntil") - now();
                if (wait > 0) return Reply.json(ok(LOCKED).fluentPut("pwd_error_retry_seconds", wait));
                if (!u.getString("pwd").equals(q.get("pwd"))) {
                    int errors = u.getIntValue("pwderrors") + 1;
                    u.put("pwderrors", errors % StandInServer.MAX_PWD_ERRORS);
                    if (errors < StandInServer.MAX_PWD_ERRORS) return Reply.result(REFUSED);
                    u.put("lockeduntil", now() + StandInServer.LOCK_SECONDS);
                    return Reply.json(ok(LOCKED).fluentPut("pwd_error_retry_seconds", StandInServer.LOCK_SECONDS));
                }
                u.put("pwderrors", 0);
                return signIn(u, q);
            }
            case "/user/smslogin": {
                JSONObject u = userByPhone(q.get("phone"));
                if (u == null) return Reply.result(NOT_FOUND);
                return server.hasSmsCode(q.get("smscode")) ? signIn(u, q) : Reply.result(REFUSED);
            }
            // The register screen uploads its avatar before there is an account.
            case "/user/uploadimg": {
                byte[] bytes = StandInServer.base64(q.get("imgdata"));
                if (bytes.length == 0) return Reply.result(REFUSED);
                return Reply.json(ok(OK).fluentPut("url", server.saveFile(bytes)));
            }
            case "/user/getmsmcode":
                return Reply.result(server.sendSmsCode(q.get("phone")) == null ? SMS_REFUSED : OK);
            case "/user/regist": {
                if (q.get("phone").isEmpty() || userByPhone(q.get("phone")) != null) return Reply.result(REFUSED);
                if (!server.useSmsCode(q.get("smscode"))) return Reply.result(REFUSED);
                JSONObject u = new JSONObject();
                u.put("userid", "u" + nextId());
                u.put("phone", q.get("phone"));
                u.put("pwd", q.get("pwd"));
                u.put("username", q.get("username"));
                u.put("headimageurl", q.get("headimageurl"));
                users.put(u.getString("userid"), u);
                return Reply.result(OK);
            }
            case "/user/resetpwd": {
                JSONObject u = userByPhone(q.get("phone"));
                if (u == null) return Reply.result(NOT_FOUND);
                if (!server.useSmsCode(q.get("smscode"))) return Reply.result(REFUSED);
                u.put("pwd", q.get("pwd"));
                u.put("lockeduntil", 0);
                return Reply.result(OK);
            }
            case "/api/watchlist":
                return Reply.json(new JSONObject().fluentPut("result", array(data, "products")));
            case "/watch/getwatchconfig": {
                JSONObject configs = data.getJSONObject("watchconfig");
                JSONObject c = configs.getJSONObject(q.get("product"));
                return Reply.json(ok(OK).fluentPut("content", JSON.toJSONString(c != null ? c : configs.getJSONObject("default"))));
            }
            case "/watch/getwatchconfigcustomize": {
                JSONObject w = watches.get(q.get("watchid"));
                JSONObject c = w == null ? null : w.getJSONObject("configcustomize");
                return Reply.json(ok(OK).fluentPut("content", JSON.toJSONString(c != null ? c : new JSONObject())));
            }
            case "/speech/getbook":
                return Reply.json(ok(OK).fluentPut("books", array(data, "books")));
            case "/watch/gettemperature": {
                JSONObject w = watches.get(q.get("guid"));
                if (w == null) return Reply.json(new JSONObject().fluentPut("code", 1));
                long from = q.getLong("s_timestamp", 0), to = q.getLong("e_timestamp", Long.MAX_VALUE);
                JSONArray out = new JSONArray();
                for (Object o : w.getJSONArray("temperatures")) {
                    long t = ((JSONObject) o).getLongValue("timestamp");
                    if (t >= from && t <= to) out.add(o);
                }
                out.sort((a, b) -> Long.compare(((JSONObject) b).getLongValue("timestamp"), ((JSONObject) a).getLongValue("timestamp"))); // newest first
                return Reply.json(new JSONObject().fluentPut("code", 0).fluentPut("data", out));
            }
            case "/watch/wanrtemperature": {
                JSONObject w = watches.get(q.get("guid"));
                if (w == null) return Reply.json(new JSONObject().fluentPut("code", 1));
                if ("POST".equals(q.method)) {
                    w.put("warntemperature", Double.parseDouble(q.get("temperature")));
                    return Reply.json(new JSONObject().fluentPut("code", 0));
                }
                double warn = w.containsKey("warntemperature") ? w.getDoubleValue("warntemperature") : 37.3;
                return Reply.json(new JSONObject().fluentPut("code", 0)
                        .fluentPut("data", new JSONObject().fluentPut("temperature", warn)));
            }
            case "/applys/suggestions":
                feedback.add(new JSONObject(new LinkedHashMap<>(q.params)));
                return Reply.json(new JSONObject().fluentPut("code", q.get("content").isEmpty() ? "1" : "0"));
            case "/user/getguid_by_shortcode.gz": {
                String guid = "";
                for (JSONObject w : watches.values()) {
                    if (q.get("shortcode").equals(w.getString("shortcode"))) guid = w.getString("bindcode");
                }
                return Reply.json(new JSONObject().fluentPut("guid", guid));
            }
            case "/v2/sinvoice.gz":
                return Reply.bytes("application/octet-stream", soundWaves(q.get("wifiname") + "\n" + q.get("wifipassword")));
            case "/api/setwifi": {
                // The phone is on the watch's own hotspot: the data file names that watch.
                JSONObject w = watches.get(data.getString("hotspot"));
                if (w == null) return Reply.json(new JSONObject().fluentPut("result", "10003"));
                w.getJSONObject("config").put("setwifi", new JSONObject().fluentPut("enable", q.getLong("enable", 1))
                        .fluentPut("ssid", q.get("ssid")).fluentPut("pwd", q.get("password")).fluentPut("mac", ""));
                return Reply.json(new JSONObject().fluentPut("result", "10000"));
            }
            case "/app-author/bind_status":
                return Reply.json(new JSONObject().fluentPut("code", 0)
                        .fluentPut("payload", turingBinds.contains(q.get("uid") + "|" + q.get("deviceId")) ? 1 : 0));
            case "/app-author/bind":
                turingBinds.add(q.get("uid") + "|" + q.get("deviceId"));
                return Reply.json(new JSONObject().fluentPut("code", 0));
            case "/app-author/unbind":
                turingBinds.remove(q.get("uid") + "|" + q.get("deviceId"));
                return Reply.json(new JSONObject().fluentPut("code", 0));
            case "/maps/api/geocode/json": {
                // Reverse geocoding here always returns one result whose formatted_address is just
                // the latlng text that was sent, with status OK, unlike the Google Geocoding API,
                // which returns the addresses it finds at that point along with their components
                // and geometry.
                JSONObject address = new JSONObject().fluentPut("formatted_address", q.get("latlng"));
                return Reply.json(new JSONObject().fluentPut("status", "OK")
                        .fluentPut("results", new JSONArray().fluentAdd(address)));
            }
            case "/watchproject/help.html": {
                // A product's help page (its helpUrl names the product): what that product can do.
                JSONObject p = find(array(data, "products"), "productType", q.get("product"));
                if (p == null) return Reply.notFound();
                StringBuilder page = new StringBuilder("<html><body><h1>").append(p.getString("typeDesc")).append(" (")
                        .append(p.getString("showProductType")).append(")</h1><ul>");
                for (Map.Entry<String, Object> e : p.entrySet()) {
                    if (Boolean.TRUE.equals(e.getValue())) page.append("<li>").append(e.getKey()).append("</li>");
                }
                return Reply.bytes("text/html; charset=utf-8", page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
            }
            case "/rest/v1/file":
                if (q.raw.length == 0) return Reply.result(REFUSED);
                String url = server.saveFile(filePart(q.raw));
                return Reply.json(ok(OK).fluentPut("fid", url.substring(url.lastIndexOf('/') + 1)).fluentPut("url", url));
            default:
                if (path.startsWith("/rest/v1/file/")) {
                    byte[] bytes = server.file(path.substring("/rest/v1/file/".length()));
                    return bytes == null ? Reply.notFound() : Reply.bytes("application/octet-stream", bytes);
                }
                Matcher preset = PRESET_HEAD.matcher(path);
                if (preset.matches()) {
                    // A preset head image is the picture the app's pick grid shows at that place.
                    String name = preset.group(2) + ("watch".equals(preset.group(1)) ? "_head" : "");
                    try {
                        return Reply.bytes("image/png", Files.readAllBytes(Paths.get("src", "main", "res", "drawable-xhdpi", name + ".png")));
                    } catch (IOException e) {
                        return Reply.notFound();
                    }
                }
                if (path.endsWith(".html")) {
                    return Reply.bytes("text/html; charset=utf-8",
                            ("<html><body><h1>" + path + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
                }
                return null;
        }
    }

    private Reply signIn(JSONObject u, Request q) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.getString("userid"));
        u.put("did", q.get("did"));
        u.put("lan", q.get("lan"));
        return Reply.json(ok(OK).fluentPut("userinfo", userInfo(u, token)).fluentPut("watchs", watchList(u)));
    }

    // ---------------------------------------------------------------- the signed-in user's account

    private Reply answerUser(String path, Request q, JSONObject u) {
        String uid = u.getString("userid");
        switch (path) {
            case "/user/logout":
                tokens.remove(q.token);
                return Reply.result(OK);
            case "/user/modifypwd":
                if (!u.getString("pwd").equals(q.get("oldpwd"))) return Reply.result(REFUSED);
                u.put("pwd", q.get("newpwd"));
                return Reply.result(OK);
            case "/user/updatephone": {
                JSONObject other = userByPhone(q.get("phone_new"));
                if (!samePhone(u.getString("phone"), q.get("phone_old")) || !u.getString("pwd").equals(q.get("oldpwd"))
                        || q.get("phone_new").isEmpty() || (other != null && other != u)) {
                    return Reply.result(REFUSED);
                }
                if (!server.useSmsCode(q.get("smscode"))) return Reply.result(REFUSED);
                u.put("phone", q.get("phone_new"));
                return Reply.result(OK);
            }
            case "/user/editinfo":
                u.put("username", q.get("username"));
                u.put("headimageurl", q.get("headimageurl"));
                return Reply.result(OK);
            case "/user/updatedid":
                u.put("did", q.get("did"));
                return Reply.result(OK);
            case "/user/share_location_to_server":
                u.put("location", q.json);
                return Reply.result(OK);
            case "/user/deleteaccount":
                for (JSONObject w : watches.values()) {
                    if (bindOf(w, u) != null) removeBind(w, uid);
                }
                tokens.values().removeIf(uid::equals);
                users.remove(uid);
                return Reply.result(OK);
            case "/wechat/getimtoken":
                if (!u.containsKey("imtoken")) u.put("imtoken", UUID.randomUUID().toString().replace("-", ""));
                return Reply.json(ok(OK).fluentPut("imtoken", u.getString("imtoken")));
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- without a watch id

    private Reply answerNoWatch(String path, Request q, JSONObject u) {
        String uid = u.getString("userid");
        switch (path) {
            case "/watch/getwatchlist":
                return Reply.json(ok(OK).fluentPut("list", watchList(u)));
            case "/watch/checkwatch": {
                JSONObject w = watchByCode(q.get("bindcode"));
                if (w == null) return Reply.result(NO_SUCH_CODE);
                if (bindOf(w, u) != null) return Reply.result(BOUND_BY_YOU);
                JSONObject admin = adminOf(w);
                if (admin == null) {
                    return Reply.json(ok(FREE).fluentPut("product_type", w.getString("product_type"))
                            .fluentPut("watchphone", w.getString("watchphone")));
                }
                return Reply.json(ok(HAS_ADMIN).fluentPut("product_type", w.getString("product_type"))
                        .fluentPut("adminphone", admin.getString("phone")));
            }
            case "/watch/watchbind": {
                JSONObject w = watchByCode(q.get("bindcode"));
                if (w == null) return Reply.result(NO_SUCH_CODE);
                if (bindOf(w, u) != null) return Reply.result(BOUND_BY_YOU);
                JSONObject admin = adminOf(w);
                if (admin == null) {
                    if (!q.get("nickname").isEmpty()) w.put("watchname", q.get("nickname"));
                    if (!q.get("watchphone").isEmpty()) w.put("watchphone", q.get("watchphone"));
                    addBind(w, uid, 1, q.get("relation"));
                    return Reply.json(ok(OK).fluentPut("watchinfo", watchInfo(w, u)));
                }
                JSONObject r = new JSONObject();
                r.put("requestid", String.valueOf(nextId()));
                r.put("watchid", w.getString("watchid"));
                r.put("watchname", w.getString("watchname"));
                r.put("time", now());
                r.put("phone", u.getString("phone"));
                r.put("username", u.getString("username"));
                r.put("bindstate", 0);
                r.put("relation", q.get("relation"));
                r.put("requester", uid);
                bindRequests.add(r);
                server.push(admin.getString("userid"), bindPush(1, w));
                return Reply.json(ok(SENT_TO_ADMIN).fluentPut("adminphone", admin.getString("phone")));
            }
            case "/user/getnotification":
                return Reply.json(ok(OK).fluentPut("list", notifications(u, Integer.MAX_VALUE)));
            case "/watch/bindrequest":
                return Reply.json(ok(OK).fluentPut("list", bindRequestsFor(u)));
            case "/watch/bindresponse": {
                JSONObject r = find(bindRequestsFor(u), "requestid", q.get("requestid"));
                if (r == null || r.getIntValue("bindstate") != 0) return Reply.result(REFUSED);
                int answer = (int) q.getLong("operatetype", 0);
                if (answer != 1 && answer != 2) return Reply.result(REFUSED);
                r.put("bindstate", answer);
                JSONObject w = watches.get(r.getString("watchid"));
                JSONObject requester = users.get(r.getString("requester"));
                if (answer == 1 && requester != null && bindOf(w, requester) == null) {
                    addBind(w, requester.getString("userid"), 0, r.getString("relation"));
                    server.push(requester.getString("userid"), bindPush(2, w));
                }
                return Reply.result(OK);
            }
            case "/watch/delbindrecord": {
                List<String> ids = Arrays.asList(q.get("requestids").split(","));
                bindRequests.removeIf(r -> ids.contains(r.getString("requestid")) && bindRequestsFor(u).contains(r));
                return Reply.result(OK);
            }
            case "/user/getallmsgs":
                return Reply.json(allMessages(q.json == null ? new JSONObject() : q.json, u));
            case "/wechat/getgroups": {
                JSONArray out = new JSONArray();
                for (JSONObject g : groupsOf(u, Boolean.parseBoolean(q.get("support_private_chat")))) {
                    out.add(groupJson(g));
                }
                return Reply.json(ok(OK).fluentPut("groups", out));
            }
            case "/wechat/groupoperat":
                return groupOperation(q, u);
            case "/wechat/exitgroup": {
                JSONObject g = groups.get(q.get("groupid"));
                if (g == null || g.getIntValue("type") != 0 || !memberIds(g).contains(uid)) return Reply.result(REFUSED);
                g.getJSONArray("memberids").remove(uid);
                return Reply.result(OK);
            }
            case "/wechat/getchatmsg": {
                JSONObject g = groups.get(q.get("groupid"));
                if (g == null || !memberIds(g).contains(uid)) return Reply.result(REFUSED);
                int count = (int) q.getLong("count", 20);
                List<JSONObject> after = page(messagesOf(g), "msgid", q.getLong("msgid", -1), Integer.MAX_VALUE);
                List<JSONObject> out = after.subList(0, Math.min(count, after.size()));
                return Reply.json(ok(OK).fluentPut("ungetcount", after.size() - out.size())
                        .fluentPut("chatmsglist", new JSONArray(new ArrayList<>(out))));
            }
            case "/wechat/sendmsg": {
                JSONObject g = groups.get(q.get("groupid"));
                if (g == null || !memberIds(g).contains(uid)) return Reply.result(REFUSED);
                JSONObject m = addMessage(g, uid, u.getString("username"), u.getString("headimageurl"),
                        (int) q.getLong("type", 2), q.get("content"), (int) q.getLong("duration", 0));
                for (String member : memberIds(g)) {
                    if (!member.equals(uid) && users.containsKey(member)) {
                        server.push(member, new JSONObject().fluentPut("cmd", "msg").fluentPut("groupid", g.getString("groupid"))
                                .fluentPut("alertTitle", g.getString("groupname")).fluentPut("alert", u.getString("username")));
                    }
                }
                JSONObject w = watches.get(g.getString("watchid"));
                JSONObject call = m.getIntValue("type") == 11 ? JSON.parseObject(m.getString("content")) : null;
                if (call != null && call.getIntValue("type") == 1005 && w != null && w.getJSONObject("status").getIntValue("isonline") != 0) {
                    server.later(RING_MILLIS, () -> answerCall(g, w, uid, call.getString("token"), m.getLongValue("msgid")));
                }
                return Reply.json(ok(OK).fluentPut("msgid", m.getLongValue("msgid")));
            }
            case "/watch/pullgpsdata":
                for (JSONObject w : watches.values()) {
                    if (bindOf(w, u) != null && w.getJSONObject("status").getIntValue("isonline") != 0) {
                        w.getJSONObject("status").put("gpstime", now());
                    }
                }
                return Reply.result(OK);
            case "/watch/saveallcontacts":
            case "/watch/setconfig":
                return Reply.result(REFUSED);   // their watch id is missing from the JSON body
            default:
                // a watch path sent while no watch is chosen
                return q.params.containsKey("watchid") ? Reply.result(REFUSED) : Reply.notFound();
        }
    }

    // ---------------------------------------------------------------- about one watch the user has bound

    private Reply answerWatch(String path, Request q, JSONObject u, JSONObject w) {
        String uid = u.getString("userid");
        JSONObject status = w.getJSONObject("status");
        JSONObject config = w.getJSONObject("config");
        switch (path) {
            case "/watch/unbind":
                return unbind(q, u, w);
            case "/watch/editinfo":
                for (String key : new String[]{"watchname", "sex", "headimageurl", "height", "weight", "watchphone", "birth"}) {
                    if (q.params.containsKey(key)) w.put(key, q.get(key));
                }
                if (q.params.containsKey("relation")) bindOf(w, u).put("relation", q.get("relation"));
                return Reply.result(OK);
            case "/watch/getwatchbind": {
                JSONArray out = new JSONArray();
                for (Object o : w.getJSONArray("binds")) {
                    JSONObject b = (JSONObject) o;
                    JSONObject user = users.get(b.getString("userid"));
                    out.add(new JSONObject().fluentPut("id", b.getString("userid")).fluentPut("type", 0)
                            .fluentPut("phone", user.getString("phone")).fluentPut("name", user.getString("username"))
                            .fluentPut("headimageurl", user.getString("headimageurl"))
                            .fluentPut("relation", b.getString("relation")).fluentPut("product_type", ""));
                }
                return Reply.json(ok(OK).fluentPut("list", out));
            }
            case "/watch/updatewatchphone":
                if (w.containsKey("simphone")) w.put("watchphone", w.getString("simphone"));
                return Reply.result(OK);
            case "/watch/getcurrentstate": {
                JSONObject now = new JSONObject(new LinkedHashMap<>(status)).fluentPut("time", now());
                return Reply.json(ok(status.getIntValue("isonline") != 0 ? OK : 10008).fluentPut("watch", now));
            }
            case "/watch/getsets": {
                JSONObject out = new JSONObject(new LinkedHashMap<>(config));
                out.put("result", OK);
                return Reply.json(out);
            }
            case "/watch/setswitch": {
                int type = (int) q.getLong("type", -1);
                String[] switches = config.getString("switches").split(",");
                if (type < 0) return Reply.result(REFUSED);
                if (type < switches.length) {
                    switches[type] = q.get("value");
                    config.put("switches", String.join(",", switches));
                } else {
                    config.put("switch" + type, q.get("value"));
                }
                if (type == 10) config.put("mobile_data_traffic_limit", q.getLong("data", 0));
                return Reply.result(OK);
            }
            case "/watch/setvolume":
                config.put("volume", q.getLong("value", 0));
                return Reply.result(OK);
            case "/watch/setalertmode":
                config.put("alertmode", q.getLong("value", 0));
                return Reply.result(OK);
            case "/watch/timingswitch":
                config.put("timingswitch", q.get("onenable") + "," + q.get("ontime") + "," + q.get("offenable") + "," + q.get("offtime"));
                return Reply.result(OK);
            case "/watch/setwifi":
                config.put("setwifi", new JSONObject().fluentPut("enable", q.getLong("enable", 0))
                        .fluentPut("ssid", q.get("ssid")).fluentPut("pwd", q.get("pwd")).fluentPut("mac", q.get("mac")));
                return Reply.result(OK);
            case "/watch/getwifis":
                return Reply.json(ok(OK).fluentPut("list", w.getJSONArray("wifis")));
            case "/watch/setconfig":
                config.put(q.get("key"), q.json.get("data"));
                return Reply.result(OK);
            case "/watch/remoteshutdown":
                status.put("isonline", 0);
                return Reply.result(OK);
            case "/watch/gettask": {
                JSONArray out = new JSONArray();
                for (Object o : w.getJSONArray("tasks")) {
                    if (q.get("type").equals(((JSONObject) o).getString("type"))) out.add(o);
                }
                return Reply.json(ok(OK).fluentPut("tasks", out));
            }
            case "/watch/savetask": {
                JSONObject t = find(w.getJSONArray("tasks"), "id", q.get("taskid"));
                if (t == null) {
                    t = new JSONObject().fluentPut("id", String.valueOf(nextId())).fluentPut("creator", uid);
                    w.getJSONArray("tasks").add(t);
                }
                t.put("type", (int) q.getLong("type", 0));
                t.put("repeat", (int) q.getLong("repeat", 0));
                t.put("taskdatetime", q.get("taskdatetime"));
                t.put("week", q.get("week"));
                t.put("content", q.get("content"));
                t.put("status", (int) q.getLong("status", 0));
                return Reply.json(ok(OK).fluentPut("taskid", t.getString("id")));
            }
            case "/watch/deltask":
                return Reply.result(w.getJSONArray("tasks").removeIf(t -> q.get("taskid").equals(((JSONObject) t).getString("id"))) ? OK : NOT_FOUND);
            case "/watch/getlocation": {
                long from = q.getLong("beginTime", 0), to = q.getLong("endTime", Long.MAX_VALUE);
                JSONArray out = new JSONArray();
                for (Object o : w.getJSONArray("locations")) {
                    long t = ((JSONObject) o).getLongValue("calctime");
                    if (t >= from && t <= to) out.add(o);
                }
                return Reply.json(ok(OK).fluentPut("list", out));
            }
            case "/watch/getfences":
                return Reply.json(ok(OK).fluentPut("list", w.getJSONArray("fences")));
            case "/watch/savefence": {
                JSONObject f = find(w.getJSONArray("fences"), "fenceid", q.get("fenceid"));
                if (f == null) {
                    f = new JSONObject().fluentPut("fenceid", String.valueOf(nextId())).fluentPut("watchid", w.getString("watchid"))
                            .fluentPut("repeat", 0);
                    w.getJSONArray("fences").add(f);
                }
                for (String key : new String[]{"lat", "lon", "triggertime", "week", "name"}) f.put(key, q.get(key));
                for (String key : new String[]{"range", "type", "enable"}) f.put(key, q.getLong(key, 0));
                return Reply.json(ok(OK).fluentPut("list", w.getJSONArray("fences")));
            }
            case "/watch/delfence":
                return Reply.result(w.getJSONArray("fences").removeIf(f -> q.get("fenceid").equals(((JSONObject) f).getString("fenceid"))) ? OK : NOT_FOUND);
            case "/watch/getcontacts":
                return Reply.json(ok(OK).fluentPut("list", w.getJSONArray("contacts")));
            case "/watch/saveallcontacts":
                return saveContacts(q, w);
            case "/watch/admininfo": {
                JSONObject admin = adminOf(w);
                if (admin == null) return Reply.result(NOT_FOUND);
                return Reply.json(ok(OK).fluentPut("user_name", admin.getString("username")).fluentPut("phone", admin.getString("phone")));
            }
            case "/watch/setcalltomonitor":
                if (q.get("phone").isEmpty()) return Reply.result(REFUSED);
                w.put("monitorphone", q.get("phone"));
                return Reply.result(OK);
            case "/watch/pushcommontext": {
                JSONObject text = JSON.parseObject(q.get("text"));
                if (text == null) return Reply.result(REFUSED);
                w.getJSONArray("pushed").add(text);
                if ("notity_temp_measure".equals(text.getString("cmd"))) {
                    w.getJSONArray("temperatures").add(new JSONObject().fluentPut("timestamp", now())
                            .fluentPut("temperature", w.getDoubleValue("bodytemperature")));
                }
                return Reply.result(OK);
            }
            case "/watch/getreport":
                return Reply.json(ok(OK).fluentPut("speech", w.getJSONObject("report").getJSONObject("speech"))
                        .fluentPut("sport", w.getJSONObject("report").getJSONObject("sport")));
            case "/watch/get_chat_list":
                return Reply.json(ok(OK).fluentPut("chat_list",
                        new JSONArray(new ArrayList<>(page(list(w.getJSONArray("chats")), "chat_id", q.getLong("chat_id", -2), (int) q.getLong("count", -20))))));
            case "/speech/getstudybybook": {
                // One entry a day, its day as the app prints it, for the days the range names (from the
                // start of beginTime's day to endTime); 2 once nothing is left on or before those days.
                java.time.ZoneId zone = java.time.ZoneId.systemDefault();
                long from = java.time.Instant.ofEpochSecond(q.getLong("beginTime", 0)).atZone(zone).toLocalDate().atStartOfDay(zone).toEpochSecond();
                long to = q.getLong("endTime", Long.MAX_VALUE);
                JSONArray out = new JSONArray();
                boolean older = false;
                for (Object o : array(w.getJSONObject("study"), "progress")) {
                    JSONObject p = (JSONObject) o;
                    long t = p.getLongValue("studytime");
                    if (!q.get("book").equals(p.getString("book"))) continue;
                    if (t >= from && t <= to) {
                        out.add(new JSONObject(new LinkedHashMap<>(p)).fluentPut("studytime", new SimpleDateFormat("yyyy/MM/dd").format(new Date(t * 1000))));
                    }
                    older |= t < from;
                }
                return Reply.json(ok(out.isEmpty() && !older ? STUDY_LAST_PAGE : STUDY_MORE).fluentPut("list", out));
            }
            case "/speech/getgraspingstate":
                return Reply.json(ok(OK).fluentPut("list", array(w.getJSONObject("study"), "grasping")));
            case "/watch/goodhabittarget":
                return habitTarget(w);
            case "/watch/goodhabitaddtarget":
                if (q.get("name").isEmpty() || q.getLong("points", 0) <= 0) return Reply.result(REFUSED);
                w.put("habittarget", new JSONObject().fluentPut("name", q.get("name")).fluentPut("points", q.getLong("points", 0))
                        .fluentPut("icon", q.get("icon")).fluentPut("create_time", now())
                        .fluentPut("points_got_today", 0).fluentPut("points_got", 0).fluentPut("state", 0));
                w.put("habitrecords", new JSONArray());
                return Reply.result(OK);
            case "/watch/goodhabitaddpoints": {
                JSONObject target = w.getJSONObject("habittarget");
                JSONObject task = find(w.getJSONArray("tasks"), "id", q.get("taskid"));
                if (target == null || task == null || target.getIntValue("state") != 0) return Reply.result(REFUSED);
                long points = q.getLong("points", 1);
                target.put("points_got", target.getLongValue("points_got") + points);
                target.put("points_got_today", target.getLongValue("points_got_today") + points);
                if (target.getLongValue("points_got") >= target.getLongValue("points")) target.put("state", 1);
                w.getJSONArray("habitrecords").add(new JSONObject().fluentPut("id", nextId()).fluentPut("taskid", task.getString("id")).fluentPut("type", 1)
                        .fluentPut("goodhabit_name", task.getString("content")).fluentPut("content", task.getString("content")).fluentPut("points", points).fluentPut("time", now()));
                return habitTarget(w);
            }
            case "/watch/goodhabitrecord":
                return Reply.json(ok(OK).fluentPut("list", new JSONArray(new ArrayList<>(
                        page(list(array(w, "habitrecords")), "id", q.getLong("start_id", -2), (int) q.getLong("count", -20))))));
            case "/watch/getpiclist": {
                List<JSONObject> photos = new ArrayList<>();
                for (JSONObject p : list(w.getJSONArray("album"))) {
                    if (q.get("type").equals(p.getString("type"))) photos.add(p);
                }
                return Reply.json(ok(OK).fluentPut("photo_list",
                        new JSONArray(new ArrayList<>(page(photos, "id", q.getLong("fromid", -2), (int) q.getLong("count", -20))))));
            }
            case "/watch/photograph": {
                if (status.getIntValue("isonline") == 0) return Reply.result(REFUSED);
                long id = nextId();
                byte[] shot = StandInServer.base64(data.getJSONObject("files").getString(w.getString("camera")));
                w.getJSONArray("album").add(new JSONObject().fluentPut("id", id).fluentPut("type", 1).fluentPut("time", now())
                        .fluentPut("watchid", w.getString("watchid")).fluentPut("url", server.saveFile(shot)));
                server.later(SHOT_MILLIS, () -> server.push(uid, new JSONObject().fluentPut("cmd", "photograph")
                        .fluentPut("watchid", w.getString("watchid")).fluentPut("prid", String.valueOf(id)).fluentPut("result", OK)));
                return Reply.json(ok(OK).fluentPut("prid", String.valueOf(id)));
            }
            case "/watch/delpics": {
                List<String> ids = Arrays.asList(q.get("ids").split(","));
                w.getJSONArray("album").removeIf(p -> ids.contains(((JSONObject) p).getString("id")));
                return Reply.result(OK);
            }
            default:
                return answerNoWatch(path, q, u);
        }
    }

    // ---------------------------------------------------------------- users and bindings

    private JSONObject userInfo(JSONObject u, String token) {
        return new JSONObject().fluentPut("userid", u.getString("userid")).fluentPut("id", u.getString("userid"))
                .fluentPut("phone", u.getString("phone")).fluentPut("username", u.getString("username"))
                .fluentPut("name", u.getString("username")).fluentPut("headimageurl", u.getString("headimageurl"))
                .fluentPut("token", token);
    }

    private JSONObject userByPhone(String phone) {
        for (JSONObject u : users.values()) {
            if (samePhone(u.getString("phone"), phone)) return u;
        }
        return null;
    }

    /** The same number with or without a country code in front (both at least 7 digits). */
    static boolean samePhone(String a, String b) {
        String x = a == null ? "" : a.replaceAll("\\D", ""), y = b == null ? "" : b.replaceAll("\\D", "");
        if (x.length() < 7 || y.length() < 7) return false;
        return x.endsWith(y) || y.endsWith(x);
    }

    /** The watch of a bind code: its own, one of its IMEIs, or its id (what the app's QR code of a watch holds). */
    private JSONObject watchByCode(String code) {
        for (JSONObject w : watches.values()) {
            if (code.equals(w.getString("bindcode")) || code.equals(w.getString("watchid")) || w.getJSONArray("imei").contains(code)) return w;
        }
        return null;
    }

    private JSONObject bindOf(JSONObject w, JSONObject u) {
        return find(w.getJSONArray("binds"), "userid", u.getString("userid"));
    }

    private JSONObject adminOf(JSONObject w) {
        for (Object o : w.getJSONArray("binds")) {
            if (((JSONObject) o).getIntValue("isadmin") == 1) return users.get(((JSONObject) o).getString("userid"));
        }
        return null;
    }

    private void addBind(JSONObject w, String uid, int admin, String relation) {
        w.getJSONArray("binds").add(new JSONObject().fluentPut("userid", uid).fluentPut("isadmin", admin)
                .fluentPut("relation", relation).fluentPut("time", now()));
        familyGroup(w);
    }

    /** Takes the user off the watch; when the admin leaves, the longest bound user left takes over. */
    private void removeBind(JSONObject w, String uid) {
        JSONArray binds = w.getJSONArray("binds");
        JSONObject b = find(binds, "userid", uid);
        binds.remove(b);
        if (b.getIntValue("isadmin") == 1 && !binds.isEmpty()) binds.getJSONObject(0).put("isadmin", 1);
        for (JSONObject g : groups.values()) {
            if (g.getIntValue("type") == 0) g.getJSONArray("memberids").remove(uid);
        }
    }

    private Reply unbind(Request q, JSONObject u, JSONObject w) {
        String uid = u.getString("userid");
        boolean admin = bindOf(w, u).getIntValue("isadmin") == 1;
        List<String> removed = new ArrayList<>();
        switch ((int) q.getLong("type", -1)) {
            case 0: {   // hand the admin role to userid, then leave
                JSONObject next = find(w.getJSONArray("binds"), "userid", q.get("userid"));
                if (!admin || next == null || next.getString("userid").equals(uid)) return Reply.result(REFUSED);
                next.put("isadmin", 1);
                bindOf(w, u).put("isadmin", 0);
                removed.add(uid);
                break;
            }
            case 1: {   // one user: oneself, or anyone when admin
                String who = q.get("userid").isEmpty() ? uid : q.get("userid");
                if (find(w.getJSONArray("binds"), "userid", who) == null || (!who.equals(uid) && !admin)) return Reply.result(REFUSED);
                removed.add(who);
                break;
            }
            case 2:     // everyone
                if (!admin) return Reply.result(REFUSED);
                for (Object o : w.getJSONArray("binds")) removed.add(((JSONObject) o).getString("userid"));
                break;
            default:
                return Reply.result(REFUSED);
        }
        for (String who : removed) {
            removeBind(w, who);
            if (!who.equals(uid)) server.push(who, bindPush(3, w));
        }
        return Reply.result(OK);
    }

    private JSONObject bindPush(int optype, JSONObject w) {
        return new JSONObject().fluentPut("cmd", "bind").fluentPut("optype", optype)
                .fluentPut("watchid", w.getString("watchid")).fluentPut("alert", w.getString("watchname"));
    }

    private JSONArray watchList(JSONObject u) {
        JSONArray out = new JSONArray();
        for (JSONObject w : watches.values()) {
            if (bindOf(w, u) != null) out.add(watchInfo(w, u));
        }
        return out;
    }

    private JSONObject watchInfo(JSONObject w, JSONObject u) {
        JSONObject b = bindOf(w, u);
        JSONObject o = new JSONObject();
        for (String key : new String[]{"watchid", "watchname", "headimageurl", "watchphone", "sex", "imsi", "height",
                "weight", "birth", "product_type", "fwversion", "imei"}) {
            o.put(key, w.get(key));
        }
        o.put("isadmin", b.getIntValue("isadmin"));
        o.put("relation", b.getString("relation"));
        o.put("time", b.getLongValue("time"));
        o.put("electricity", w.getJSONObject("status").getIntValue("electricity"));
        o.put("isonline", w.getJSONObject("status").getIntValue("isonline"));
        return o;
    }

    private List<JSONObject> bindRequestsFor(JSONObject u) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : bindRequests) {
            if (adminOf(watches.get(r.getString("watchid"))) == u) out.add(r);
        }
        return out;
    }

    private JSONArray notifications(JSONObject u, int count) {
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject w : watches.values()) {
            if (bindOf(w, u) != null) all.addAll(list(w.getJSONArray("notifications")));
        }
        all.sort((a, b) -> Long.compare(b.getLongValue("time"), a.getLongValue("time")));
        return new JSONArray(new ArrayList<>(all.subList(0, Math.min(count, all.size()))));
    }

    private JSONObject allMessages(JSONObject body, JSONObject u) {
        JSONObject chats = new JSONObject();
        for (Object o : array(body, "chatmsgarg")) {
            JSONObject arg = (JSONObject) o;
            JSONObject g = groups.get(arg.getString("groupid"));
            if (g == null || !memberIds(g).contains(u.getString("userid"))) continue;
            int count = arg.getIntValue("count") > 0 ? arg.getIntValue("count") : 20;
            List<JSONObject> after = page(messagesOf(g), "msgid", arg.getLongValue("msgid"), count);
            chats.put(g.getString("groupid"), new JSONArray(new ArrayList<>(after)));
        }
        int notes = body.getIntValue("notification_count") > 0 ? body.getIntValue("notification_count") : 20;
        int binds = body.getIntValue("bindrequest_count") > 0 ? body.getIntValue("bindrequest_count") : 20;
        List<JSONObject> requests = bindRequestsFor(u);
        return ok(OK).fluentPut("chatlist", chats).fluentPut("notificationlist", notifications(u, notes))
                .fluentPut("bindrecordlist", new JSONArray(new ArrayList<>(requests.subList(Math.max(0, requests.size() - binds), requests.size()))));
    }

    private Reply saveContacts(Request q, JSONObject w) {
        JSONArray list = array(q.json, "list");
        int limit = w.containsKey("max_contacts") ? w.getIntValue("max_contacts") : data.getIntValue("max_contacts");
        if (list.size() > limit) return Reply.json(ok(CONTACTS_MAX).fluentPut("limit", limit));
        Set<String> phones = new HashSet<>();
        for (Object o : list) {
            JSONObject c = (JSONObject) o;
            if (!phones.add(c.getString("phone"))) return Reply.json(ok(CONTACTS_PHONE_EXISTS).fluentPut("limit", limit));
            String id = c.getString("id");
            if (id == null || id.isEmpty() || id.equals("-1") || id.equals("0")) c.put("id", String.valueOf(nextId()));
        }
        w.put("contacts", list);
        return Reply.result(OK);
    }

    private Reply habitTarget(JSONObject w) {
        JSONObject target = w.getJSONObject("habittarget");
        if (target == null) return Reply.result(OK);
        JSONObject out = ok(OK).fluentPut("target", target);
        if (target.getIntValue("state") == 1) out.put("list", array(w, "habitrecords"));
        return Reply.json(out);
    }

    // ---------------------------------------------------------------- chat groups

    /** Every bound watch has one family group (type 1) of the watch and all its users. */
    private JSONObject familyGroup(JSONObject w) {
        String id = "f" + w.getString("watchid");
        JSONObject g = groups.get(id);
        if (g == null) {
            g = new JSONObject().fluentPut("groupid", id).fluentPut("groupname", w.getString("watchname"))
                    .fluentPut("creator", "").fluentPut("type", 1).fluentPut("time", now()).fluentPut("watchid", w.getString("watchid"));
            groups.put(id, g);
            for (Object o : w.getJSONArray("groupmsgs")) {
                JSONObject m = (JSONObject) o;
                addMessage(g, w.getString("watchid"), w.getString("watchname"), w.getString("headimageurl"),
                        m.getIntValue("type"), m.getString("content"), m.getIntValue("duration")).put("time", m.getLongValue("time"));
            }
        }
        return g;
    }

    /** A user's own line to one watch (type 2): the watch and that user. */
    private JSONObject privateGroup(JSONObject w, JSONObject u) {
        String id = "p" + w.getString("watchid") + "_" + u.getString("userid");
        return groups.computeIfAbsent(id, k -> new JSONObject().fluentPut("groupid", k)
                .fluentPut("groupname", w.getString("watchname")).fluentPut("creator", u.getString("userid"))
                .fluentPut("type", 2).fluentPut("time", now()).fluentPut("watchid", w.getString("watchid"))
                .fluentPut("owner", u.getString("userid")));
    }

    private List<JSONObject> groupsOf(JSONObject u, boolean withPrivate) {
        for (JSONObject w : watches.values()) {
            if (bindOf(w, u) != null) {
                familyGroup(w);
                if (withPrivate) privateGroup(w, u);
            }
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject g : groups.values()) {
            if (memberIds(g).contains(u.getString("userid")) && (withPrivate || g.getIntValue("type") != 2)) out.add(g);
        }
        return out;
    }

    private List<String> memberIds(JSONObject g) {
        List<String> ids = new ArrayList<>();
        JSONObject w = watches.get(g.getString("watchid"));
        if (g.getIntValue("type") == 1 && w != null) {
            ids.add(w.getString("watchid"));
            for (Object o : w.getJSONArray("binds")) ids.add(((JSONObject) o).getString("userid"));
        } else if (g.getIntValue("type") == 2 && w != null) {
            ids.add(w.getString("watchid"));
            if (find(w.getJSONArray("binds"), "userid", g.getString("owner")) != null) ids.add(g.getString("owner"));
        } else {
            for (Object o : g.getJSONArray("memberids")) ids.add((String) o);
        }
        return ids;
    }

    private JSONObject groupJson(JSONObject g) {
        JSONObject out = new JSONObject();
        for (String key : new String[]{"groupid", "groupname", "creator", "type", "time", "watchid"}) out.put(key, g.get(key));
        JSONArray members = new JSONArray();
        for (String id : memberIds(g)) {
            JSONObject u = users.get(id), w = watches.get(id);
            if (u != null) {
                members.add(new JSONObject().fluentPut("memberid", id).fluentPut("type", 0).fluentPut("nickname", u.getString("username"))
                        .fluentPut("headimageurl", u.getString("headimageurl")).fluentPut("phone", u.getString("phone"))
                        .fluentPut("product_type", ""));
            } else if (w != null) {
                members.add(new JSONObject().fluentPut("memberid", id).fluentPut("type", 1).fluentPut("nickname", w.getString("watchname"))
                        .fluentPut("headimageurl", w.getString("headimageurl")).fluentPut("phone", w.getString("watchphone"))
                        .fluentPut("product_type", w.getString("product_type")));
            }
        }
        out.put("members", members);
        return out;
    }

    private Reply groupOperation(Request q, JSONObject u) {
        String uid = u.getString("userid");
        int op = (int) q.getLong("optype", -2);
        List<String> ids = new ArrayList<>();
        for (String id : q.get("memberids").split(",")) {
            if (users.containsKey(id) || watches.containsKey(id)) ids.add(id);
        }
        if (op == 0) {
            if (ids.isEmpty()) return Reply.result(REFUSED);
            JSONArray members = new JSONArray();
            members.add(uid);
            for (String id : ids) if (!members.contains(id)) members.add(id);
            String id = "g" + nextId();
            groups.put(id, new JSONObject().fluentPut("groupid", id).fluentPut("groupname", q.get("groupname"))
                    .fluentPut("creator", uid).fluentPut("type", 0).fluentPut("time", now())
                    .fluentPut("watchid", q.get("watchid")).fluentPut("memberids", members));
            return Reply.json(ok(OK).fluentPut("groupid", id));
        }
        JSONObject g = groups.get(q.get("groupid"));
        if (g == null || !memberIds(g).contains(uid) || g.getIntValue("type") != 0) return Reply.result(REFUSED);
        JSONArray members = g.getJSONArray("memberids");
        switch (op) {
            case 1:
                if (ids.isEmpty()) return Reply.result(REFUSED);
                for (String id : ids) if (!members.contains(id)) members.add(id);
                return Reply.result(OK);
            case 2:
                if (ids.isEmpty()) return Reply.result(REFUSED);
                members.removeAll(ids);
                return Reply.result(OK);
            case 3:
                if (q.get("groupname").isEmpty()) return Reply.result(REFUSED);
                g.put("groupname", q.get("groupname"));
                return Reply.result(OK);
            case -1:
                if (!uid.equals(g.getString("creator"))) return Reply.result(REFUSED);
                groups.remove(g.getString("groupid"));
                messages.remove(g.getString("groupid"));
                return Reply.result(OK);
            default:
                return Reply.result(REFUSED);
        }
    }

    private List<JSONObject> messagesOf(JSONObject g) {
        return messages.computeIfAbsent(g.getString("groupid"), k -> new ArrayList<>());
    }

    /**
     * The watch, having rung for a call request, answers over the JC message channel with the token
     * and its JC user id (its watch id), unless the caller cancelled that token (type 900) meanwhile.
     */
    private synchronized void answerCall(JSONObject g, JSONObject w, String callerId, String token, long requestId) {
        for (JSONObject m : messagesOf(g)) {
            if (m.getLongValue("msgid") > requestId && m.getIntValue("type") == 11
                    && token.equals(JSON.parseObject(m.getString("content")).getString("token"))) return;
        }
        JCMessageChannel.receiveMessage(w.getString("watchid"), callerId, new JSONObject().fluentPut("token", token)
                .fluentPut("be_call_user_id", w.getString("watchid")).toJSONString());
    }

    /** The user's push device id, null when none was registered. */
    synchronized String did(String userId) {
        JSONObject u = users.get(userId);
        return u == null ? null : u.getString("did");
    }

    private JSONObject addMessage(JSONObject g, String senderId, String sender, String head, int type, String content, int duration) {
        JSONObject m = new JSONObject().fluentPut("groupid", g.getString("groupid")).fluentPut("msgid", nextId())
                .fluentPut("sender", sender).fluentPut("senderid", senderId).fluentPut("senderheadimageurl", head)
                .fluentPut("type", type).fluentPut("content", content).fluentPut("time", now()).fluentPut("duration", duration);
        messagesOf(g).add(m);
        return m;
    }

    // ---------------------------------------------------------------- helpers

    private long nextId() {
        return ++lastId;
    }

    /** The file of a multipart body (its first part that names a filename); any other body whole. */
    private static byte[] filePart(byte[] raw) {
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        int lineEnd = text.indexOf("\r\n");
        if (!text.startsWith("--") || lineEnd < 0) return raw;
        String delimiter = "\r\n" + text.substring(0, lineEnd);
        for (int part = 0; part >= 0; part = text.indexOf(delimiter, part + 1)) {
            int headEnd = text.indexOf("\r\n\r\n", part);
            int next = text.indexOf(delimiter, headEnd + 1);
            if (headEnd < 0 || next < 0) break;
            if (text.substring(part, headEnd).contains("filename=")) return Arrays.copyOfRange(raw, headEnd + 4, next);
        }
        return raw;
    }

    private static JSONObject ok(int result) {
        return new JSONObject().fluentPut("result", result);
    }

    private static JSONArray array(JSONObject o, String key) {
        JSONArray a = o == null ? null : o.getJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    private static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (Object o : a) out.add((JSONObject) o);
        return out;
    }

    private static JSONObject find(List<?> items, String key, String value) {
        for (Object o : items) {
            if (value.equals(((JSONObject) o).getString(key))) return (JSONObject) o;
        }
        return null;
    }

    /**
     * The app's paging: from -2 with a negative count gives the newest |count|; a negative count
     * gives the |count| just before id "from"; a positive count gives the ones just after it.
     */
    static List<JSONObject> page(List<JSONObject> items, String idKey, long from, int count) {
        List<JSONObject> sorted = new ArrayList<>(items);
        sorted.sort((a, b) -> Long.compare(a.getLongValue(idKey), b.getLongValue(idKey)));
        List<JSONObject> out = new ArrayList<>();
        if (count < 0) {
            for (JSONObject o : sorted) {
                if (from == -2 || o.getLongValue(idKey) < from) out.add(o);
            }
            return out.subList(Math.max(0, out.size() + count), out.size());
        }
        for (JSONObject o : sorted) {
            if (o.getLongValue(idKey) > from && out.size() < count) out.add(o);
        }
        return out;
    }

    private static void shiftTimes(Object node, long now) {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            for (Map.Entry<String, Object> e : o.entrySet()) {
                if (TIME_KEYS.contains(e.getKey()) && e.getValue() instanceof Number && ((Number) e.getValue()).longValue() <= 0) {
                    long before = ((Number) e.getValue()).longValue();
                    long midnight = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
                    e.setValue(Math.max(now + before, midnight + (86400 + before) / 60));
                } else {
                    shiftTimes(e.getValue(), now);
                }
            }
        } else if (node instanceof JSONArray) {
            for (Object o : (JSONArray) node) shiftTimes(o, now);
        }
    }

    /** Wi-Fi by sound: each byte of the text as a 60 ms tone (16 kHz, 16-bit mono PCM). */
    private static byte[] soundWaves(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int rate = 16000, samples = rate * 60 / 1000;
        ByteBuffer pcm = ByteBuffer.allocate(bytes.length * samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (byte b : bytes) {
            double hz = 1000 + (b & 0xff) * 20;
            for (int i = 0; i < samples; i++) pcm.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 12000));
        }
        return pcm.array();
    }
}
