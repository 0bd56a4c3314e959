/* Stand-in for the app's REST server (WSConfig.API_URL, every endpoint of WebService): users, photos, likes,
 * reports and greetings kept in memory; settings, IAPs and flagged words from /stubserver/data.json. It speaks
 * HTTPS only, with the self-signed certificate (for 127.0.0.1 and localhost) in /stubserver/stubserver.p12. */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs each request on the pool but handles it under the instance lock. request() reads the query
 * and any url-encoded or multipart body into a Req, and dispatch() runs the first route whose
 * regex and method match. serve() then sends JSON, a Raw's bytes, or a message with the Fail
 * status: 404 for an unknown path, 405 for a wrong method, 500 for other errors. Users and likes
 * get ids of list size + 1. Recent users and likes come ten at a time, newest first by date
 * string, with the last date sent back as the cursor. Public synchronized methods let tests block
 * users, change settings and read copies of the records.
 */
public class StubServer {
    /** Date format of every time field (created, explored) and of the cursors the app sends back; JVM time zone. */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    static final String API = "/dm_me/api/v1", PHOTOS = "/dm_me/photos/";
    static final int PAGE = 10, GREETINGS = 5;
    static final Gson GSON = new Gson();
    static final char[] KEY_STORE_PASSWORD = "stubserver".toCharArray();

    public static class User {
        public int id, gender, seeking, premium, upgrade, is_blocked;
        public String name = "", email = "", birthday = "", photo = "", os_id = "", qb_id = "", created = "", explored = "";
        transient String password = "", device_id = "";
    }
    public static class Like {
        public int id, receiver_id, sender_id;
        public String receiver_os_id, sender_name, sender_photo, sender_qb_id, created;
    }
    public static class Report { public int user_id, receiver_id; public String created; }
    public static class Flag { public int user_id; public String flaggedword_id; }
    public static class Greeting { public int sender_id, receiver_id; public String message, created; }

    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }
    static class Raw {
        final String type; final byte[] bytes;
        Raw(String type, byte[] bytes) { this.type = type; this.bytes = bytes; }
    }
    static class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, Raw> files = new HashMap<>();
        String host;
        Matcher m;
        int id() { return Integer.parseInt(m.group(1)); }
        String s(String k) { String v = p.get(k); return v == null ? "" : v; }
        int i(String k) {
            try { return Integer.parseInt(s(k).trim()); } catch (NumberFormatException e) { throw new Fail(400, "Invalid " + k); }
        }
    }
    interface Handler { Object handle(Req r); }

    private final HttpsServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final JsonObject data;
    private final List<Object[]> routes = new ArrayList<>();
    private final List<User> users = new ArrayList<>();
    private final List<Like> likes = new ArrayList<>();
    private final List<Report> reports = new ArrayList<>();
    private final List<Flag> flags = new ArrayList<>();
    private final List<Greeting> greetings = new ArrayList<>();
    private final Map<String, Raw> photos = new HashMap<>();
    private final Random random = new Random();

    private StubServer(int port) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/stubserver/data.json");
        if (in == null) throw new IllegalStateException("/stubserver/data.json is not on the class path");
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        routes();
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls()));
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();
    }

    private static SSLContext tls() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/stubserver.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEY_STORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEY_STORE_PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static StubServer start(int port) throws IOException { return new StubServer(port); }
    public int port() { return http.getAddress().getPort(); }
    public void stop() { http.stop(0); pool.shutdownNow(); }

    public synchronized void block(int userId) { user(userId).is_blocked = 1; }
    public synchronized List<Report> reports() { return new ArrayList<>(reports); }
    public synchronized List<Flag> flaggedUsers() { return new ArrayList<>(flags); }
    public synchronized List<Like> likes() { return new ArrayList<>(likes); }
    public synchronized List<Greeting> greetings() { return new ArrayList<>(greetings); }
    /** Tests only: sets one of the server's settings (chat_alert, review_alert, boost_alert). */
    public synchronized void setting(String name, int value) { data.getAsJsonObject("settings").addProperty(name, value); }

    public static void main(String[] args) throws Exception {
        StubServer s = start(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("dmme.port", "8080")));
        System.out.println("StubServer listening on https://127.0.0.1:" + s.port() + API);
        Thread.currentThread().join();
    }

    private void on(String method, String path, Handler h) { routes.add(new Object[]{method, Pattern.compile(path), h}); }

    private void routes() {
        on("GET", API + "/iaps", r -> data.get("iaps"));
        on("GET", API + "/settings", r -> data.get("settings"));
        on("GET", API + "/flaggedwords", r -> data.get("flaggedwords"));
        on("POST", API + "/flagged-user", r -> {
            Flag f = new Flag();
            f.user_id = r.i("user_id");
            f.flaggedword_id = r.s("flaggedword_id");
            flags.add(f);
            return "Flagged user recorded";
        });
        on("GET", API + "/users/device", r -> {
            JsonObject o = new JsonObject();
            User u = find(x -> x.device_id.equals(r.s("device_id")) && !x.device_id.isEmpty());
            o.addProperty("name", u == null ? "" : u.name);
            return o;
        });
        on("POST", API + "/users/signin", r -> {
            User u = find(x -> x.name.equalsIgnoreCase(r.s("user_name").trim()));
            if (u == null || !u.password.equals(r.s("user_password"))) throw new Fail(401, "Invalid username or password");
            return allowed(u);
        });
        on("POST", API + "/users", r -> {
            String name = r.s("user_name").trim();
            if (name.isEmpty() || r.s("user_password").isEmpty()) throw new Fail(400, "Username and password are required");
            if (find(x -> x.name.equalsIgnoreCase(name)) != null) throw new Fail(409, "This username is already taken");
            String device = r.s("user_device_id");
            if (find(x -> x.is_blocked == 1 && !device.isEmpty() && x.device_id.equals(device)) != null)
                throw new Fail(403, "This device is blocked");
            User u = new User();
            u.id = users.size() + 1;
            u.name = name;
            u.email = r.s("user_email");
            u.password = r.s("user_password");
            u.birthday = r.s("user_birthday");
            u.gender = r.i("user_gender");
            u.seeking = r.i("user_seeking");
            u.qb_id = r.s("user_qb_id");
            u.os_id = r.s("user_os_id");
            u.device_id = device;
            u.created = u.explored = now();
            users.add(u);
            return u;
        });
        on("GET", API + "/users/messages", r -> {
            caller(r.i("user_id"));
            Set<String> ids = new HashSet<>();
            for (String id : r.s("qb_ids").split(",")) ids.add(id.trim());
            List<JsonObject> out = new ArrayList<>();
            for (User u : users) if (!u.qb_id.isEmpty() && ids.contains(u.qb_id)) out.add(fields(u, "id", "name", "photo", "qb_id"));
            return out;
        });
        on("GET", API + "/users/(\\d+)", r -> user(r.id()));
        on("PUT", API + "/users/(\\d+)/onesignal", r -> { user(r.id()).os_id = r.s("user_os_id"); return msg("OneSignal id updated"); });
        on("PUT", API + "/users/(\\d+)/premium", r -> { caller(r.id()).premium = r.i("premium_type"); return msg("Premium updated"); });
        on("PUT", API + "/users/(\\d+)/upgrade", r -> { caller(r.id()).upgrade = r.i("upgrade_type"); return msg("Upgrade updated"); });
        on("PUT", API + "/users/(\\d+)/boost", r -> { caller(r.id()).explored = now(); return msg("Your profile has been boosted"); });
        on("POST", API + "/users/(\\d+)/report", r -> {
            Report rep = new Report();
            rep.user_id = caller(r.id()).id;
            rep.receiver_id = user(r.i("receiver_id")).id;
            rep.created = now();
            reports.add(rep);
            return msg("User reported");
        });
        on("POST", API + "/users/(\\d+)/photos", r -> {
            User u = caller(r.id());
            Raw photo = r.files.get("photo");
            if (photo == null || photo.bytes.length == 0) throw new Fail(400, "No photo was sent");
            String name = u.id + "-" + (photos.size() + 1) + ".jpg";
            photos.put(name, photo);
            u.photo = "https://" + r.host + PHOTOS + name;
            return msg(u.photo);
        });
        on("GET", PHOTOS + "([\\w.-]+)", r -> {
            Raw photo = photos.get(r.m.group(1));
            if (photo == null) throw new Fail(404, "Photo not found");
            return photo;
        });
        on("GET", API + "/users/(\\d+)/recent", r -> {
            User me = caller(r.id());
            int gender = r.i("gender");
            String last = r.s("last_explored");
            List<User> found = new ArrayList<>();
            for (User u : users)
                if (u != me && u.gender != gender && (last.isEmpty() || u.explored.compareTo(last) < 0)) found.add(u);
            found.sort((a, b) -> a.explored.equals(b.explored) ? b.id - a.id : b.explored.compareTo(a.explored));
            List<JsonObject> out = new ArrayList<>();
            for (User u : found.subList(0, Math.min(PAGE, found.size()))) {
                JsonObject o = fields(u, "id", "name", "photo", "os_id", "qb_id", "explored");
                o.addProperty("is_liked", liked(me.id, u.id) ? 1 : 0);
                out.add(o);
            }
            return out;
        });
        on("GET", API + "/users/(\\d+)/send-random-messages", r -> {
            User me = caller(r.id());
            List<User> others = new ArrayList<>();
            for (User u : users) if (u != me && u.gender != me.gender && u.is_blocked == 0) others.add(u);
            Collections.shuffle(others, random);
            others = others.subList(0, Math.min(GREETINGS, others.size()));
            for (User u : others) {
                Greeting g = new Greeting();
                g.sender_id = me.id;
                g.receiver_id = u.id;
                g.message = "Hi " + u.name + ", I'm " + me.name + ". Want to chat?";
                g.created = now();
                greetings.add(g);
            }
            return msg("Your greeting was sent to " + others.size() + (others.size() == 1 ? " user" : " users"));
        });
        on("POST", API + "/likes", r -> {
            User sender = caller(r.i("sender_id")), receiver = user(r.i("receiver_id"));
            if (sender == receiver) throw new Fail(400, "You can't like yourself");
            if (liked(sender.id, receiver.id)) return msg("Already liked");
            Like l = new Like();
            l.id = likes.size() + 1;
            l.receiver_id = receiver.id;
            l.receiver_os_id = r.s("receiver_os_id");
            l.sender_id = sender.id;
            l.sender_name = r.s("sender_name");
            l.sender_photo = r.s("sender_photo");
            l.sender_qb_id = r.s("sender_qb_id");
            l.created = now();
            likes.add(l);
            return msg("Liked");
        });
        on("GET", API + "/likes/(\\d+)", r -> {
            int id = caller(r.id()).id;
            String last = r.s("last_created");
            List<Like> found = new ArrayList<>();
            for (Like l : likes) if (l.receiver_id == id && (last.isEmpty() || l.created.compareTo(last) < 0)) found.add(l);
            found.sort((a, b) -> a.created.equals(b.created) ? b.id - a.id : b.created.compareTo(a.created));
            return new ArrayList<>(found.subList(0, Math.min(PAGE, found.size())));
        });
    }

    private User find(java.util.function.Predicate<User> test) {
        for (User u : users) if (test.test(u)) return u;
        return null;
    }
    private User user(int id) {
        User u = find(x -> x.id == id);
        if (u == null) throw new Fail(404, "User not found");
        return u;
    }
    private User caller(int id) { return allowed(user(id)); }
    private static User allowed(User u) {
        if (u.is_blocked == 1) throw new Fail(403, "Your account has been blocked");
        return u;
    }
    private boolean liked(int sender, int receiver) {
        for (Like l : likes) if (l.sender_id == sender && l.receiver_id == receiver) return true;
        return false;
    }
    private static JsonObject fields(User u, String... names) {
        JsonObject all = GSON.toJsonTree(u).getAsJsonObject(), out = new JsonObject();
        for (String n : names) out.add(n, all.get(n));
        return out;
    }
    private static JsonObject msg(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return o;
    }
    static String now() { return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date()); }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        Object out;
        try {
            Req r = request(ex);
            synchronized (this) { out = dispatch(ex.getRequestMethod(), ex.getRequestURI().getPath(), r); }
        } catch (Fail f) {
            status = f.status;
            out = msg(f.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            out = msg(String.valueOf(e));
        }
        Raw raw = out instanceof Raw ? (Raw) out : new Raw("application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", raw.type);
        ex.sendResponseHeaders(status, raw.bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(raw.bytes); }
    }

    private Object dispatch(String method, String path, Req r) {
        boolean pathFound = false;
        for (Object[] route : routes) {
            Matcher m = ((Pattern) route[1]).matcher(path);
            if (!m.matches()) continue;
            pathFound = true;
            if (!route[0].equals(method)) continue;
            r.m = m;
            return ((Handler) route[2]).handle(r);
        }
        throw pathFound ? new Fail(405, "Method not allowed") : new Fail(404, "Not found");
    }

    private Req request(HttpExchange ex) throws IOException {
        Req r = new Req();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.host = host == null ? "127.0.0.1:" + port() : host;
        parseForm(ex.getRequestURI().getRawQuery(), r.p);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        }
        byte[] body = buf.toByteArray();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) parseForm(new String(body, StandardCharsets.UTF_8), r.p);
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/") && b.find()) parseMultipart(body, b.group(1), r.files);
        return r;
    }

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, Raw> into) {
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0) - 2;
        while (pos >= -2) {
            int start = pos + delim.length;
            if (start + 2 > body.length || body[start] == '-') return;
            int headEnd = indexOf(body, blank, start), next = indexOf(body, delim, Math.max(headEnd, start));
            if (headEnd < 0 || next < 0) return;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head), type = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(head);
            if (name.find())
                into.put(name.group(1), new Raw(type.find() ? type.group(1) : "application/octet-stream", Arrays.copyOfRange(body, headEnd + 4, next)));
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
