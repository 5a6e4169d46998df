package com.lanviza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the vendor's session server, which can't be had here. A small HTTPS
 * server on 127.0.0.1 that serves every call the SDK makes:
 * every call is a POST, form-urlencoded or multipart/form-data, routed on the last path segment.
 * It knows the app tokens a test adds, issues a session token per start, and keeps what arrives
 * per session (event batches, screenshots, identities, end times) plus feedback and crash reports,
 * for a test or the example to read back. Its key is the PKCS12 file named by the system property
 * {@code stub.keystore}, with the password {@code javax.net.ssl.trustStorePassword}.
 */
public class StubServer {

    /** One recorded event: {"id","type","ts","data"?}; {@link #meta()} is data.type of a meta event. */
    public static class Event {
        public final int id;
        public final int type;
        public final double ts;
        public final JSONObject data;

        Event(JSONObject json) {
            id = json.optInt("id");
            type = json.optInt("type");
            ts = json.optDouble("ts", -1);
            data = json.optJSONObject("data");
        }

        public int meta() {
            return type == 16 && data != null ? data.optInt("type", -1) : -1;
        }

        @Override
        public String toString() {
            return "{type " + type + ", ts " + ts + ", data " + data + "}";
        }
    }

    /** A screenshot upload: its form fields and the image part (AES-encrypted when encrypted). */
    public static class Screenshot {
        public final Map<String, String> fields;
        public final byte[] image;
        public final boolean encrypted;

        Screenshot(Map<String, String> fields, byte[] image, boolean encrypted) {
            this.fields = fields;
            this.image = image;
            this.encrypted = encrypted;
        }
    }

    /** A feedback upload: its fields and file parts; anonymous when sent with the app token only. */
    public static class Feedback {
        public final Map<String, String> fields;
        public final Map<String, byte[]> files;
        public final boolean anonymous;

        Feedback(Map<String, String> fields, Map<String, byte[]> files, boolean anonymous) {
            this.fields = fields;
            this.files = files;
            this.anonymous = anonymous;
        }
    }

    /** A session this server issued, with its start fields and what arrived under its token. */
    public static class Session {
        public final String token;
        public final String appToken;
        public final Map<String, String> fields;
        public final List<List<Event>> batches = new CopyOnWriteArrayList<>();
        public final List<Screenshot> screenshots = new CopyOnWriteArrayList<>();
        public final List<JSONObject> identities = new CopyOnWriteArrayList<>();
        public volatile long endTime;
        public volatile int resumed;

        Session(String token, String appToken, Map<String, String> fields) {
            this.token = token;
            this.appToken = appToken;
            this.fields = fields;
        }
    }

    private static class App {
        final int project;
        volatile String options = "";
        volatile int backgroundTimeout = 300000;
        volatile int failCode;
        volatile String appName;
        volatile long newVersion = -1;
        volatile String upgradeUrl;
        volatile String downloadUrl;
        volatile String redirect;
        volatile String expiration;

        App(int project) {
            this.project = project;
        }
    }

    private static class Tester {
        final int id;
        final String secret = UUID.randomUUID().toString();

        Tester(int id) {
            this.id = id;
        }
    }

    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Map<String, App> apps = new ConcurrentHashMap<>();
    private final Map<String, Tester> testersByDevice = new ConcurrentHashMap<>();
    private final AtomicInteger testerIds = new AtomicInteger();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final List<Session> sessionOrder = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> starts = new CopyOnWriteArrayList<>();
    private final List<Feedback> feedback = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> crashReports = new CopyOnWriteArrayList<>();
    private final List<String> ended = new CopyOnWriteArrayList<>();
    private final Collection<String> distributionTesters = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> httpErrors = new ConcurrentHashMap<>();

    /** Starts on an ephemeral port. */
    public StubServer() throws Exception {
        this(0);
    }

    /** Starts on the given port (0 = ephemeral). */
    public StubServer(int port) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The API and events base, e.g. https://127.0.0.1:PORT/services/ */
    public String baseUrl() {
        return "https://127.0.0.1:" + port() + "/services/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- configuration by a test ----

    public synchronized void addApp(String appToken) {
        apps.putIfAbsent(appToken, new App(apps.size() + 1));
    }

    /** The comma-separated option string sent to the app's sessions. */
    public void setOptions(String appToken, String options) {
        apps.get(appToken).options = options;
    }

    public void setBackgroundTimeout(String appToken, int millis) {
        apps.get(appToken).backgroundTimeout = millis;
    }

    /** Starts with a versionCode below newVersion (and no ignore-auto-update option) fail with 101. */
    public void offerUpdate(String appToken, String appName, long newVersion, String upgradeUrl, String downloadUrl) {
        App app = apps.get(appToken);
        app.appName = appName;
        app.upgradeUrl = upgradeUrl;
        app.downloadUrl = downloadUrl;
        app.newVersion = newVersion;
    }

    /** Starts of the app that don't arrive at the endpoint (full base URL) fail with 122. */
    public void redirect(String appToken, String endpoint, String expiration) {
        App app = apps.get(appToken);
        app.expiration = expiration;
        app.redirect = endpoint;
    }

    /** Starts of the app fail with this code (0 = accept them again), sending its settings. */
    public void refuseStarts(String appToken, int code) {
        apps.get(appToken).failCode = code;
    }

    /** A tester code that distributionStatus reports as enabled. */
    public void addTester(String testerCode) {
        distributionTesters.add(testerCode);
    }

    /** Answers the call (last path segment, or "*" for all) with this HTTP status; 0 clears it. */
    public void setHttpError(String call, int status) {
        if (status == 0) {
            httpErrors.remove(call);
        } else {
            httpErrors.put(call, status);
        }
    }

    /** Issues a session for a known app token, as a start does. */
    public String newSession(String appToken) {
        return open(appToken, new LinkedHashMap<>()).token;
    }

    // ---- what arrived ----

    /** The fields of every start request, accepted or not, in order. */
    public List<Map<String, String>> starts() {
        return new ArrayList<>(starts);
    }

    public List<Session> sessions() {
        return new ArrayList<>(sessionOrder);
    }

    public Session session(String token) {
        return sessions.get(token);
    }

    public List<Event> events(String token) {
        List<Event> all = new ArrayList<>();
        Session s = sessions.get(token);
        if (s != null) {
            for (List<Event> batch : s.batches) {
                all.addAll(batch);
            }
        }
        return all;
    }

    public List<Screenshot> screenshots(String token) {
        Session s = sessions.get(token);
        return s == null ? Collections.<Screenshot>emptyList() : new ArrayList<>(s.screenshots);
    }

    public List<JSONObject> identities(String token) {
        Session s = sessions.get(token);
        return s == null ? Collections.<JSONObject>emptyList() : new ArrayList<>(s.identities);
    }

    public List<Feedback> feedback() {
        return new ArrayList<>(feedback);
    }

    public List<Map<String, String>> crashReports() {
        return new ArrayList<>(crashReports);
    }

    /** Tokens of the sessions ended by endSession, in order. */
    public List<String> endedSessions() {
        return new ArrayList<>(ended);
    }

    /**
     * Calls probe every 20 ms until it gives a non-null value (a non-empty one for a collection)
     * or the time is up, and returns its last value. The probe may also drive loopers.
     */
    public <T> T await(Supplier<T> probe, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        T value = probe.get();
        while ((value == null || value instanceof Collection && ((Collection<?>) value).isEmpty())
                && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            value = probe.get();
        }
        return value;
    }

    /** The session's events that match, once there is at least one (empty after the timeout). */
    public List<Event> awaitEvents(String token, Predicate<Event> match, long timeoutMs) {
        return await(() -> {
            List<Event> found = new ArrayList<>();
            for (Event e : events(token)) {
                if (match.test(e)) {
                    found.add(e);
                }
            }
            return found;
        }, timeoutMs);
    }

    // ---- serving ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String call = path.substring(path.lastIndexOf('/') + 1);
            Integer error = httpErrors.containsKey(call) ? httpErrors.get(call) : httpErrors.get("*");
            if (error != null) {
                reply(ex, error, "error " + error);
            } else if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, "POST only");
            } else {
                Map<String, String> fields = new LinkedHashMap<>();
                Map<String, byte[]> files = new LinkedHashMap<>();
                parse(ex, fields, files);
                JSONObject answer = answer(call, fields, files, ex);
                if (answer == null) {
                    reply(ex, 404, "unknown call or token");
                } else {
                    reply(ex, 200, answer.toString());
                }
            }
        } catch (Exception e) {
            reply(ex, 400, String.valueOf(e));
        }
    }

    /** The JSON answer of a call, or null (404) for an unknown call or token. */
    private JSONObject answer(String call, Map<String, String> f, Map<String, byte[]> files, HttpExchange ex)
            throws JSONException {
        Session s = sessions.get(String.valueOf(f.get("sessionToken")));
        switch (call) {
            case "startSession":
                starts.add(f);
                return "1".equals(f.get("isOffline")) ? offlineStart(f) : start(f, ex);
            case "resumeSession":
                if (s == null) return null;
                s.resumed++;
                return ok().put("sessionToken", s.token).put("endpointAddress", baseUrl());
            case "endSession":
                if (s == null) return null;
                s.endTime = Long.parseLong(f.get("endTime"));
                ended.add(s.token);
                return ok();
            case "sendEvents":
                if (s == null) return null;
                JSONArray array = new JSONObject(f.get("data")).getJSONArray("events");
                List<Event> batch = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    batch.add(new Event(array.getJSONObject(i)));
                }
                s.batches.add(batch);
                return ok();
            case "identify":
                if (s == null) return null;
                s.identities.add(new JSONObject(f.get("data")));
                return ok();
            case "addUserFeedback":
                if (s == null) return null;
                feedback.add(new Feedback(f, files, false));
                return ok();
            case "addAnonymousUserFeedback":
                if (appOf(f) == null) return null;
                feedback.add(new Feedback(f, files, true));
                return ok();
            case "screenshot":
            case "encryptedScreenshot":
                if (s == null || !files.containsKey("screenshot")) return null;
                s.screenshots.add(new Screenshot(f, files.get("screenshot"), call.startsWith("encrypted")));
                return ok();
            case "crashReport":
                if (s == null && appOf(f) == null) return null;
                crashReports.add(f);
                return ok();
            case "distributionStatus":
                return distributionStatus(f);
            default:
                return null;
        }
    }

    private JSONObject start(Map<String, String> f, HttpExchange ex) throws JSONException {
        App app = apps.get(String.valueOf(f.get("apiKey")));
        if (app == null) {
            return fail(107);
        }
        if (app.failCode != 0) {
            return settings(fail(app.failCode), app, f);
        }
        if (app.redirect != null) {
            URI target = URI.create(app.redirect);
            if (target.getPort() != port() || !ex.getRequestURI().getPath().startsWith(target.getPath())) {
                return fail(122).put("endpoint", app.redirect).put("expiration", app.expiration);
            }
        }
        JSONObject options = new JSONObject(f.containsKey("options") ? f.get("options") : "{}");
        if (updateFor(app, number(f.get("versionCode"))) && !options.optBoolean("ignore-auto-update")) {
            return fail(101).put("appName", app.appName).put("newVersion", app.newVersion)
                    .put("upgradeUrl", app.upgradeUrl).put("downloadUrl", app.downloadUrl);
        }
        Session s = open(f.get("apiKey"), f);
        return settings(ok(), app, f).put("sessionToken", s.token).put("endpointAddress", baseUrl())
                .put("sessionUrl", "https://127.0.0.1:" + port() + "/sessions/" + s.token)
                .put("backgroundTimeUntilStopSession", app.backgroundTimeout);
    }

    /** The offline form: "identifier" is testerId-project-build-secret, from the credentials sent. */
    private JSONObject offlineStart(Map<String, String> f) throws JSONException {
        String[] id = String.valueOf(f.get("identifier")).split("-", 4);
        for (Map.Entry<String, App> entry : apps.entrySet()) {
            App app = entry.getValue();
            if (id.length < 4 || !String.valueOf(app.project).equals(id[1])) continue;
            for (Tester t : testersByDevice.values()) {
                if (String.valueOf(t.id).equals(id[0]) && t.secret.equals(id[3])) {
                    if (updateFor(app, number(id[2]))) {
                        return fail(101);
                    }
                    return ok().put("sessionToken", open(entry.getKey(), f).token).put("endpointAddress", baseUrl());
                }
            }
        }
        return fail(107);
    }

    private JSONObject distributionStatus(Map<String, String> f) throws JSONException {
        String token = String.valueOf(f.get("token"));
        Session s = sessions.get(token);
        App app = apps.get(s != null ? s.appToken : token);
        if (app == null) {
            return fail(107);
        }
        boolean update = updateFor(app, number(f.get("versionCode")));
        String url = update ? app.downloadUrl : "";
        return ok().put("enabled", distributionTesters.contains(String.valueOf(f.get("testerCode"))))
                .put("autoUpdateAvailable", update).put("downloadUrl", url);
    }

    /** What the server keeps for an app and this device: options, project, build, endpoint, credentials. */
    private JSONObject settings(JSONObject answer, App app, Map<String, String> f) throws JSONException {
        answer.put("options", app.options).put("project", app.project)
                .put("build", number(f.get("versionCode"))).put("serverEndpoint", baseUrl());
        String device = f.get("deviceId");
        if (device != null) {
            Tester t = testersByDevice.computeIfAbsent(device, d -> new Tester(testerIds.incrementAndGet()));
            answer.put("credentials", new JSONObject().put("testerId", t.id).put("secret", t.secret));
        }
        return answer;
    }

    private boolean updateFor(App app, long versionCode) {
        return app.newVersion > versionCode;
    }

    private Session open(String appToken, Map<String, String> fields) {
        if (!apps.containsKey(appToken)) {
            throw new IllegalArgumentException("unknown app token " + appToken);
        }
        Session s = new Session(UUID.randomUUID().toString(), appToken, fields);
        sessions.put(s.token, s);
        sessionOrder.add(s);
        return s;
    }

    private App appOf(Map<String, String> f) {
        String token = f.containsKey("token") ? f.get("token") : f.get("apiKey");
        return token == null ? null : apps.get(token);
    }

    private static long number(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "ok");
    }

    private static JSONObject fail(int code) throws JSONException {
        return new JSONObject().put("status", "fail").put("code", code);
    }

    /** Reads a form-urlencoded or multipart/form-data body into fields and file parts. */
    private static void parse(HttpExchange ex, Map<String, String> fields, Map<String, byte[]> files)
            throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = ex.getRequestBody().readAllBytes();
        if (type.startsWith("multipart/form-data")) {
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (!b.find()) throw new IOException("no boundary");
            // ISO-8859-1 keeps one char per byte, so image bytes survive the split
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote("--" + b.group(1)))) {
                int split = part.indexOf("\r\n\r\n");
                String head = split < 0 ? "" : part.substring(0, split).toLowerCase(Locale.ROOT);
                Matcher name = NAME.matcher(split < 0 ? "" : part.substring(0, split));
                if (!name.find()) continue;
                int end = part.endsWith("\r\n") ? part.length() - 2 : part.length();
                byte[] content = part.substring(split + 4, end).getBytes(StandardCharsets.ISO_8859_1);
                // a part with a file name or a non-text content type is a file
                if (head.contains("filename=") || head.contains("content-type:") && !head.contains("text/")) {
                    files.put(name.group(1), content);
                } else {
                    fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
