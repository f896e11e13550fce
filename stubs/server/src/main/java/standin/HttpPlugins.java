package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's server HTTP plugins (/plugins/ams/, /plugins/report/,
 * /plugins/presence/), not the real server. Every reply is computed from what the app and the
 * feeders sent: users, device bindings, pets, pushed messages, uploaded files and verification
 * codes are kept in memory, uploaded files under the data folder. Passwords and the RSA-encrypted
 * user names of register/setPassword/changePassword cannot be read here and are accepted as sent.
 * A signed request whose auth_signature does not match its auth_key (see Signatures) gets the
 * "Permission denied" reply the app logs out on. GET /standin/lastcode?to=ADDRESS returns the last
 * verification code sent to an e-mail address or phone number (tests read it there). A phone
 * registration must send the country its SMS code was sent for.
 * GET /standin/feeder?id=DEVICE[&admin=USER] brings a new feeder online, with USER as its admin
 * (the two subscribed to each other, as pairing leaves them); &user=USER binds USER to it too, as
 * a user it is shared with (with no admin, nobody has claimed it yet); &version=N gives it firmware
 * version N.
 * GET /standin/pairing?id=DEVICE puts a new feeder in pairing mode on TCP 15241 in place of the last
 * one and returns its QR text.
 * GET /standin/feedback?contact=ADDRESS returns the message of the last feedback sent with that
 * contact.
 * GET /standin/appversion?user=USER&code=N&name=NAME[&size=BYTES] makes versioninfo report app
 * version N/NAME to USER and serves /standin/apk/NAME.apk (random bytes, made if missing), which
 * honours Range requests.
 */
public class HttpPlugins {

    private static final String DEFAULT_DEVICE_NAME = "宠物喂食器";
    private static final int PAGE_SIZE = 15;
    private static final Set<String> UNSIGNED = new LinkedHashSet<>(Arrays.asList(
            "email?method=send", "user?method=register", "user?method=setPassword", "image?method=getImage",
            // Sent signed, but before sign-in, when the app has no key yet and signs with "".
            "sms?method=send"));

    private static HttpPlugins instance;

    private final String host;
    private final int port;
    private final Devices devices;
    private final File filesDir;
    private final int appVersionCode;
    private final String appVersionName;
    private final Gson gson = new Gson();
    private final Random random = new Random();
    private HttpServer server;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Device> deviceMap = new LinkedHashMap<>();
    private final List<Map<String, Object>> messages = new ArrayList<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, String> openCodes = new HashMap<>();
    private final Map<String, String> codeCountries = new HashMap<>();
    private final List<Map<String, String>> registrations = new ArrayList<>();
    private final List<Map<String, String>> feedbacks = new ArrayList<>();
    private final List<Map<String, String>> reports = new ArrayList<>();
    /** User key to {versionCode, versionName} of the app version versioninfo reports to that user. */
    private final Map<String, String[]> appVersions = new HashMap<>();
    private long nextDeviceIdentifer = 1001;
    private long nextMessageId = 1;
    private long nextUserPass = 100001;

    static class User {
        String username;
        String nickname;
        String userType = "0";
        String userPass;
        String deviceToken = "";
        String locale = "";
        final Map<String, String> bindInfo = new LinkedHashMap<>();
    }

    static class Device {
        long id;
        String deviceId;
        String name = DEFAULT_DEVICE_NAME;
        String admin;
        final Set<String> users = new LinkedHashSet<>();
        Map<String, Object> pet;
    }

    public HttpPlugins(String host, int port, Devices devices, File dataDir, int appVersionCode, String appVersionName) {
        this.host = host;
        this.port = port;
        this.devices = devices;
        this.filesDir = new File(dataDir, "files");
        this.appVersionCode = appVersionCode;
        this.appVersionName = appVersionName;
        instance = this;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/plugins/ams/", this::handle);
        server.createContext("/plugins/report/", this::handle);
        server.createContext("/plugins/presence/", this::handlePresence);
        server.createContext("/standin/", this::handleStandin);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    // ---- called by Main and by the feeders (see Devices) ----

    /** Makes the device known with the next identifier (1001, 1002, ...). */
    public synchronized void addDevice(String deviceId) {
        device(deviceId);
    }

    /** Seeds the store: username is the admin of these devices. */
    public synchronized void seed(String username, List<String> deviceIds) {
        User u = user(username);
        for (String deviceId : deviceIds) {
            Device d = device(deviceId);
            d.users.add(key(u.username));
            d.admin = key(u.username);
        }
    }

    public static void addMessage(String username, String fromDeviceId, String type, Map<String, Object> content) {
        instance.storeMessage(username, fromDeviceId, type, content);
    }

    public static void bindDevice(String username, String deviceId) {
        synchronized (instance) {
            instance.user(username);
            instance.device(deviceId).users.add(key(username));
        }
    }

    public static void unbindDevice(String username, String deviceId) {
        synchronized (instance) {
            instance.unbind(key(username), instance.device(deviceId));
        }
    }

    public static String nickname(String username) {
        synchronized (instance) {
            return instance.user(username).nickname;
        }
    }

    private synchronized void storeMessage(String username, String fromDeviceId, String type, Map<String, Object> content) {
        Map<String, Object> text = new LinkedHashMap<>();
        text.put("type", type);
        text.put("content", gson.toJson(content));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", nextMessageId++);
        m.put("status", "0");
        m.put("creatTime", System.currentTimeMillis());
        m.put("fromUser", fromDeviceId);
        m.put("text", gson.toJson(text));
        m.put("to", key(user(username).username));
        messages.add(m);
        log("message " + m.get("id") + " for " + username + ": " + type);
    }

    // ---- store ----

    private static String key(String username) {
        return username.replace("\\40", "@").toLowerCase();
    }

    private User user(String username) {
        String k = key(username);
        User u = users.get(k);
        if (u == null) {
            u = new User();
            u.username = username.replace("\\40", "@");
            u.nickname = u.username;
            u.userPass = String.valueOf(nextUserPass++);
            for (String type : new String[] { "2", "3", "4", "5", "6" }) {
                u.bindInfo.put(type, "");
            }
            users.put(k, u);
        }
        return u;
    }

    private Device device(String deviceId) {
        Device d = deviceMap.get(deviceId);
        if (d == null) {
            d = new Device();
            d.id = nextDeviceIdentifer++;
            d.deviceId = deviceId;
            deviceMap.put(deviceId, d);
        }
        return d;
    }

    private Device deviceByIdentifer(String id) {
        for (Device d : deviceMap.values()) {
            if (String.valueOf(d.id).equals(id)) {
                return d;
            }
        }
        return null;
    }

    private void unbind(String userKey, Device d) {
        d.users.remove(userKey);
        if (userKey.equals(d.admin)) {
            d.admin = null;
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] file = null;
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                file = filePart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
            } else if (body.length > 0) {
                params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            String call = path.substring(path.lastIndexOf('/') + 1) + "?method=" + params.get("method");
            String user = null;
            if (!UNSIGNED.contains(call)) {
                user = Signatures.check(params.get("auth_key"), params.get("auth_nonce"),
                        params.get("auth_timestamp"), params.get("auth_signature"));
                if (user == null) {
                    log(call + ": Permission denied");
                    Map<String, Object> denied = new LinkedHashMap<>();
                    denied.put("statusCode", 401);
                    denied.put("message", "Permission denied");
                    sendJson(ex, denied);
                    return;
                }
            }
            log(call + (user != null ? " by " + user : "") + " " + params);
            if ("audio?method=downloadFeedAudio".equals(call)) {
                sendFile(ex, new File(new File(filesDir, "audio"), fileName(params.get("audioFileName"))));
            } else if ("image?method=getImage".equals(call)) {
                sendFile(ex, new File(new File(filesDir, fileName(params.get("type"))), fileName(params.get("imageFileName"))));
            } else {
                Map<String, Object> reply;
                synchronized (this) {
                    reply = call(call, params, user, file);
                }
                if (reply == null) {
                    send(ex, 404, "text/plain", ("no such method: " + call).getBytes(StandardCharsets.UTF_8));
                } else {
                    sendJson(ex, reply);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Map<String, Object> call(String call, Map<String, String> p, String authUser, byte[] file) throws IOException {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("statusCode", 0);
        String username = p.get("username") != null && !p.get("username").isEmpty() ? p.get("username") : authUser;
        switch (call) {
        case "user?method=register": {
            registrations.add(p);
            if (p.containsKey("verificationCode") && (!String.valueOf(p.get("country")).equals(codeCountries.get(p.get("verificationCode")))
                    || !useCode(p.get("verificationCode"), "1"))) {
                r.put("statusCode", 22);
            }
            return r;
        }
        case "user?method=setPassword":
            if (!useCode(p.get("verificationCode"), "2")) {
                r.put("statusCode", 22);
            }
            return r;
        case "user?method=changePassword":
            return r;
        case "email?method=send":
            return sendCode(p.get("type"), p.get("email"), r);
        case "sms?method=send":
            sendCode(p.get("type"), p.get("phoneNum"), r);
            codeCountries.put(lastCodes.get(p.get("phoneNum")), p.get("country"));
            return r;
        case "user?method=syncData": {
            User u = user(username);
            u.deviceToken = p.getOrDefault("deviceToken", "");
            u.locale = p.getOrDefault("local", "");
            r.put("nickname", u.nickname);
            r.put("userPass", u.userPass);
            r.put("userBindInfo", u.bindInfo);
            List<Object> rows = new ArrayList<>();
            for (Device d : deviceMap.values()) {
                if (d.users.contains(key(u.username))) {
                    rows.add(deviceRow(d, key(u.username)));
                }
            }
            r.put("devices", rows);
            return r;
        }
        case "user?method=getUserInfo": {
            List<Object> infos = new ArrayList<>();
            if (p.get("userUnique") != null) {
                for (User u : users.values()) {
                    if (key(u.username).equals(key(p.get("userUnique"))) || u.userPass.equals(p.get("userUnique"))) {
                        infos.add(userInfo(u, u.username));
                        break;
                    }
                }
            } else {
                for (String name : p.getOrDefault("usernames", "").split(",")) {
                    if (!name.isEmpty() && users.containsKey(key(name))) {
                        infos.add(userInfo(users.get(key(name)), name));
                    }
                }
            }
            r.put("userInfos", infos);
            return r;
        }
        case "user?method=updateNickname":
            user(username).nickname = p.get("nickname");
            return r;
        case "user?method=bindUser": {
            String type = p.get("bindType");
            for (User other : users.values()) {
                if (!key(other.username).equals(key(username)) && p.get("bindId").equals(other.bindInfo.get(type))) {
                    r.put("statusCode", 24);
                    return r;
                }
            }
            user(username).bindInfo.put(type, p.get("bindId"));
            return r;
        }
        case "user?method=unbindUser":
            user(username).bindInfo.put(p.get("bindType"), "");
            return r;
        case "user?method=feedBack":
            feedbacks.add(p);
            return r;
        case "device?method=setManage": {
            String deviceId = p.get("deviceId");
            if (deviceId == null || deviceId.isEmpty()) {
                r.put("statusCode", 1);
                return r;
            }
            Device d = device(deviceId);
            String k = key(user(authUser).username);
            d.users.add(k);
            if (d.admin == null) {
                d.admin = k;
            }
            return r;
        }
        case "device?method=delete":
            if (p.get("deviceUser") == null || !deviceMap.containsKey(p.get("deviceUser"))) {
                r.put("statusCode", 1);
                return r;
            }
            unbind(key(username), device(p.get("deviceUser")));
            return r;
        case "device?method=loadDeviceInfo": {
            Device d = deviceByIdentifer(p.get("id"));
            Map<String, Object> info = d == null ? null : devices.info(d.deviceId);
            if (info == null) {
                r.put("statusCode", 1);
                return r;
            }
            Map<String, Object> state = new LinkedHashMap<>(info);
            state.remove("feedPlans");
            state.remove("feedRecordsPreviousOneMonth");
            r.put("device", state);
            List<Object> plans = new ArrayList<>();
            for (Object o : (List<?>) info.get("feedPlans")) {
                Map<String, Object> plan = new LinkedHashMap<>((Map<String, Object>) o);
                plan.put("deviceIdentifer", d.id);
                plans.add(plan);
            }
            r.put("feedPlans", plans);
            r.put("feedRecordsPreviousOneMonth", info.get("feedRecordsPreviousOneMonth"));
            return r;
        }
        case "petinfo?method=load": {
            Device d = deviceByIdentifer(p.get("deviceIdentifer"));
            r.put("petInfo", d == null || d.pet == null ? new LinkedHashMap<>() : d.pet);
            return r;
        }
        case "petinfo?method=update": {
            Device d = deviceByIdentifer(p.get("deviceIdentifer"));
            if (d == null) {
                r.put("statusCode", 1);
                return r;
            }
            Map<String, Object> pet = new LinkedHashMap<>();
            for (String field : new String[] { "deviceIdentifer", "deviceName", "birthday", "species", "varieties", "gender", "introduction" }) {
                pet.put(field, p.getOrDefault(field, ""));
            }
            d.pet = pet;
            if (p.get("deviceName") != null) {
                d.name = p.get("deviceName");
            }
            return r;
        }
        case "image?method=uploadUserIcon":
            save("userIcon", p.get("imageFileName"), file, r);
            r.put("imageFileName", p.get("imageFileName"));
            return r;
        case "image?method=uploadDeviceIcon":
            save("deviceIcon", p.get("imageFileName"), file, r);
            r.put("imageFileName", p.get("imageFileName"));
            return r;
        case "audio?method=uploadFeedAudio":
            save("audio", p.get("audioFileName"), file, r);
            r.put("audioFileName", p.get("audioFileName"));
            return r;
        case "audio?method=uploadVoiceAudio":
            save("voice", p.get("audioFileName"), file, r);
            r.put("audioFileName", p.get("audioFileName"));
            return r;
        case "pushmessage?method=load": {
            List<Map<String, Object>> mine = new ArrayList<>();
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).get("to").equals(key(username))) {
                    Map<String, Object> m = new LinkedHashMap<>(messages.get(i));
                    m.remove("to");
                    mine.add(m);
                }
            }
            int start = Integer.parseInt(p.getOrDefault("startIndex", "0"));
            r.put("messages", mine.subList(Math.min(start, mine.size()), Math.min(start + PAGE_SIZE, mine.size())));
            return r;
        }
        case "pushmessage?method=delete": {
            Set<String> ids = ids(p.get("ids"));
            messages.removeIf(m -> p.get("ids") != null ? ids.contains(String.valueOf(m.get("id")))
                    : m.get("to").equals(key(username)));
            return r;
        }
        case "pushmessage?method=read": {
            Set<String> ids = ids(p.get("ids"));
            for (Map<String, Object> m : messages) {
                if (ids.contains(String.valueOf(m.get("id")))) {
                    m.put("status", "1");
                }
            }
            return r;
        }
        case "userpreference?method=getPushMessage":
            return r;
        case "versioninfo?method=get": {
            String[] own = appVersions.get(key(String.valueOf(username)));
            String name = own != null ? own[1] : appVersionName;
            r.put("versionCode", own != null ? Integer.parseInt(own[0]) : appVersionCode);
            r.put("versionName", name);
            r.put("appDownloadAddress", "http://" + host + ":" + port + "/standin/apk/" + name + ".apk");
            return r;
        }
        case "put?method=clientData":
        case "put?method=userOperation":
            reports.add(p);
            return r;
        default:
            return null;
        }
    }

    private Map<String, Object> deviceRow(Device d, String userKey) {
        Map<String, Object> info = devices.info(d.deviceId);
        Map<String, Object> state = info == null ? new HashMap<>() : info;
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", d.id);
        row.put("deviceId", d.deviceId);
        row.put("deviceUser", d.deviceId);
        row.put("deviceName", d.name);
        row.put("deviceDdns", "");
        row.put("audioType", state.get("audioType") != null ? state.get("audioType") : 0);
        row.put("sysVersion", String.valueOf(state.get("sysVersion") != null ? state.get("sysVersion") : 0));
        row.put("firmwareStatus", state.get("firmwareStatus") != null ? String.valueOf(state.get("firmwareStatus")) : "0");
        row.put("serialNumber", state.get("serialNumber") != null ? state.get("serialNumber") : "");
        row.put("petInfo", d.pet == null ? "" : d.pet);
        Map<String, Object> manage = new LinkedHashMap<>();
        manage.put("adminUser", d.admin == null ? "" : d.admin.equals(userKey) ? "1" : "0");
        row.put("deviceManage", manage);
        return row;
    }

    private Map<String, Object> userInfo(User u, String asked) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("username", asked);
        info.put("nickname", u.nickname);
        info.put("userType", u.userType);
        info.put("userPass", u.userPass);
        return info;
    }

    private Map<String, Object> sendCode(String type, String to, Map<String, Object> r) {
        if ("1".equals(type) && users.containsKey(key(to))) {
            r.put("statusCode", 21);
            return r;
        }
        String code = String.format("%06d", random.nextInt(1000000));
        lastCodes.put(to, code);
        openCodes.put(code, type);
        log("verification code for " + to + ": " + code);
        return r;
    }

    private boolean useCode(String code, String type) {
        if (code != null && type.equals(openCodes.get(code))) {
            openCodes.remove(code);
            return true;
        }
        return false;
    }

    private void save(String folder, String name, byte[] file, Map<String, Object> r) throws IOException {
        if (file == null || name == null) {
            r.put("statusCode", 1);
            return;
        }
        File dir = new File(filesDir, folder);
        dir.mkdirs();
        Files.write(new File(dir, fileName(name)).toPath(), file);
    }

    private static Set<String> ids(String ids) {
        Set<String> set = new LinkedHashSet<>();
        if (ids != null) {
            for (String id : ids.split(",")) {
                if (!id.trim().isEmpty()) {
                    set.add(id.trim());
                }
            }
        }
        return set;
    }

    private static String fileName(String name) {
        return new File(name == null ? "" : name).getName();
    }

    private void handlePresence(HttpExchange ex) throws IOException {
        Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
        String jid = params.getOrDefault("jid", "");
        String deviceId = jid.contains("@") ? jid.substring(0, jid.indexOf('@')) : jid;
        String xml = devices.isOnline(deviceId)
                ? "<presence from=\"" + jid + "\"><priority>0</priority></presence>"
                : "<presence type=\"unavailable\" from=\"" + jid + "\"/>";
        send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private void handleStandin(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/standin/lastcode")) {
            String code;
            synchronized (this) {
                code = lastCodes.get(parseForm(ex.getRequestURI().getRawQuery()).get("to"));
            }
            if (code == null) {
                send(ex, 404, "text/plain", "no code".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "text/plain", code.getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.equals("/standin/feeder")) {
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            String id = params.get("id");
            addDevice(id);
            if (params.containsKey("admin")) {
                seed(params.get("admin"), Arrays.asList(id));
            }
            if (params.containsKey("user")) {
                bindDevice(params.get("user"), id);
            }
            try {
                devices.add(id);
                if (params.containsKey("admin")) {
                    devices.befriend(id, params.get("admin"));
                }
                if (params.containsKey("version")) {
                    devices.firmware(id, Integer.parseInt(params.get("version")));
                }
                send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.equals("/standin/message")) {
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            Map<String, Object> content = new LinkedHashMap<>();
            content.put("msg", params.get("msg"));
            content.put("deviceName", params.get("from"));
            storeMessage(params.get("to"), params.get("from"), params.get("type"), content);
            send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/standin/pairing")) {
            String id = parseForm(ex.getRequestURI().getRawQuery()).get("id");
            addDevice(id);
            try {
                send(ex, 200, "application/json", devices.pair(id).getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.equals("/standin/feedback")) {
            String contact = parseForm(ex.getRequestURI().getRawQuery()).get("contact");
            String message = null;
            synchronized (this) {
                for (Map<String, String> f : feedbacks) {
                    if (contact != null && contact.equals(f.get("contactInfo"))) {
                        message = f.get("message");
                    }
                }
            }
            if (message == null) {
                send(ex, 404, "text/plain", "no feedback".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.equals("/standin/appversion")) {
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            File apk = new File(new File(filesDir, "apk"), fileName(params.get("name") + ".apk"));
            if (!apk.isFile()) {
                byte[] bytes = new byte[Integer.parseInt(params.getOrDefault("size", "262144"))];
                new Random(params.get("name").hashCode()).nextBytes(bytes);
                apk.getParentFile().mkdirs();
                Files.write(apk.toPath(), bytes);
            }
            synchronized (this) {
                appVersions.put(key(params.get("user")), new String[] { params.get("code"), params.get("name") });
            }
            send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/standin/apk/")) {
            sendRange(ex, new File(new File(filesDir, "apk"), fileName(path)));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** The bytes of the part named "file" of a multipart/form-data body. */
    private static byte[] filePart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int at = text.indexOf(delimiter);
        while (at >= 0) {
            int headersEnd = text.indexOf("\r\n\r\n", at);
            int next = text.indexOf("\r\n" + delimiter, headersEnd < 0 ? at : headersEnd);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String headers = text.substring(at, headersEnd);
            if (headers.matches("(?s).*name=\"file\".*")) {
                return Arrays.copyOfRange(body, headersEnd + 4, next);
            }
            at = next + 2;
        }
        return null;
    }

    private void sendJson(HttpExchange ex, Map<String, Object> reply) throws IOException {
        String json = gson.toJson(reply);
        log("-> " + json);
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpExchange ex, File file) throws IOException {
        if (!file.isFile()) {
            send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        }
    }

    /** Serves a file, or the part a "Range: bytes=A-B" header asks for, slowly (an APK download takes a while). */
    private static void sendRange(HttpExchange ex, File file) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        if (!file.isFile() || range == null) {
            sendFile(ex, file);
            return;
        }
        byte[] all = Files.readAllBytes(file.toPath());
        String[] bounds = range.replace("bytes=", "").split("-", -1);
        int from = Integer.parseInt(bounds[0].trim());
        int to = bounds[1].trim().isEmpty() ? all.length - 1 : Math.min(Integer.parseInt(bounds[1].trim()), all.length - 1);
        if (from > to) {
            // An invalid range is ignored, as web servers do: the whole file follows.
            sendFile(ex, file);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
        ex.sendResponseHeaders(206, to - from + 1);
        try (OutputStream os = ex.getResponseBody()) {
            for (int at = from; at <= to; at += 8192) {
                os.write(all, at, Math.min(8192, to + 1 - at));
                os.flush();
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void log(String line) {
        System.out.println("http: " + line);
    }
}
