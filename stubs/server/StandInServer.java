// A stand-in of the app's back-end server written for this project. It keeps in memory what the
// app sends (accounts, sessions, pods and items, comments, likes, follows, permissions, reports,
// activity), stores uploaded files in a folder under a temp dir, and answers the app's calls from
// that, in the request and response shapes the app's code reads. Sessions are cookies.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

    static final String COOKIE = "solrarex_session";
    private static final Map<String, StandInServer> BY_URL = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final File fileDir;

    // --- what the app sent, all guarded by "this"
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> loginTokens = new HashMap<>();
    private final Map<String, Item> nodes = new LinkedHashMap<>();
    private final List<CommentRec> comments = new ArrayList<>();
    private final List<Perm> perms = new ArrayList<>();
    private final List<News> news = new ArrayList<>();
    private final List<Map<String, Object>> reports = new ArrayList<>();
    private final List<String> resetRequests = new ArrayList<>();
    private int seq;

    static final class Account {
        String uuid, userName, displayName, email, password, created;
        String website = "", city = "", title = "", bio = "", company = "", pic = "";
        int verificationMails;
        final LinkedHashSet<String> follows = new LinkedHashSet<>();    // user uuids
        final LinkedHashSet<String> pods = new LinkedHashSet<>();       // followed pod scids
    }

    static final class Item {
        String scid, parent, pod, type, owner, created, modified, modifiedBy;
        String title = "", summary = "", keywords = "", addMode = "NORMAL", content = "", image = "", filename = "", artist = "";
        boolean enabled = true, isPublic = true, hidden;
        long size;
        int length = -1, views;
        final Set<String> viewers = new HashSet<>();
        final LinkedHashSet<String> likers = new LinkedHashSet<>();
    }

    static final class CommentRec {
        String uuid, scid, author, body, created;
    }

    static final class Perm {
        int id, level;
        String scid, user, email;
    }

    static final class News {
        int id;
        String type, actor, user2, node, comment, commentId, created;
        final List<String> children = new ArrayList<>();
    }

    // ------------------------------------------------------------------ start / stop

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        fileDir = Files.createTempDirectory("standin-files").toFile();
        fileDir.deleteOnExit();
    }

    /**
     * Starts the server on httpPort (0 = any free port), and once per JVM the TLS sign-in host on
     * port 443; sets the javax.net.ssl.trustStore* properties of this JVM so the app trusts it.
     */
    public static StandInServer start(int httpPort) throws IOException {
        SignInHost.ensureStarted();
        final StandInServer s = new StandInServer(httpPort);
        BY_URL.put(s.base, s);
        // Started from a daemon thread so the dispatcher is a daemon and never keeps a test JVM up.
        Thread starter = new Thread(s.http::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return s;
    }

    public String url() {
        return base;
    }

    /** The review requests (reports) received so far: kind (user, node, comment), target, by, comment. */
    public synchronized List<Map<String, Object>> reports() {
        return new ArrayList<>(reports);
    }

    public void stop() {
        BY_URL.remove(base);
        http.stop(0);
        pool.shutdownNow();
    }

    /** Key store of the sign-in host (PKCS12), for a JVM that must trust it. */
    public static String trustStorePath() {
        return SignInHost.keyStorePath();
    }

    public static String trustStorePassword() {
        return SignInHost.keyStorePassword();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("server.port", "8741"));
        StandInServer s = start(port);
        System.out.println("StandInServer at " + s.url() + ", sign-in host https://localhost:" + SignInHost.PORT
                + ", trust store " + trustStorePath() + " (PKCS12, password " + trustStorePassword() + ")");
        Thread.currentThread().join();
    }

    static StandInServer byUrl(String url) {
        return url == null ? null : BY_URL.get(url);
    }

    // ------------------------------------------------------------------ HTTP plumbing

    static final class Reply {
        int status = 200;
        Object json = Collections.emptyMap();
        byte[] raw;
        String type = "application/json; charset=utf-8";
        final Map<String, String> headers = new LinkedHashMap<>();
    }

    static Reply ok(Object json) {
        Reply r = new Reply();
        r.json = json;
        return r;
    }

    static Reply err(int status, String message) {
        Reply r = ok(Json.obj("errors", List.of(Json.obj("message", message))));
        r.status = status;
        return r;
    }

    /** One request: decoded path segments, query (the last of a repeated name wins), body. */
    static final class Req {
        final HttpExchange ex;
        final String method, path;
        final String[] seg;
        final Map<String, String> q;
        final byte[] body;
        private Map<String, Object> json;
        final Map<String, byte[]> parts = new LinkedHashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        private String jsonPart;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            List<String> s = new ArrayList<>();
            for (String p : path.split("/")) {
                if (!p.isEmpty()) {
                    s.add(URLDecoder.decode(p.replace("+", "%2B"), StandardCharsets.UTF_8));
                }
            }
            seg = s.toArray(new String[0]);
            q = parseForm(ex.getRequestURI().getRawQuery());
            body = ex.getRequestBody().readAllBytes();
        }

        static Map<String, String> parseForm(String raw) {
            Map<String, String> m = new LinkedHashMap<>();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                }
            }
            return m;
        }

        String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v;
        }

        String cookie(String name) {
            for (String line : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                for (String c : line.split(";")) {
                    int eq = c.indexOf('=');
                    if (eq > 0 && c.substring(0, eq).trim().equals(name)) {
                        // Version 1 cookies come quoted (name="value"; $Path="/").
                        return c.substring(eq + 1).trim().replace("\"", "");
                    }
                }
            }
            return null;
        }

        /** The body as an object: JSON, form fields, or the JSON part of a multipart body. */
        Map<String, Object> json() {
            if (json != null) {
                return json;
            }
            String ct = header("Content-Type").toLowerCase(Locale.ROOT);
            String text = new String(body, StandardCharsets.UTF_8);
            if (ct.startsWith("multipart/")) {
                readMultipart(header("Content-Type"));
            } else {
                json = Json.parseObject(text);
                if (json == null && (text.contains("=") || ct.startsWith("application/x-www-form-urlencoded"))) {
                    json = new LinkedHashMap<>(parseForm(text));
                }
            }
            if (json == null) {
                json = new LinkedHashMap<>();
            }
            return json;
        }

        private void readMultipart(String contentType) {
            String boundary = null;
            for (String p : contentType.split(";")) {
                p = p.trim();
                if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                    boundary = p.substring(9).replace("\"", "");
                }
            }
            if (boundary == null) {
                return;
            }
            String all = new String(body, StandardCharsets.ISO_8859_1);
            String delim = "--" + boundary;
            int at = all.indexOf(delim);
            Map<String, Object> fields = new LinkedHashMap<>();
            while (at >= 0) {
                int start = at + delim.length();
                if (all.startsWith("--", start)) {
                    break;
                }
                int headEnd = all.indexOf("\r\n\r\n", start);
                int next = headEnd < 0 ? -1 : all.indexOf("\r\n" + delim, headEnd + 4);
                if (next < 0) {
                    break;
                }
                String head = all.substring(start, headEnd);
                String name = attr(head, "name");
                String fileName = attr(head, "filename");
                byte[] data = new byte[next - headEnd - 4];
                System.arraycopy(body, headEnd + 4, data, 0, data.length);
                if (name != null) {
                    String text = new String(data, StandardCharsets.UTF_8);
                    Map<String, Object> obj = fileName == null ? Json.parseObject(text) : null;
                    if (obj != null && (json == null || "json".equals(name))) {
                        json = obj;
                        jsonPart = name;
                    } else {
                        parts.put(name, data);
                        fileNames.put(name, fileName == null || fileName.isEmpty() ? name : fileName);
                        if (fileName == null) {
                            fields.put(name, text);
                        }
                    }
                }
                at = next + 2;
            }
            if (json == null) {
                json = fields;
            }
            if (jsonPart != null) {
                parts.remove(jsonPart);
            }
        }

        private static String attr(String head, String key) {
            for (String line : head.split("\r\n")) {
                if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition")) {
                    continue;
                }
                for (String p : line.split(";")) {
                    p = p.trim();
                    if (p.startsWith(key + "=")) {
                        return p.substring(key.length() + 1).replace("\"", "");
                    }
                }
            }
            return null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply rep;
        try {
            Req r = new Req(ex);
            synchronized (this) {
                rep = route(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            rep = err(500, String.valueOf(e));
        }
        for (Map.Entry<String, String> h : rep.headers.entrySet()) {
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        byte[] data = rep.raw != null ? rep.raw : Json.write(rep.json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", rep.type);
        ex.sendResponseHeaders(rep.status, "HEAD".equals(ex.getRequestMethod()) ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (!"HEAD".equals(ex.getRequestMethod())) {
                os.write(data);
            }
        }
    }

    private Reply route(Req r) throws IOException {
        String m = r.method;
        String[] s = r.seg;
        int n = s.length;
        String p0 = n > 0 ? s[0] : "";
        String p1 = n > 1 ? s[1] : "";
        boolean get = "GET".equals(m), post = "POST".equals(m), put = "PUT".equals(m), delete = "DELETE".equals(m);
        Account me = viewer(r);
        if ("files".equals(p0) && n == 3 && get) {
            return serveFile(s[1], s[2]);
        }
        if ("post_user".equals(p0) && post) {
            return signUp(r);
        }
        if ("username_available".equals(p0)) {
            String u = r.q.getOrDefault("username", "");
            String msg = u.isEmpty() ? "Username is required" : byName(u) != null && byName(u) != me ? "Username is already taken" : null;
            return ok(Json.obj("errors", msg == null ? List.of() : List.of(Json.obj("message", msg))));
        }
        if ("email_available".equals(p0)) {
            String e = r.q.getOrDefault("email", "");
            String msg = !e.contains("@") ? "Enter a valid email address" : byEmail(e) != null && byEmail(e) != me ? "Email address is already registered" : null;
            return ok(Json.obj("errors", msg == null ? List.of() : List.of(Json.obj("message", msg))));
        }
        if ("login".equals(p0) && "privateid".equals(p1)) {
            Reply rep = new Reply();
            rep.status = 302;
            rep.headers.put("Location", "https://localhost/signin?app_id=solrarex&return_to="
                    + URLEncoder.encode(base, StandardCharsets.UTF_8));
            return rep;
        }
        if ("login".equals(p0) && "complete".equals(p1)) {
            String uuid = loginTokens.remove(r.q.getOrDefault("token", ""));
            if (uuid == null) {
                return err(401, "Login expired");
            }
            Reply rep = ok(Json.obj("user", userJson(accounts.get(uuid), accounts.get(uuid))));
            rep.headers.put("Set-Cookie", newSession(r, uuid));
            return rep;
        }
        if ("api".equals(p0) && n == 3 && "reset".equals(s[2]) && post) {
            Account a = byEmail(str(r.json(), "email"));
            if (a == null) {
                return err(404, "No account with that email address");
            }
            resetRequests.add(a.uuid);
            return ok(Json.obj("message", "Password reset instructions were sent to " + a.email));
        }
        if ("files".equals(p0) || "x".equals(p0)) {
            return err(404, "Not found");
        }
        if (me == null) {
            return err(401, "Not logged in");
        }
        switch (p0) {
            case "home":
                if (n == 1) {
                    return ok(Json.obj("user", userJson(me, me)));
                }
                if ("activity_feed".equals(p1)) {
                    return feed(r, me, x -> x.actor.equals(me.uuid) || me.follows.contains(x.actor) || me.uuid.equals(x.user2)
                            || (x.node != null && nodes.containsKey(x.node) && (me.uuid.equals(podOwner(x.node)) || me.pods.contains(nodes.get(x.node).pod))));
                }
                if ("followed_vaults".equals(p1)) {
                    if (get) {
                        return podList(r, me, followedPods(me, me));
                    }
                    String scid = n > 2 ? s[2] : str(r.json(), "pod_scid");
                    Item pod = nodes.get(scid);
                    if (pod == null || !"POD".equals(pod.type)) {
                        return err(404, "No such vault");
                    }
                    if (!canSee(me, pod)) {
                        return err(403, "Not allowed");
                    }
                    if (post && me.pods.add(scid)) {
                        addNews("FOLLOWED_NODE", me.uuid, null, scid);
                    } else if (delete) {
                        me.pods.remove(scid);
                    }
                    return ok(Json.obj("node", nodeJson(pod, me, 0)));
                }
                break;
            case "resend_verification_email":
                me.verificationMails++;
                return ok(Json.obj("message", "A verification email was sent to " + me.email));
            case "user_profile":
                Account who = accounts.get(n > 2 ? s[2] : "");
                if (who == null) {
                    return err(404, "No such user");
                }
                if ("get".equals(p1)) {
                    return ok(Json.obj("user", userJson(who, me)));
                }
                if ("update".equals(p1) && who == me) {
                    return updateProfile(r, me);
                }
                return err(403, "Not allowed");
            case "n":
                return nodeRoute(r, me);
            case "vaults":
                List<Item> pods = new ArrayList<>();
                String owner = r.q.get("user_uuid");
                for (Item it : newestFirst(nodes.values())) {
                    if (!"POD".equals(it.type)) {
                        continue;
                    }
                    if ("mine".equals(p1) ? me.uuid.equals(it.owner)
                            : "shared_with_edit".equals(p1) ? level(me, it) == 300
                            : "explore".equals(p1) && canSee(me, it) && (owner != null ? owner.equals(it.owner) : it.isPublic)) {
                        pods.add(it);
                    }
                }
                return podList(r, me, pods);
            case "users":
                Account u = accounts.get(p1);
                if (u == null) {
                    return err(404, "No such user");
                }
                if (n == 3 && "followed_vaults".equals(s[2])) {
                    return podList(r, me, followedPods(u, me));
                }
                if (n == 3 && "activity_feed".equals(s[2])) {
                    return feed(r, me, x -> x.actor.equals(u.uuid));
                }
                break;
            case "collections":
                return collections(r, me);
            case "search":
                return search(r, me);
            case "followers":
                Account target = accounts.get(n > 2 ? s[2] : "");
                if (target == null) {
                    return err(404, "No such user");
                }
                if ("follow_user".equals(p1)) {
                    if (target != me && me.follows.add(target.uuid)) {
                        addNews("FOLLOWED_USER", me.uuid, target.uuid, null);
                    }
                    return ok(Json.obj("user", userJson(target, me)));
                }
                if ("unfollow_user".equals(p1)) {
                    me.follows.remove(target.uuid);
                    return ok(Json.obj("user", userJson(target, me)));
                }
                if ("get_users_followed_by".equals(p1)) {
                    List<Account> l = new ArrayList<>();
                    for (String id : target.follows) {
                        l.add(accounts.get(id));
                    }
                    return userPage(r, me, l);
                }
                break;
            case "comments": {
                CommentRec c = comment(p1);
                if (c == null) {
                    return err(404, "No such comment");
                }
                if (n == 3 && "review_requests".equals(s[2]) && post) {
                    return report(r, me, "comment", c.uuid);
                }
                if (n == 2 && delete) {
                    if (!canDeleteComment(me, c)) {
                        return err(403, "Not allowed");
                    }
                    comments.remove(c);
                    news.removeIf(x -> c.uuid.equals(x.commentId));
                    return ok(Json.obj());
                }
                break;
            }
            case "u":
                if (n == 3 && "review_requests".equals(s[2]) && post) {
                    Account a = byName(p1);
                    return a == null ? err(404, "No such user") : report(r, me, "user", a.uuid);
                }
                break;
            case "notifications":
                return notification(p1, me);
            default:
                if (n == 2 && "followers".equals(p1) && get) {
                    Account a = byName(p0);
                    if (a == null) {
                        return err(404, "No such user");
                    }
                    List<Account> l = new ArrayList<>();
                    for (Account f : accounts.values()) {
                        if (f.follows.contains(a.uuid)) {
                            l.add(f);
                        }
                    }
                    return userPage(r, me, l);
                }
        }
        return err(404, "Not found");
    }

    // ------------------------------------------------------------------ accounts and sessions

    private Account viewer(Req r) {
        String token = r.cookie(COOKIE);
        return token == null ? null : accounts.get(sessions.get(token));
    }

    private String newSession(Req r, String uuid) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, uuid);
        // The domain is named, as the app saves it with the cookie and sets it again on a later start.
        String host = r.ex.getRequestHeaders().getFirst("Host");
        return COOKIE + "=" + token + "; Path=/; Domain=" + (host == null ? "127.0.0.1" : host.replaceAll(":\\d+$", ""));
    }

    private Account byName(String name) {
        for (Account a : accounts.values()) {
            if (a.userName.equalsIgnoreCase(name)) {
                return a;
            }
        }
        return null;
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email == null ? "" : email.trim())) {
                return a;
            }
        }
        return null;
    }

    private Reply signUp(Req r) {
        Map<String, Object> f = r.json();
        String userName = str(f, "user_name", "").trim(), email = str(f, "email_address", "").trim();
        String password = str(f, "password", ""), password2 = str(f, "password2");
        Map<String, Object> errors = new LinkedHashMap<>();
        if (userName.isEmpty()) {
            errors.put("user_name", "Username is required");
        } else if (!userName.matches("[a-zA-Z0-9_]+")) {
            errors.put("user_name", "Only letters, numbers and _ are allowed");
        } else if (byName(userName) != null) {
            errors.put("user_name", "Username is already taken");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+")) {
            errors.put("email_address", "Enter a valid email address");
        } else if (byEmail(email) != null) {
            errors.put("email_address", "Email address is already registered");
        }
        if (password.isEmpty()) {
            errors.put("password", "Password is required");
        } else if (password2 != null && !password2.equals(password)) {
            errors.put("password2", "Passwords do not match");
        }
        if (!errors.isEmpty()) {
            // Field errors come with status 200: the app reads them only from a successful reply.
            return ok(Json.obj("errors", errors));
        }
        Account a = new Account();
        a.uuid = UUID.randomUUID().toString();
        a.userName = userName;
        a.email = email;
        a.password = password;
        a.displayName = str(f, "display_name", "").trim().isEmpty() ? userName : str(f, "display_name").trim();
        a.website = str(f, "website", "");
        a.created = now();
        accounts.put(a.uuid, a);
        addNews("REGISTRATION", a.uuid, null, null);
        Reply rep = ok(Json.obj("user", userJson(a, a), "is_logged_in", true));
        rep.headers.put("Set-Cookie", newSession(r, a.uuid));
        return rep;
    }

    /** Called by the sign-in host: the URL that logs the account in, or null for bad credentials. */
    synchronized String signIn(String email, String password) {
        Account a = byEmail(email);
        if (a == null && email != null) {
            a = byName(email.trim());
        }
        if (a == null || password == null || !a.password.equals(password)) {
            return null;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        loginTokens.put(token, a.uuid);
        return base + "/login/complete?token=" + token;
    }

    private Reply updateProfile(Req r, Account me) throws IOException {
        Map<String, Object> f = r.json();
        String name = str(f, "user_name");
        if (name != null && !name.trim().isEmpty()) {
            Account other = byName(name.trim());
            if (other != null && other != me) {
                return ok(Json.obj("errors", List.of(Json.obj("code", 125, "message", "Username already in use."))));
            }
            me.userName = name.trim();
        }
        me.displayName = str(f, "display_name", me.displayName);
        me.title = str(f, "title", me.title);
        me.company = str(f, "company_name", me.company);
        me.bio = str(f, "bio", me.bio);
        me.website = str(f, "website", me.website);
        me.city = str(f, "city", me.city);
        if (!r.parts.isEmpty()) {
            String part = r.parts.keySet().iterator().next();
            me.pic = saveFile(r.fileNames.get(part), r.parts.get(part));
        } else if (str(f, "profile_pic") != null && !str(f, "profile_pic").isEmpty()) {
            me.pic = saveFile("profile_pic.jpg", Base64.getMimeDecoder().decode(str(f, "profile_pic")));
        }
        return ok(Json.obj("user", userJson(me, me)));
    }

    private Map<String, Object> userJson(Account a, Account viewer) {
        int pods = 0, followedPods = 0, followers = 0;
        for (Item it : nodes.values()) {
            if ("POD".equals(it.type) && a.uuid.equals(it.owner) && canSee(viewer, it)) {
                pods++;
            }
        }
        for (String scid : a.pods) {
            followedPods += nodes.containsKey(scid) ? 1 : 0;
        }
        for (Account f : accounts.values()) {
            followers += f.follows.contains(a.uuid) ? 1 : 0;
        }
        Map<String, Object> m = Json.obj("uuid", a.uuid, "user_name", a.userName, "display_name", a.displayName,
                "profile_url", base + "/" + a.userName, "profile_pic_url", a.pic, "website", a.website,
                "city", a.city, "title", a.title, "bio", a.bio, "customer_name", a.company,
                "community_id", 1, "community_user_level", "NORMAL",
                "community", Json.obj("scid", "rW9mw", "name", "SolraRex", "branding", "", "color", "",
                        "color_mode", "", "image_url", "", "url", base + "/c/rW9mw",
                        "members_url", base + "/c/rW9mw/members", "created", "2015-01-01T00:00:00+0000"),
                "email_address_verified", false, "pod_count", pods, "follower_count", followers,
                "followed_user_count", a.follows.size(), "followed_layout_count", followedPods,
                "profile_links", List.of(), "created", a.created);
        if (a == viewer) {
            m.put("email_address", a.email);
        }
        return m;
    }

    private Reply userPage(Req r, Account me, List<Account> list) {
        List<Object> all = new ArrayList<>();
        for (Account a : list) {
            if (a != null) {
                all.add(userJson(a, me));
            }
        }
        return page(r, "users", all);
    }

    // ------------------------------------------------------------------ nodes

    private Item podOf(Item it) {
        return it == null ? null : nodes.get(it.pod);
    }

    private String podOwner(String scid) {
        Item pod = podOf(nodes.get(scid));
        return pod == null ? null : pod.owner;
    }

    /** 0 owner, else the permission held on the node's pod (300 edit, 200 list, 100 view), -1 none. */
    private int level(Account v, Item it) {
        Item pod = podOf(it);
        if (v == null || pod == null) {
            return -1;
        }
        if (v.uuid.equals(pod.owner)) {
            return 0;
        }
        for (Perm p : perms) {
            if (p.scid.equals(pod.scid) && (v.uuid.equals(p.user) || (p.user == null && v.email.equalsIgnoreCase(p.email)))) {
                return p.level;
            }
        }
        return -1;
    }

    private boolean canEdit(Account v, Item it) {
        int l = level(v, it);
        return l == 0 || l == 300 || (v != null && v.uuid.equals(it.owner));
    }

    private boolean canAdd(Account v, Item it) {
        return canEdit(v, it) || (canSee(v, it) && ("ADD".equals(it.addMode) || "SUBMIT".equals(it.addMode)));
    }

    private boolean canSee(Account v, Item it) {
        Item pod = podOf(it);
        return pod != null && (canEdit(v, it) || ((level(v, it) >= 0 || pod.isPublic) && pod.enabled && it.enabled));
    }

    private List<Item> children(Item parent, Account v) {
        List<Item> l = new ArrayList<>();
        for (Item it : nodes.values()) {
            if (parent.scid.equals(it.parent) && canSee(v, it)) {
                l.add(it);
            }
        }
        return l;
    }

    private static List<Item> newestFirst(Iterable<Item> items) {
        List<Item> l = new ArrayList<>();
        for (Item it : items) {
            l.add(0, it);
        }
        return l;
    }

    private Map<String, Object> nodeJson(Item it, Account v, int depth) {
        Account by = accounts.get(it.owner), mod = accounts.get(it.modifiedBy);
        int commentCount = 0, followers = 0;
        for (CommentRec c : comments) {
            commentCount += c.scid.equals(it.scid) ? 1 : 0;
        }
        for (Account a : accounts.values()) {
            followers += a.pods.contains(it.scid) ? 1 : 0;
        }
        Map<String, Object> m = Json.obj("scid", it.scid, "type", it.type, "title", it.title, "summary", it.summary,
                "keywords", it.keywords, "pod_scid", it.pod, "profile_url", base + "/x/" + it.scid,
                "user_uuid", it.owner, "user_display_name", by.displayName, "user_profile_url", base + "/" + by.userName,
                "created_by_user_uuid", by.uuid, "created_by_user_display_name", by.displayName,
                "created_by_user_profile_url", base + "/" + by.userName, "created_by_user_profile_pic_url", by.pic,
                "created", it.created,
                "last_modified_by_user_uuid", mod.uuid, "last_modified_by_user_display_name", mod.displayName,
                "last_modified_by_user_profile_url", base + "/" + mod.userName, "last_modified_by_user_profile_pic_url", mod.pic,
                "last_modified", it.modified,
                "is_enabled", it.enabled, "is_public", it.isPublic, "is_hidden", it.hidden,
                "is_following", v != null && v.pods.contains(it.scid), "can_edit", canEdit(v, it), "can_add", canAdd(v, it),
                "can_load", true, "can_enable", canEdit(v, it), "has_viewed", v != null && it.viewers.contains(v.uuid),
                "view_count", it.views, "follower_count", followers, "comment_count", commentCount,
                "like_count", it.likers.size(), "is_liked", v != null && it.likers.contains(v.uuid),
                "add_mode", it.addMode, "content_url", it.content, "image_url", it.image,
                "original_filename", it.filename, "filesize", it.size, "length", it.length, "artist", it.artist);
        if (it.parent != null) {
            m.put("parent_scid", it.parent);
        }
        if (depth > 0 && ("POD".equals(it.type) || "FOLDER".equals(it.type))) {
            List<Object> kids = new ArrayList<>();
            for (Item c : children(it, v)) {
                kids.add(nodeJson(c, v, 0));
            }
            m.put("children", kids);
        }
        return m;
    }

    private Reply nodeRoute(Req r, Account me) throws IOException {
        String[] s = r.seg;
        String m = r.method;
        if (s.length == 1 && "POST".equals(m)) {
            return createNode(r, me, null);
        }
        if (s.length < 3 || !"_".equals(s[2])) {
            return err(404, "Not found");
        }
        Item it = nodes.get(s[1]);
        if (it == null) {
            return err(404, "No such item");
        }
        if (!canSee(me, it)) {
            return err(403, "Not allowed");
        }
        String what = s.length > 3 ? s[3] : "";
        switch (what + " " + m) {
            case " GET":
                return ok(Json.obj("node", nodeJson(it, me, intParam(r, "depth", 0))));
            case " POST":
                return canAdd(me, it) ? createNode(r, me, it) : err(403, "Not allowed");
            case " PUT":
                return canEdit(me, it) ? updateNode(r, me, it) : err(403, "Not allowed");
            case " DELETE":
                if (!canEdit(me, it)) {
                    return err(403, "Not allowed");
                }
                deleteNode(it);
                return ok(Json.obj());
            case "image DELETE":
                if (!canEdit(me, it)) {
                    return err(403, "Not allowed");
                }
                it.image = "";
                touch(it, me);
                return ok(Json.obj("node", nodeJson(it, me, 0)));
            case "views POST":
                it.views++;
                it.viewers.add(me.uuid);
                return ok(Json.obj("node", nodeJson(it, me, 0)));
            case "followers GET": {
                List<Account> l = new ArrayList<>();
                for (Account a : accounts.values()) {
                    if (a.pods.contains(it.scid)) {
                        l.add(a);
                    }
                }
                return userPage(r, me, l);
            }
            case "likes POST":
                if (it.likers.add(me.uuid)) {
                    addNews("LIKED_NODE", me.uuid, null, it.scid);
                }
                return ok(Json.obj("node", nodeJson(it, me, 0)));
            case "likes DELETE":
                it.likers.remove(me.uuid);
                return ok(Json.obj("node", nodeJson(it, me, 0)));
            case "likes GET": {
                List<Account> l = new ArrayList<>();
                for (String id : it.likers) {
                    l.add(0, accounts.get(id));
                }
                return userPage(r, me, l);
            }
            case "comments GET": {
                List<Object> l = new ArrayList<>();
                for (CommentRec c : comments) {
                    if (c.scid.equals(it.scid)) {
                        l.add(0, commentJson(c, me));
                    }
                }
                return page(r, "comments", l);
            }
            case "comments POST": {
                String body = str(r.json(), "body", "").trim();
                if (body.isEmpty()) {
                    return err(400, "A comment needs text");
                }
                CommentRec c = new CommentRec();
                c.uuid = UUID.randomUUID().toString();
                c.scid = it.scid;
                c.author = me.uuid;
                c.body = body;
                c.created = now();
                comments.add(c);
                News x = addNews("COMMENT_ON_NODE", me.uuid, null, it.scid);
                x.comment = body;
                x.commentId = c.uuid;
                return ok(Json.obj("comment", commentJson(c, me)));
            }
            case "activity_feed GET":
                return feed(r, me, x -> x.node != null && nodes.containsKey(x.node) && isWithin(nodes.get(x.node), it.scid));
            case "permissions GET":
            case "permissions POST":
            case "permissions PUT":
            case "permissions DELETE":
                return canEdit(me, it) ? permissions(r, me, podOf(it)) : err(403, "Not allowed");
            case "review_requests POST":
                return report(r, me, "node", it.scid);
            default:
                return err(404, "Not found");
        }
    }

    private boolean isWithin(Item it, String scid) {
        for (Item x = it; x != null; x = x.parent == null ? null : nodes.get(x.parent)) {
            if (x.scid.equals(scid)) {
                return true;
            }
        }
        return false;
    }

    private Reply createNode(Req r, Account me, Item parent) throws IOException {
        Map<String, Object> f = r.json();
        Item it = new Item();
        do {
            it.scid = randomScid();
        } while (nodes.containsKey(it.scid));
        String type = str(f, "type");
        it.type = parent == null ? "POD" : type == null || type.isEmpty() || "null".equals(type) ? null : type.toUpperCase(Locale.ROOT);
        it.parent = parent == null ? null : parent.scid;
        it.pod = parent == null ? it.scid : parent.pod;
        it.owner = me.uuid;
        it.created = now();
        applyFields(r, it, me);
        if (it.type == null) {
            it.type = typeFromName(it.filename);
        }
        nodes.put(it.scid, it);
        if (parent == null) {
            addNews("PUBLISH", me.uuid, null, it.scid);
        } else if (!"FOLDER".equals(it.type)) {
            // Leaf items (not folders) added to the same container one after another form one "added" entry.
            News last = news.isEmpty() ? null : news.get(news.size() - 1);
            if (last != null && "ADDED_NODES".equals(last.type) && last.actor.equals(me.uuid) && parent.scid.equals(last.node)) {
                last.children.add(it.scid);
            } else {
                addNews("ADDED_NODES", me.uuid, null, parent.scid).children.add(it.scid);
            }
        }
        return ok(Json.obj("node", nodeJson(it, me, 1)));
    }

    private Reply updateNode(Req r, Account me, Item it) throws IOException {
        String dest = str(r.json(), "parent_scid");
        if (dest != null && it.parent != null && !dest.equals(it.parent)) {
            Item to = nodes.get(dest);
            if (to == null || !canAdd(me, to) || isWithin(to, it.scid)) {
                return err(400, "Cannot move there");
            }
            it.parent = to.scid;
            for (Item x : nodes.values()) {
                if (isWithin(x, it.scid)) {
                    x.pod = to.pod;
                }
            }
        }
        applyFields(r, it, me);
        return ok(Json.obj("node", nodeJson(it, me, 1)));
    }

    /** Copies the fields the app sends (strings, or booleans as JSON or text) and the files it names. */
    private void applyFields(Req r, Item it, Account me) throws IOException {
        Map<String, Object> f = r.json();
        it.title = str(f, "title", it.title);
        it.summary = str(f, "summary", it.summary);
        it.keywords = str(f, "keywords", it.keywords);
        it.addMode = str(f, "add_mode", it.addMode);
        it.artist = str(f, "artist", it.artist);
        it.content = str(f, "content_url", it.content);
        it.enabled = bool(f, "is_enabled", it.enabled);
        it.isPublic = bool(f, "is_public", it.isPublic);
        it.hidden = bool(f, "is_hidden", it.hidden);
        String contentRef = str(f, "content_src_url", ""), imageRef = str(f, "image_src_url", "");
        if (contentRef.startsWith("cid:") && r.parts.containsKey(contentRef.substring(4))) {
            String part = contentRef.substring(4);
            it.filename = r.fileNames.get(part);
            it.size = r.parts.get(part).length;
            it.content = saveFile(it.filename, r.parts.get(part));
            if (it.type == null) {
                it.type = typeFromName(it.filename);
            }
            if ("PHOTO".equals(it.type)) {
                it.image = it.content;
            }
        }
        if (imageRef.startsWith("cid:") && r.parts.containsKey(imageRef.substring(4))) {
            String part = imageRef.substring(4);
            it.image = saveFile(r.fileNames.get(part), r.parts.get(part));
        }
        touch(it, me);
    }

    private void touch(Item it, Account me) {
        it.modified = now();
        it.modifiedBy = me.uuid;
    }

    private static String typeFromName(String name) {
        String ext = name == null || !name.contains(".") ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (ext.matches("jpe?g|png|gif|bmp|webp|tiff?|psd|ico|icns|pct|heic")) {
            return "PHOTO";
        }
        if (ext.matches("mp4|m4v|mov|3gp|webm|mkv|avi")) {
            return "VIDEO";
        }
        if (ext.matches("mp3|m4a|aac|wav|ogg|flac|amr")) {
            return "AUDIO";
        }
        return "pdf".equals(ext) ? "PDF" : "FILE";
    }

    private void deleteNode(Item it) {
        Set<String> gone = new HashSet<>();
        for (Item x : nodes.values()) {
            if (isWithin(x, it.scid)) {
                gone.add(x.scid);
            }
        }
        nodes.keySet().removeAll(gone);
        comments.removeIf(c -> gone.contains(c.scid));
        perms.removeIf(p -> gone.contains(p.scid));
        for (Account a : accounts.values()) {
            a.pods.removeAll(gone);
        }
        for (Iterator<News> i = news.iterator(); i.hasNext(); ) {
            News x = i.next();
            x.children.removeAll(gone);
            if (gone.contains(x.node) || ("ADDED_NODES".equals(x.type) && x.children.isEmpty())) {
                i.remove();
            }
        }
    }

    // ------------------------------------------------------------------ lists

    private List<Item> followedPods(Account a, Account viewer) {
        List<Item> l = new ArrayList<>();
        for (String scid : a.pods) {
            Item pod = nodes.get(scid);
            if (pod != null && canSee(viewer, pod)) {
                l.add(0, pod);
            }
        }
        return l;
    }

    /** {"nodes": [...]} from limit and offset_scid (the last scid the app holds). */
    private Reply podList(Req r, Account me, List<Item> pods) {
        int from = 0;
        String after = r.q.get("offset_scid");
        for (int k = 0; after != null && k < pods.size(); k++) {
            if (pods.get(k).scid.equals(after)) {
                from = k + 1;
            }
        }
        int limit = intParam(r, "limit", Integer.MAX_VALUE);
        List<Object> l = new ArrayList<>();
        for (int k = from; k < pods.size() && l.size() < limit; k++) {
            l.add(nodeJson(pods.get(k), me, 0));
        }
        return ok(Json.obj("nodes", l));
    }

    /** A page of items by limit and offset, with an absolute next_page_url ("" on the last page). */
    private Reply page(Req r, String key, List<Object> all) {
        int limit = intParam(r, "limit", Integer.MAX_VALUE), offset = Math.max(0, intParam(r, "offset", 0));
        int end = (int) Math.min(all.size(), (long) offset + limit);
        String next = "";
        if (end < all.size()) {
            Map<String, String> q = new LinkedHashMap<>(r.q);
            q.put("limit", Integer.toString(limit));
            q.put("offset", Integer.toString(end));
            next = base + r.path + "?" + formEncode(q);
        }
        return ok(Json.obj(key, offset >= all.size() ? List.of() : all.subList(offset, end), "next_page_url", next));
    }

    private Reply collections(Req r, Account me) {
        int count = intParam(r, "item_count", 6);
        List<Object> mine = new ArrayList<>(), followed = new ArrayList<>();
        for (Item it : newestFirst(nodes.values())) {
            if ("POD".equals(it.type) && me.uuid.equals(it.owner) && mine.size() < count) {
                mine.add(nodeJson(it, me, 0));
            }
        }
        for (Item it : followedPods(me, me)) {
            if (followed.size() < count) {
                followed.add(nodeJson(it, me, 0));
            }
        }
        return ok(Json.obj("collections", List.of(
                Json.obj("id", 1, "name", "My Vaults", "subtype", "MINE", "url", "/vaults/mine",
                        "empty_string", "You have not made a vault yet.", "items", mine),
                Json.obj("id", 2, "name", "Following", "subtype", "FOLLOWED", "url", "/home/followed_vaults",
                        "empty_string", "You do not follow any vaults yet.", "items", followed))));
    }

    private Reply search(Req r, Account me) {
        String type = r.q.getOrDefault("type", "all"), q = r.q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        List<Object> hits = new ArrayList<>();
        if (!"vault".equals(type)) {
            for (Account a : accounts.values()) {
                if ((a.userName + " " + a.displayName).toLowerCase(Locale.ROOT).contains(q)) {
                    hits.add(Json.obj("type", "user", "uuid", a.uuid, "title", a.displayName, "subtitle", a.userName,
                            "description", a.bio, "image_url", a.pic));
                }
            }
        }
        if (!"user".equals(type)) {
            for (Item it : newestFirst(nodes.values())) {
                if ("POD".equals(it.type) && canSee(me, it) && (it.isPublic || level(me, it) >= 0)
                        && (it.title + " " + it.summary + " " + it.keywords).toLowerCase(Locale.ROOT).contains(q)) {
                    hits.add(Json.obj("type", "vault", "uuid", it.scid, "title", it.title,
                            "subtitle", accounts.get(it.owner).displayName, "description", it.summary,
                            "image_url", it.image, "node", nodeJson(it, me, 0)));
                }
            }
        }
        int limit = Math.max(1, intParam(r, "limit", 10)), pageNo = Math.max(1, intParam(r, "page", 1));
        int from = (int) Math.min(hits.size(), (long) (pageNo - 1) * limit);
        return ok(Json.obj("hits", hits.size(), "results", hits.subList(from, Math.min(hits.size(), from + limit))));
    }

    // ------------------------------------------------------------------ comments, permissions, reports

    private CommentRec comment(String uuid) {
        for (CommentRec c : comments) {
            if (c.uuid.equals(uuid)) {
                return c;
            }
        }
        return null;
    }

    private boolean canDeleteComment(Account me, CommentRec c) {
        return me.uuid.equals(c.author) || me.uuid.equals(podOwner(c.scid));
    }

    private Map<String, Object> commentJson(CommentRec c, Account me) {
        Account a = accounts.get(c.author);
        return Json.obj("uuid", c.uuid, "body", c.body, "created", c.created, "url", base + "/comments/" + c.uuid,
                "can_delete", canDeleteComment(me, c),
                "user", Json.obj("uuid", a.uuid, "user_name", a.userName, "display_name", a.displayName,
                        "profile_url", base + "/" + a.userName, "profile_pic_url", a.pic));
    }

    private Reply permissions(Req r, Account me, Item pod) {
        String m = r.method;
        if ("GET".equals(m)) {
            List<Object> l = new ArrayList<>();
            for (Perm p : perms) {
                if (p.scid.equals(pod.scid)) {
                    l.add(permJson(p, me));
                }
            }
            return ok(Json.obj("permissions", l));
        }
        Map<String, Object> f = r.json();
        int level = intValue(f.get("permission"), 300);
        if ("POST".equals(m)) {
            String name = str(f, "user_name"), email = str(f, "email_address");
            Account a = name != null ? byName(name.trim()) : byEmail(email);
            if (a == null && (name != null || email == null || !email.contains("@"))) {
                return err(404, "No user matching " + (name != null ? name : email));
            }
            if (a != null && a.uuid.equals(pod.owner)) {
                return err(400, "The owner already has access");
            }
            Perm p = null;
            for (Perm x : perms) {
                if (x.scid.equals(pod.scid) && (a != null ? a.uuid.equals(x.user) : x.user == null && x.email.equalsIgnoreCase(email))) {
                    p = x;
                }
            }
            if (p == null) {
                p = new Perm();
                p.id = ++seq;
                p.scid = pod.scid;
                p.user = a == null ? null : a.uuid;
                p.email = a == null ? email.trim() : a.email;
                perms.add(p);
                if (a != null) {
                    addNews("INVITED_TO_POD", me.uuid, a.uuid, pod.scid);
                }
            }
            p.level = level;
            return ok(Json.obj("permission", permJson(p, me)));
        }
        Perm p = null;
        for (Perm x : perms) {
            if (r.seg.length == 5 && x.scid.equals(pod.scid) && Integer.toString(x.id).equals(r.seg[4])) {
                p = x;
            }
        }
        if (p == null) {
            return err(404, "No such permission");
        }
        if ("DELETE".equals(m)) {
            perms.remove(p);
            return ok(Json.obj());
        }
        p.level = level;
        return ok(Json.obj("permission", permJson(p, me)));
    }

    private Map<String, Object> permJson(Perm p, Account me) {
        Map<String, Object> m = Json.obj("url", base + "/n/" + p.scid + "/_/permissions/" + p.id, "permission", p.level);
        if (p.user != null) {
            m.put("user", userJson(accounts.get(p.user), me));
        } else {
            m.put("invite", Json.obj("email_address", p.email));
        }
        return m;
    }

    private Reply report(Req r, Account me, String kind, String id) {
        Map<String, Object> f = r.json();
        Map<String, Object> rep = Json.obj("id", ++seq, "kind", kind, "target", id, "by", me.uuid,
                "reason", str(f, "reason", ""), "comment", str(f, "comment", ""),
                "created", now());
        reports.add(rep);
        return ok(Json.obj("review_request", rep));
    }

    // ------------------------------------------------------------------ activity

    private News addNews(String type, String actor, String user2, String node) {
        News x = new News();
        x.id = ++seq;
        x.type = type;
        x.actor = actor;
        x.user2 = user2;
        x.node = node;
        x.created = now();
        news.add(x);
        return x;
    }

    private Reply feed(Req r, Account me, java.util.function.Predicate<News> which) {
        int limit = intParam(r, "limit", 10), offset = intParam(r, "offset_id", -1);
        boolean newer = "NEWER_THAN".equals(r.q.get("direction"));
        List<Object> l = new ArrayList<>();
        for (int k = news.size() - 1; k >= 0 && l.size() < limit; k--) {
            News x = news.get(k);
            if (offset >= 0 && (newer ? x.id <= offset : x.id >= offset)) {
                continue;
            }
            if (which.test(x) && (x.node == null || canSee(me, nodes.get(x.node)))) {
                l.add(newsJson(x, me));
            }
        }
        return ok(Json.obj("news", l));
    }

    private Map<String, Object> newsJson(News x, Account me) {
        Map<String, Object> m = Json.obj("id", x.id, "type", x.type, "timestamp", x.created, "note", "",
                "user1", userJson(accounts.get(x.actor), me));
        if (x.user2 != null) {
            m.put("user2", userJson(accounts.get(x.user2), me));
        }
        if (x.node != null) {
            m.put("node", nodeJson(nodes.get(x.node), me, 0));
        }
        if (x.comment != null) {
            m.put("comment", Json.obj("body", x.comment));
        }
        List<Object> kids = new ArrayList<>();
        for (String scid : x.children) {
            if (canSee(me, nodes.get(scid))) {
                kids.add(nodeJson(nodes.get(scid), me, 0));
            }
        }
        m.put("children", kids);
        return m;
    }

    /** The push packet of an activity entry: /notifications/<activity id>. */
    private Reply notification(String id, Account me) {
        for (News x : news) {
            if (Integer.toString(x.id).equals(id)) {
                Item node = nodes.get(x.children.isEmpty() ? x.node : x.children.get(0));
                String type;
                switch (x.type) {
                    case "FOLLOWED_USER": type = "FOLLOWED_YOU"; break;
                    case "FOLLOWED_NODE": type = "FOLLOWED_YOUR_POD"; break;
                    case "ADDED_NODES": type = "ADDS_POD_CONTENT"; break;
                    case "COMMENT_ON_NODE": type = "COMMENTS_ON_YOUR_POD_CONTENT"; break;
                    case "LIKED_NODE": type = node != null && "POD".equals(node.type) ? "LIKED_YOUR_POD" : "LIKED_YOUR_POD_CONTENT"; break;
                    default: type = x.type;
                }
                Map<String, Object> m = Json.obj("id", x.id, "notification_type", type, "user", userJson(accounts.get(x.actor), me));
                if (node != null) {
                    m.put("node", nodeJson(node, me, 0));
                }
                return ok(Json.obj("notification", m));
            }
        }
        return err(404, "No such notification");
    }

    // ------------------------------------------------------------------ files

    private String saveFile(String name, byte[] data) throws IOException {
        String clean = name == null ? "file" : name.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        if (clean.isEmpty() || clean.startsWith(".")) {
            clean = "file" + clean;
        }
        File dir = new File(fileDir, Integer.toString(++seq));
        dir.mkdirs();
        dir.deleteOnExit();
        Files.write(new File(dir, clean).toPath(), data);
        new File(dir, clean).deleteOnExit();
        return base + "/files/" + seq + "/" + clean;
    }

    private Reply serveFile(String id, String name) throws IOException {
        File f = new File(new File(fileDir, id), name);
        if (!id.matches("[0-9]+") || name.contains("/") || name.startsWith(".") || !f.isFile()) {
            return err(404, "No such file");
        }
        Reply r = new Reply();
        r.raw = Files.readAllBytes(f.toPath());
        String type = URLConnection.guessContentTypeFromName(name);
        r.type = type == null ? "application/octet-stream" : type;
        return r;
    }

    // ------------------------------------------------------------------ small helpers

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static String randomScid() {
        String chars = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < 6; k++) {
            b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return b.toString();
    }

    static String str(Map<String, Object> m, String key) {
        Object o = m.get(key);
        return o == null ? null : String.valueOf(o);
    }

    static String str(Map<String, Object> m, String key, String fallback) {
        String v = str(m, key);
        return v == null ? fallback : v;
    }

    static boolean bool(Map<String, Object> m, String key, boolean fallback) {
        Object o = m.get(key);
        return o == null ? fallback : o instanceof Boolean ? (Boolean) o : "true".equalsIgnoreCase(o.toString().trim());
    }

    static int intValue(Object o, int fallback) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return o == null ? fallback : Integer.parseInt(o.toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static int intParam(Req r, String name, int fallback) {
        return intValue(r.q.get(name), fallback);
    }

    private static String formEncode(Map<String, String> q) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (b.length() > 0) {
                b.append('&');
            }
            b.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return b.toString();
    }
}
