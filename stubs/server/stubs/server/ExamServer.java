/*
 * Stand-in for the exam server (cm/app/v2/*, its WebSocket and the pages and files it hosts), the
 * algorithm server (/api/v1/*) and the OSS object storage, none of which can be had here. One
 * loopback MockWebServer serves all three from a data file (stubs/server/exam-data.json) and what
 * it has been sent since it started.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Data file: a string "@N" anywhere is N minutes after the server's start (epoch ms), "{server}" is
 * {@link #url()}. Records are kept per endpoint, named by the path after "cm/app/v2/" or "api/v1/"
 * (e.g. "login", "person/room/status", "face/detect"): each is the request body as a map, plus
 * "result" for login (0 = accepted, else the refusal code), face checks and QR scans. The login
 * reply's timeInfo is the server's clock, "clockOffsetMin" minutes off the real one.
 */
public final class ExamServer {
    private static final String AES_KEY = "k7Sg3Oj0Yn5Wz8Eq";
    private static final String[] SERVER_ONLY = {"_for", "persons", "questions", "broadcasts", "paperPass",
            "paperNopass", "menu", "remainLogin", "submitted", "online", "abandoned"};
    private static final Gson GSON = new Gson();
    private static final Gson MAPS = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private final MockWebServer web = new MockWebServer();
    private final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "exam-server-later");
        t.setDaemon(true);
        return t;
    });
    private final long t0 = System.currentTimeMillis();
    private JsonObject data;
    private final Map<String, List<Map<String, Object>>> records = new HashMap<>();
    private final Map<String, byte[]> objects = new LinkedHashMap<>();
    private final Map<String, TreeMap<Integer, byte[]>> uploads = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, JsonObject> sessions = new HashMap<>();  // uToken -> person
    private final Map<String, WebSocket> sockets = new HashMap<>();    // uToken -> open socket
    private final Map<String, List<String>> pending = new HashMap<>(); // uToken -> frames before open
    private final Set<String> positions = new HashSet<>();             // personId/clientType chosen
    private final Set<String> delivered = new HashSet<>();             // personId/broadcastId

    private ExamServer() {
    }

    public static ExamServer start(File dataFile) throws IOException {
        ExamServer s = new ExamServer();
        s.web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return s.serve(request);
            }
        });
        s.web.start(InetAddress.getByName("127.0.0.1"), 0);
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8).replace("{server}", s.url());
        s.data = s.load(JsonParser.parseString(text)).getAsJsonObject();
        return s;
    }

    /** Base URL with a trailing slash, e.g. http://127.0.0.1:40123/ */
    public String url() {
        return "http://127.0.0.1:" + web.getPort() + "/";
    }

    public void shutdown() throws IOException {
        later.shutdownNow();
        synchronized (this) {
            for (WebSocket ws : sockets.values()) ws.close(1001, null);
        }
        web.shutdown();
    }

    /** What the server was sent on one endpoint, oldest first (see the class comment). */
    public synchronized List<Map<String, Object>> records(String kind) {
        return new ArrayList<>(records.getOrDefault(kind, Collections.emptyList()));
    }

    /** An object stored through the OSS part, by key (bucket left out), or null. */
    public synchronized byte[] object(String key) {
        return objects.get(key);
    }

    public synchronized Set<String> objectKeys() {
        return new HashSet<>(objects.keySet());
    }

    /** The invigilator's command: "camera_back" or "camera_front" to every session of the person. */
    public synchronized void sendCamera(String personNum, String cameraType) {
        for (JsonObject p : persons()) {
            if (p.get("num").getAsString().equals(personNum)) send(p, frame("camera", "data", cameraType));
        }
    }

    /**
     * The invigilator schedules a broadcast message of the exam, due at sendTime (epoch ms); its mp3 is
     * files/bc-<id>.mp3. A live one is also handed out by the "broadcast" heartbeat once due.
     */
    public synchronized void scheduleBroadcast(String examNum, int id, String content, long sendTime, boolean live) {
        JsonObject exam = find(exams(), "num", examNum);
        if (!exam.has("broadcasts")) exam.add("broadcasts", new JsonArray());
        JsonObject b = new JsonObject();
        b.addProperty("id", id);
        b.addProperty("content", content);
        b.addProperty("fileUri", url() + "files/bc-" + id + ".mp3");
        b.addProperty("fileName", "bc-" + id + ".mp3");
        b.addProperty("sendTime", sendTime);
        b.addProperty("live", live);
        exam.getAsJsonArray("broadcasts").add(b);
    }

    // ---- loading ----

    private JsonElement load(JsonElement e) {
        if (e.isJsonPrimitive() && e.getAsString().matches("@-?\\d+")) {
            return new JsonPrimitive(t0 + Long.parseLong(e.getAsString().substring(1)) * 60000L);
        }
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, load(a.get(i)));
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (String k : new ArrayList<>(o.keySet())) o.add(k, load(o.get(k)));
            if (o.has("exams")) {
                for (JsonElement x : o.getAsJsonArray("exams")) {
                    fill(x.getAsJsonObject(), o.getAsJsonObject("examDefaults"));
                    for (JsonElement p : x.getAsJsonObject().getAsJsonArray("persons")) {
                        fill(p.getAsJsonObject(), o.getAsJsonObject("personDefaults"));
                    }
                }
            }
        }
        return e;
    }

    private static void fill(JsonObject o, JsonObject defaults) {
        for (String k : defaults.keySet()) if (!o.has(k)) o.add(k, defaults.get(k).deepCopy());
    }

    // ---- dispatch ----

    private synchronized MockResponse serve(RecordedRequest r) {
        HttpUrl u = r.getRequestUrl();
        String path = String.join("/", u.pathSegments());
        try {
            if (path.equals("cm/app/v2/ws")) return socket(u.queryParameter("uToken"));
            if (path.startsWith("cm/app/v2/")) return api(path.substring(10), r);
            if (path.startsWith("api/v1/")) return algorithm(path.substring(7), r);
            if (r.getMethod().equals("GET")) {
                if (path.startsWith("files/") || path.startsWith("ai_proctor/exam_files/")) return file(path.substring(path.lastIndexOf('/') + 1));
                if (path.endsWith(".pdf")) return bytes(pdf(data.get("agreementText").getAsString()), "application/pdf");
                for (Map.Entry<String, JsonElement> p : data.getAsJsonObject("pages").entrySet()) {
                    if (path.startsWith(p.getKey())) return bytes(p.getValue().getAsString().getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
                }
            }
            return oss(r, u);
        } catch (Exception e) {
            e.printStackTrace();
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    private void record(String kind, Map<String, Object> m) {
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(m);
    }

    private static MockResponse bytes(byte[] b, String type) {
        return new MockResponse().setHeader("Content-Type", type).setBody(new okio.Buffer().write(b));
    }

    private static MockResponse json(Object o) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(GSON.toJson(o));
    }

    // ---- exam server: cm/app/v2/* ----

    private MockResponse api(String name, RecordedRequest r) throws Exception {
        JsonObject in = JsonParser.parseString(r.getBody().readUtf8()).getAsJsonObject();
        if (!sign(in).equals(r.getRequestUrl().queryParameter("sign"))) return reply(false, "", "500");
        Map<String, Object> rec = MAPS.fromJson(in, new TypeToken<Map<String, Object>>() {}.getType());
        record(name, rec);
        JsonObject exam = in.has("examId") ? find(exams(), "id", in.get("examId").getAsString()) : null;
        JsonObject person = in.has("personId") ? find(persons(), "id", in.get("personId").getAsString()) : null;
        switch (name) {
            case "login":
                return login(in.get("examNum").getAsString(), in.get("personNum").getAsString(), rec);
            case "person/channel": {
                String type = in.get("clientType").getAsString();
                JsonObject res = new JsonObject();
                res.addProperty("room", person.get("room").getAsString() + "-" + type);
                res.addProperty("token", "tk-" + person.get("id").getAsString() + "-" + type);
                res.addProperty("logged", !positions.add(person.get("id").getAsString() + "/" + type));
                return ok(res);
            }
            case "person/remain/login/num":
                return ok(person.get("remainLogin").getAsString());
            case "person/upload/ossInfo":
                return ossInfo(exam, in.get("room").getAsString());
            case "exam/questions":
                return exam.has("questions") ? ok(exam.get("questions")) : reply(false, "", "1");
            case "exam/buttons": {
                JsonArray menu = (exam.has("menu") ? exam : data).getAsJsonArray("menu").deepCopy();
                boolean cn = "cn".equals(in.get("lang").getAsString());
                for (JsonElement m : menu) m.getAsJsonObject().add("title", m.getAsJsonObject().get(cn ? "zhCn" : "en"));
                return ok(menu);
            }
            case "exam/broadcast/list": {
                JsonArray list = new JsonArray();
                for (JsonElement b : broadcasts(exam)) list.add(audio(b.getAsJsonObject(), true));
                return ok(list);
            }
            case "person/room/status":
                return ok(status(in.get("eventType").getAsString(), exam, person));
            case "person/photo/edit": {
                String file = "edited-" + person.get("id").getAsString() + ".jpg";
                files.put(file, Base64.getMimeDecoder().decode(in.get("img").getAsString()));
                person.addProperty("photo", url() + "files/" + file);
                return ok("");
            }
            case "person/submit/works":
                return submitWorks(exam, person, in.get("works").getAsString());
            case "parse/qrCode": {
                JsonElement q = data.getAsJsonObject("qrCodes").get(in.get("content").getAsString());
                return q == null ? reply(false, "", "1") : ok(q);
            }
            case "version":
                return ok(data.get("version"));
            case "person/video/add":
            case "person/deviceInfo":
            case "upload/agora/log":
                return ok("");
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    private MockResponse login(String examNum, String personNum, Map<String, Object> rec) throws Exception {
        JsonObject exam = find(exams(), "num", examNum);
        JsonObject person = exam == null ? null : find(exam.getAsJsonArray("persons"), "num", personNum);
        int code = exam == null ? 1 : person != null ? refusal(exam, person)
                : find(persons(), "num", personNum) != null ? 3 : 2;
        rec.put("result", code);
        if (code != 0) return reply(false, "", String.valueOf(code));
        String uToken = UUID.randomUUID().toString();
        sessions.put(uToken, person);
        JsonObject res = new JsonObject();
        JsonObject time = new JsonObject();
        time.addProperty("time", String.valueOf(System.currentTimeMillis() + data.get("clockOffsetMin").getAsLong() * 60000L));
        time.add("timeZone", data.get("timeZone"));
        res.add("timeInfo", time);
        JsonObject p = strip(person);
        p.addProperty("token", "tk-" + person.get("id").getAsString());
        res.add("person", p);
        JsonObject e = strip(exam);
        e.addProperty("startTime", e.get("startTime").getAsString());
        e.addProperty("endTime", e.get("endTime").getAsString());
        res.add("exam", e);
        JsonObject alg = data.getAsJsonObject("algorithm").deepCopy();
        alg.addProperty("uri", url());
        alg.addProperty("bakUri", url());
        res.add("algorithm", alg);
        res.add("broadcast", data.get("broadcast"));
        res.addProperty("uToken", uToken);
        return ok(res);
    }

    /** 0 when the person may log in now, else the app's refusal code (4..9). */
    private int refusal(JsonObject exam, JsonObject person) {
        long now = System.currentTimeMillis();
        if (now < exam.get("startTime").getAsLong() - data.get("loginOpensMin").getAsLong() * 60000L) return 4;
        boolean upload = now >= exam.get("uploadStartTime").getAsLong() && now <= exam.get("uploadEndTime").getAsLong();
        if (now > exam.get("endTime").getAsLong() + exam.get("delayTime").getAsLong() && !upload) return 5;
        if (flag(person, "submitted")) return 7;
        if (flag(person, "abandoned")) return 9;
        if (person.get("remainLogin").getAsInt() <= 0) return 8;
        if (flag(person, "online")) return 6;
        return 0;
    }

    /** Keeps the person's state; a "broadcast" heartbeat gets the live messages now due, once each. */
    private Object status(String event, JsonObject exam, JsonObject person) {
        if (person == null) return "";
        switch (event) {
            case "online":
                if (!flag(person, "online")) person.addProperty("remainLogin", Math.max(0, person.get("remainLogin").getAsInt() - 1));
                person.addProperty("online", true);
                break;
            case "abort_exam":
                person.addProperty("abandoned", true);
                person.addProperty("online", false);
                break;
            case "exit":
            case "offline":
            case "go_back":
                person.addProperty("online", false);
                break;
            case "broadcast": {
                JsonArray due = new JsonArray();
                for (JsonElement e : broadcasts(exam)) {
                    JsonObject b = e.getAsJsonObject();
                    if (flag(b, "live") && b.get("sendTime").getAsLong() <= System.currentTimeMillis()
                            && delivered.add(person.get("id").getAsString() + "/" + b.get("id").getAsString())) {
                        due.add(audio(b, false));
                    }
                }
                return due;
            }
            default:
        }
        return "";
    }

    private MockResponse ossInfo(JsonObject exam, String room) throws Exception {
        for (JsonElement e : exam.getAsJsonArray("persons")) {
            String own = e.getAsJsonObject().get("room").getAsString();
            if (room.equals(own) || room.startsWith(own + "-")) {
                JsonObject res = data.getAsJsonObject("oss").deepCopy();
                res.addProperty("endpoint", url().substring(0, url().length() - 1));
                res.addProperty("ossPath", "exam/" + exam.get("id").getAsString() + "/" + e.getAsJsonObject().get("id").getAsString() + "/");
                return ok(res);
            }
        }
        return reply(false, "", "2");
    }

    /** Pass when every work URL's key (path after the host) was stored by the OSS part. */
    private MockResponse submitWorks(JsonObject exam, JsonObject person, String works) throws Exception {
        JsonArray urls = JsonParser.parseString(works).getAsJsonArray();
        boolean pass = urls.size() > 0;
        for (JsonElement u : urls) {
            String s = u.getAsString();
            s = s.substring(s.indexOf('/', s.indexOf("://") + 3) + 1);
            pass &= objects.containsKey(s);
        }
        if (pass) person.addProperty("submitted", true);
        JsonObject frame = exam.getAsJsonObject(pass ? "paperPass" : "paperNopass").deepCopy();
        frame.addProperty("type", "paper");
        frame.addProperty("result", pass ? "paperPass" : "paperNopass");
        String text = GSON.toJson(frame);
        // After the reply, as the real review is: the app shows its waiting dialog first.
        later.schedule(() -> {
            synchronized (this) {
                send(person, text);
            }
        }, 300, TimeUnit.MILLISECONDS);
        return ok("");
    }

    private static JsonObject audio(JsonObject b, boolean full) {
        JsonObject a = new JsonObject();
        a.add("id", b.get("id"));
        a.addProperty("type", "mp3");
        a.add("fileUri", b.get("fileUri"));
        a.add("content", b.get("content"));
        if (full) {
            a.add("sendTime", b.get("sendTime"));
            a.add("fileName", b.get("fileName"));
        }
        return a;
    }

    private static JsonArray broadcasts(JsonObject exam) {
        return exam.has("broadcasts") ? exam.getAsJsonArray("broadcasts") : new JsonArray();
    }

    private List<JsonObject> exams() {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("exams")) l.add(e.getAsJsonObject());
        return l;
    }

    private List<JsonObject> persons() {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject x : exams()) for (JsonElement p : x.getAsJsonArray("persons")) l.add(p.getAsJsonObject());
        return l;
    }

    private static JsonObject find(Iterable<?> list, String key, String value) {
        for (Object o : list) {
            JsonObject j = ((JsonElement) o).getAsJsonObject();
            if (j.has(key) && j.get(key).getAsString().equals(value)) return j;
        }
        return null;
    }

    private static boolean flag(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    private static JsonObject strip(JsonObject o) {
        JsonObject c = o.deepCopy();
        for (String k : SERVER_ONLY) c.remove(k);
        return c;
    }

    /** md5 of the Gson JSON of the body with "authKey" added, top-level keys sorted (as the app signs). */
    static String sign(JsonObject body) throws Exception {
        TreeMap<String, JsonElement> sorted = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : body.entrySet()) sorted.put(e.getKey(), e.getValue());
        sorted.put("authKey", new JsonPrimitive(AES_KEY));
        JsonObject o = new JsonObject();
        sorted.forEach(o::add);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(GSON.toJson(o).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static String enc(String s) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(c.doFinal(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static MockResponse ok(Object data) throws Exception {
        return reply(true, data instanceof String ? (String) data : GSON.toJson(data), "");
    }

    private static MockResponse reply(boolean code, String data, String message) throws Exception {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("data", code ? enc(data) : data);
        o.addProperty("message", enc(message));
        return json(o);
    }

    // ---- WebSocket ----

    private MockResponse socket(String uToken) {
        if (!sessions.containsKey(uToken)) return new MockResponse().setResponseCode(403);
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                synchronized (ExamServer.this) {
                    sockets.put(uToken, ws);
                    for (String f : pending.getOrDefault(uToken, Collections.emptyList())) ws.send(f);
                    pending.remove(uToken);
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                synchronized (ExamServer.this) {
                    sockets.remove(uToken, ws);
                }
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                onClosed(ws, 0, null);
            }
        });
    }

    /** To the person's open sockets; a session whose socket is not open yet gets it on open. */
    private void send(JsonObject person, String frame) {
        for (Map.Entry<String, JsonObject> s : sessions.entrySet()) {
            if (s.getValue() != person) continue;
            WebSocket ws = sockets.get(s.getKey());
            if (ws != null) ws.send(frame);
            else pending.computeIfAbsent(s.getKey(), k -> new ArrayList<>()).add(frame);
        }
    }

    private static String frame(String type, String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty(key, value);
        return GSON.toJson(o);
    }

    // ---- algorithm server: api/v1/* ----

    private MockResponse algorithm(String name, RecordedRequest r) throws Exception {
        String body = r.getBody().readUtf8();
        JsonObject alg = data.getAsJsonObject("algorithm");
        String auth = r.getHeader("Authorization");
        if (!auth(body, alg.get("key").getAsString(), alg.get("secret").getAsString()).equals(auth)
                && !auth(body, "exam-app", "exam-app-secret").equals(auth)) {
            return new MockResponse().setResponseCode(401);
        }
        JsonObject in = JsonParser.parseString(body).getAsJsonObject();
        Map<String, Object> rec = MAPS.fromJson(in, new TypeToken<Map<String, Object>>() {}.getType());
        record(name, rec);
        BufferedImage img = in.has("img") ? image(in.get("img").getAsString()) : null;
        JsonObject res = new JsonObject();
        res.addProperty("code", 0);
        if (name.startsWith("face/")) {
            boolean pass = img != null && spread(img) > 8;
            res.addProperty("code", img == null ? -1 : 0);
            res.addProperty("confidence", pass ? 0.9f : 0.1f);
            JsonArray th = new JsonArray();
            th.add(0.6);
            res.add("thresholds", th);
            res.addProperty("is_fake", false);
            rec.put("result", pass);
        } else if (name.equals("qrcode/scan")) {
            String text = img == null ? "" : qr(img);
            res.addProperty("data", text);
            rec.put("result", text);
        }
        return json(res);
    }

    private static String auth(String body, String key, String secret) throws Exception {
        String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.UTF_8)));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return key + ":" + Base64.getEncoder().encodeToString(mac.doFinal(md5.getBytes(StandardCharsets.UTF_8)));
    }

    private static BufferedImage image(String base64) {
        try {
            return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        } catch (Exception e) {
            return null;
        }
    }

    /** Standard deviation of the luminance: near 0 for a blank frame. */
    private static double spread(BufferedImage img) {
        double sum = 0, sq = 0;
        int n = 0;
        for (int y = 0; y < img.getHeight(); y += 2) {
            for (int x = 0; x < img.getWidth(); x += 2) {
                int c = img.getRGB(x, y);
                double l = 0.299 * (c >> 16 & 255) + 0.587 * (c >> 8 & 255) + 0.114 * (c & 255);
                sum += l;
                sq += l * l;
                n++;
            }
        }
        double mean = sum / n;
        return Math.sqrt(Math.max(0, sq / n - mean * mean));
    }

    private static String qr(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        try {
            BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, img.getRGB(0, 0, w, h, null, 0, w))));
            return new MultiFormatReader().decode(bits, Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (Exception e) {
            return "";
        }
    }

    // ---- OSS (path style: /<bucket>/<key>) ----

    private MockResponse oss(RecordedRequest r, HttpUrl u) throws Exception {
        List<String> seg = u.pathSegments();
        // Objects are kept by key alone and the bucket is dropped, so one key in two buckets is
        // one object here; OSS keeps buckets apart and answers NoSuchBucket for a bucket that does
        // not exist.
        String bucket = seg.get(0), key = String.join("/", seg.subList(1, seg.size()));
        String id = u.queryParameter("uploadId");
        // The Authorization header is never read, so unsigned or wrongly signed requests are
        // served; OSS refuses them on a private bucket.
        MockResponse m = new MockResponse().setHeader("x-oss-request-id", UUID.randomUUID().toString());
        switch (r.getMethod()) {
            case "POST":
                if (u.queryParameterNames().contains("uploads")) {
                    id = UUID.randomUUID().toString().replace("-", "");
                    uploads.put(id, new TreeMap<>());
                    return xml(m, "InitiateMultipartUploadResult", "Bucket", bucket, "Key", key, "UploadId", id);
                }
                // Completion ignores the part list that OSS takes from the request body and joins
                // every part uploaded under this id in part-number order; unlike OSS, it does not
                // check that the upload id belongs to this key.
                if (!uploads.containsKey(id)) return xml(m.setResponseCode(404), "Error", "Code", "NoSuchUpload");
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (byte[] part : uploads.remove(id).values()) all.write(part);
                objects.put(key, all.toByteArray());
                return xml(m, "CompleteMultipartUploadResult", "Location", url() + bucket + "/" + key,
                        "Bucket", bucket, "Key", key, "ETag", "\"" + md5Hex(all.toByteArray()) + "\"");
            case "PUT": {
                byte[] b = r.getBody().readByteArray();
                // On OSS a PUT without an uploadId is PutObject and stores the body; here it gets
                // NoSuchUpload, the same as an unknown id.
                if (uploads.containsKey(id)) uploads.get(id).put(Integer.parseInt(u.queryParameter("partNumber")), b);
                else return xml(m.setResponseCode(404), "Error", "Code", "NoSuchUpload");
                return m.setHeader("ETag", "\"" + md5Hex(b) + "\"");
            }
            case "GET":
            case "HEAD": {
                byte[] b = objects.get(key);
                if (b == null) return xml(m.setResponseCode(404), "Error", "Code", "NoSuchKey");
                m.setHeader("ETag", "\"" + md5Hex(b) + "\"").setHeader("Content-Type", "application/octet-stream");
                return r.getMethod().equals("GET") ? m.setBody(new okio.Buffer().write(b)) : m.setHeader("Content-Length", b.length);
            }
            default:
                // DELETE gets 405 here, so objects and unfinished uploads are never removed; OSS
                // uses DELETE for DeleteObject and AbortMultipartUpload.
                return m.setResponseCode(405);
        }
    }

    /**
     * Error bodies built here carry only Code; OSS error replies also carry Message, RequestId and
     * HostId.
     */
    private static MockResponse xml(MockResponse m, String root, String... kv) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">");
        for (int i = 0; i < kv.length; i += 2) s.append('<').append(kv[i]).append('>').append(kv[i + 1]).append("</").append(kv[i]).append('>');
        return m.setHeader("Content-Type", "application/xml").setBody(s.append("</").append(root).append('>').toString());
    }

    private static String md5Hex(byte[] b) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) hex.append(String.format("%02X", x));
        return hex.toString();
    }

    // ---- hosted files ----

    /** An edited photo, else a short silent MP3 (*.mp3) or a plain PNG (photos, masks, paper images). */
    private MockResponse file(String name) throws IOException {
        if (files.containsKey(name)) return bytes(files.get(name), "image/jpeg");
        if (name.endsWith(".mp3")) {
            byte[] mp3 = new byte[417 * 20]; // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz frames with empty side info
            for (int i = 0; i < mp3.length; i += 417) {
                mp3[i] = (byte) 0xFF;
                mp3[i + 1] = (byte) 0xFB;
                mp3[i + 2] = (byte) 0x90;
                mp3[i + 3] = (byte) 0x64;
            }
            return bytes(mp3, "audio/mpeg");
        }
        int rgb = name.hashCode() & 0x7F7F7F | 0x404040;
        return bytes(png(64, 64, rgb, name.startsWith("mask") ? 0x60 : 0xFF), "image/png");
    }

    static byte[] png(int w, int h, int rgb, int alpha) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    z.write(rgb >> 16);
                    z.write(rgb >> 8);
                    z.write(rgb);
                    z.write(alpha);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 6, 0, 0, 0}).array());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.write(ByteBuffer.allocate(4).putInt(body.length).array());
        out.write(t);
        out.write(body);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A one-page PDF showing one line of text (ASCII). */
    static byte[] pdf(String text) {
        String content = "BT /F1 16 Tf 72 760 Td (" + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder s = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", s.length()));
            s.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int start = s.length();
        s.append(xref).append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return s.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
