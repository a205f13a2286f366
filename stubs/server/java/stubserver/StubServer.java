/*
 * Stand-in server: replaces the store, CDN, notice, top-page and article hosts that the app names by placeholder
 * (store.bookshop.example, cdn.content.example, notice.example, www.store.example ...). It is not the real service:
 * it answers the endpoints that the app calls on one loopback port, computing each answer from the data files in
 * stubs/server/data and from what earlier requests changed (users, sessions, coins, purchases, takeover codes),
 * for as long as it runs. Start it alone with
 *   java -cp target/test-classes:$(cat target/cp.txt) stubserver.StubServer [port]
 * or from a test / the start with StubServer.start(0).pointAppHere().
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    /** The placeholder hosts that a system property of the same name points at this server. */
    public static final String[] HOSTS = {"store.bookshop.example", "cdn.content.example", "notice.example",
            "www.store.example", "www.comicapp.example", "data.example", "vr.mediation.example",
            "vr.reward-host.example"};
    public static final String SESSION_COOKIE = "_session";

    public static class User {
        public final int id;
        public final String did;
        public int coins;
        public final Set<String> purchased = new LinkedHashSet<>();
        public final List<JsonObject> coinHistory = new ArrayList<>();
        public String takeoverCode;
        public String pushToken;

        User(int id, String did, int coins) {
            this.id = id;
            this.did = did;
            this.coins = coins;
        }
    }

    private final HttpServer http;
    private final File dataDir;
    private final JsonObject catalog;
    private final Map<String, User> usersByDid = new ConcurrentHashMap<>();
    private final Map<String, User> sessions = new ConcurrentHashMap<>();
    private final Map<String, User> takeoverCodes = new ConcurrentHashMap<>();
    /** When set, /notice/app.json announces this maintenance message. */
    public volatile String maintenanceMessage;
    /** Every request line served, for tests that check what the app asked. */
    public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());
    private int nextUserId = 1000;

    private StubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.catalog = JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, "catalog.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        http.start();
    }

    /** Starts on the given loopback port (0: any free one), serving stubs/server/data. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port, new File(System.getProperty("stubserver.data", "stubs/server/data")));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String base() {
        return "http://127.0.0.1:" + port();
    }

    /** Points every placeholder host of the app at this server, over plain HTTP. */
    public StubServer pointAppHere() {
        System.setProperty("sh_naruto.scheme", "http");
        for (String host : HOSTS) {
            System.setProperty(host, "127.0.0.1:" + port());
        }
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public User user(String did) {
        return usersByDid.get(did);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server on " + server.base());
    }

    // ---- request plumbing -------------------------------------------------------------------

    static final class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
        }

        String p(String name) {
            return params.get(name);
        }

        int intParam(String name, int def) {
            try {
                return params.containsKey(name) ? Integer.parseInt(params.get(name)) : def;
            } catch (NumberFormatException e) {
                return def;
            }
        }

        String cookie(String name) {
            List<String> headers = ex.getRequestHeaders().get("Cookie");
            if (headers == null) {
                return null;
            }
            for (String header : headers) {
                for (String part : header.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) {
                        return kv[1];
                    }
                }
            }
            return null;
        }
    }

    static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static final class Reply {
        int status = 200;
        String code;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();

        static Reply json(Object json) {
            Reply r = new Reply();
            r.body = new Gson().toJson(json instanceof JsonElement ? json : new Gson().toJsonTree(json))
                    .getBytes(StandardCharsets.UTF_8);
            return r;
        }

        /** A 200 whose x-mgv-response carries an app result code, with the error body the app parses. */
        static Reply code(String code) {
            Reply r = json(JsonParser.parseString("[{\"error\":{\"code\":\"" + code + "\"}}]"));
            r.code = code;
            return r;
        }

        static Reply status(int status) {
            Reply r = new Reply();
            r.status = status;
            r.type = "text/plain";
            r.body = ("status " + status).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply bytes(String type, byte[] body) {
            Reply r = new Reply();
            r.type = type;
            r.body = body;
            return r;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = new Req(ex);
            requests.add(req.method + " " + ex.getRequestURI());
            reply = route(req);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.status(500);
        }
        if (reply.code != null) {
            ex.getResponseHeaders().add("x-mgv-response", reply.code);
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        ex.getResponseHeaders().add("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    // ---- routes -------------------------------------------------------------------------------

    private static final Pattern WORK = Pattern.compile("/api4app/v2/works/([^/]+)(/episodes|/volumes)?");
    private static final Pattern SUB_CONTENTS = Pattern.compile("/api4app/v2/contents/([^/]+)/(sub_contents|issues)");
    private static final Pattern TAGS = Pattern.compile("/api4app/v2/tag_groups/([^/]+)/tags");
    private static final Pattern SERIAL_CONTENTS = Pattern.compile("/api4app/v2/serials/([^/]+)/contents");
    private static final Pattern REGISTER_PUSH = Pattern.compile("/api4app/v1/users/([^/]+)/register_gcm");
    private static final Pattern COVER = Pattern.compile("/covers/([^/]+)\\.png");

    Reply route(Req req) throws IOException {
        String path = req.path;
        Matcher m;
        switch (path) {
            case "/users/create":
                return createUser(req);
            case "/user_sessions/create":
                return createSession(req);
            case "/notice/app.json":
                return notice();
            case "/articles/feed.rss":
                return feed(req);
            case "/api4app/v2/contents":
            case "/v1/contents":
                return contentsPage(req, allContents(null));
            case "/api4app/v2/works":
                return works(req);
            case "/api4app/v2/authors":
                return authors(req);
            case "/api4app/v2/serials":
                return serials(req);
            case "/api4app/v2/inquiry_categories":
                return Reply.json(wrap("inquiry_categories", catalog.get("inquiry_categories")));
            case "/api4app/v2/coin_products":
                return Reply.json(wrap("coin_products", catalog.get("coin_products")));
            case "/api4app/v1/users/my/takeover_code":
                return withUser(req, this::takeoverCode);
            case "/api4app/v1/users/my/takeover":
                return withUser(req, u -> takeover(req, u));
            case "/api4app/v2/coin_checkouts":
                return withUser(req, u -> coinCheckout(req, u));
            case "/api4app/v2/coin_histories":
                return withUser(req, u -> Reply.json(wrap("coin_histories", new Gson().toJsonTree(u.coinHistory))));
            default:
                break;
        }
        if ((m = WORK.matcher(path)).matches()) {
            JsonObject work = work(m.group(1));
            if (work == null) {
                return Reply.status(404);
            }
            if (m.group(2) == null) {
                return Reply.json(workShow(work));
            }
            return m.group(2).equals("/episodes") ? episodes(req, work) : volumes(req, work);
        }
        if ((m = SUB_CONTENTS.matcher(path)).matches()) {
            return contentsPage(req, new ArrayList<>());
        }
        if ((m = SERIAL_CONTENTS.matcher(path)).matches()) {
            return contentsPage(req, allContents(m.group(1)));
        }
        if ((m = TAGS.matcher(path)).matches()) {
            return tags(req, m.group(1));
        }
        if ((m = REGISTER_PUSH.matcher(path)).matches()) {
            String userId = m.group(1);
            return withUser(req, u -> {
                if (!String.valueOf(u.id).equals(userId) || req.p("GCM_TOKEN") == null) {
                    return Reply.status(400);
                }
                u.pushToken = req.p("GCM_TOKEN");
                return Reply.json(new JsonObject());
            });
        }
        if ((m = COVER.matcher(path)).matches()) {
            return Reply.bytes("image/png", Files.readAllBytes(new File(dataDir, "cover.png").toPath()));
        }
        return Reply.status(404);
    }

    interface UserHandler {
        Reply handle(User user) throws IOException;
    }

    /** Runs the handler for the user of the session cookie; no or an unknown session gives "110". */
    private Reply withUser(Req req, UserHandler handler) throws IOException {
        String session = req.cookie(SESSION_COOKIE);
        User user = session == null ? null : sessions.get(session);
        if (user == null) {
            return Reply.code("110");
        }
        return handler.handle(user);
    }

    // ---- users and sessions -------------------------------------------------------------------

    private synchronized Reply createUser(Req req) {
        String did = req.p("DID");
        if (did == null || did.isEmpty()) {
            return Reply.code("400");
        }
        if (usersByDid.containsKey(did)) {
            return Reply.code("100");
        }
        User user = new User(nextUserId++, did, catalog.get("coins_on_sign_up").getAsInt());
        usersByDid.put(did, user);
        return newSession(user);
    }

    private Reply createSession(Req req) {
        String did = req.p("DID");
        User user = did == null ? null : usersByDid.get(did);
        if (user == null) {
            return Reply.code("101");
        }
        return newSession(user);
    }

    private Reply newSession(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user);
        JsonObject body = new JsonObject();
        body.addProperty("user_id", user.id);
        Reply r = Reply.json(body);
        r.headers.put("Set-Cookie", SESSION_COOKIE + "=" + token + "; path=/");
        return r;
    }

    /** Ends every session, as the server does when sessions expire. */
    public void expireSessions() {
        sessions.clear();
    }

    // ---- catalogue ------------------------------------------------------------------------------

    private JsonObject work(String token) {
        for (JsonElement w : catalog.getAsJsonArray("works")) {
            if (w.getAsJsonObject().get("token").getAsString().equals(token)) {
                return w.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject author(int id) {
        for (JsonElement a : catalog.getAsJsonArray("authors")) {
            if (a.getAsJsonObject().get("id").getAsInt() == id) {
                return a.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonArray authorsOf(JsonObject work) {
        JsonArray out = new JsonArray();
        for (JsonElement id : work.getAsJsonArray("authors")) {
            JsonObject a = author(id.getAsInt());
            JsonObject o = new JsonObject();
            o.addProperty("name", a.get("name").getAsString());
            o.addProperty("name_kana", a.get("name_kana").getAsString());
            out.add(o);
        }
        return out;
    }

    private String coverUrl(String id) {
        return base() + "/covers/" + id + ".png";
    }

    private JsonObject image(String id) {
        JsonObject image = new JsonObject();
        image.addProperty("url", coverUrl(id));
        image.addProperty("width", 300);
        image.addProperty("height", 400);
        return image;
    }

    /** One content (an episode or a volume of a work) in the v2 contents style. */
    private JsonObject content(JsonObject work, JsonObject item, boolean episode) {
        JsonObject c = new JsonObject();
        String id = item.get("content_id").getAsString();
        c.addProperty("content_id", id);
        c.addProperty("name", item.get("name").getAsString());
        c.addProperty("name2", work.get("title_pronunciation").getAsString());
        c.add("authors", authorsOf(work));
        c.addProperty("cover_url", coverUrl(id));
        c.addProperty("cover_timestamp", "2026-12-01T00:00:00+0900");
        c.addProperty("price", episode ? 0 : item.get("price").getAsInt());
        c.addProperty("currency", "JPY");
        if (episode) {
            c.addProperty("price_in_coin_for_ppv", item.get("price_in_coin_for_ppv").getAsInt());
            c.addProperty("reward_coin_of_reading", item.get("reward_coin_of_reading").getAsInt());
        } else {
            c.addProperty("price_in_coin", item.get("price_in_coin").getAsInt());
        }
        JsonObject versions = new JsonObject();
        versions.addProperty(item.get("format").getAsString(), item.get("version").getAsInt());
        c.add("latest_versions", versions);
        c.addProperty("is_episode", episode);
        c.addProperty("look_inside", 1);
        c.addProperty("serial_name", work.get("title").getAsString());
        c.addProperty("serial_name_pronunciation", work.get("title_pronunciation").getAsString());
        c.addProperty("serial_volume", item.get("serial_volume").getAsInt());
        c.addProperty("deliver_start_date", "2026-12-01T00:00:00+0900");
        c.add("tags", new JsonObject());
        JsonObject w = new JsonObject();
        w.addProperty("title", work.get("title").getAsString());
        w.addProperty("work_id_token", work.get("token").getAsString());
        c.add("work", w);
        return c;
    }

    /** Every content of the catalogue, or of one serial. */
    private List<JsonObject> allContents(String serialId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : catalog.getAsJsonArray("works")) {
            JsonObject work = e.getAsJsonObject();
            if (serialId != null && !work.get("serial_id").getAsString().equals(serialId)) {
                continue;
            }
            for (JsonElement ep : work.getAsJsonArray("episodes")) {
                out.add(content(work, ep.getAsJsonObject(), true));
            }
            for (JsonElement v : work.getAsJsonArray("volumes")) {
                out.add(content(work, v.getAsJsonObject(), false));
            }
        }
        return out;
    }

    /** A page of contents: page (from 1) and per_page from the query, with the totals the app reads. */
    private Reply contentsPage(Req req, List<JsonObject> all) {
        int perPage = Math.max(1, req.intParam("per_page", req.intParam("PER_PAGE", 20)));
        int page = Math.max(1, req.intParam("page", req.intParam("PAGE", 1)));
        JsonObject body = new JsonObject();
        body.addProperty("version", 2);
        body.addProperty("total_entries", all.size());
        body.addProperty("total_pages", (all.size() + perPage - 1) / perPage);
        JsonArray contents = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(all.size(), page * perPage); i++) {
            contents.add(all.get(i));
        }
        body.add("contents", contents);
        Reply r = Reply.json(body);
        r.headers.put("x-mgv-TotalPages", String.valueOf(body.get("total_pages").getAsInt()));
        r.headers.put("ETag", "\"" + Integer.toHexString(body.toString().hashCode()) + "\"");
        if (r.headers.get("ETag").equals(req.ex.getRequestHeaders().getFirst("If-None-Match"))) {
            Reply notModified = Reply.status(304);
            notModified.body = new byte[0];
            return notModified;
        }
        return r;
    }

    private JsonObject workSummary(JsonObject work) {
        JsonObject w = new JsonObject();
        w.addProperty("work_id_token", work.get("token").getAsString());
        w.addProperty("title", work.get("title").getAsString());
        w.addProperty("title_pronunciation", work.get("title_pronunciation").getAsString());
        w.addProperty("description", work.get("description").getAsString());
        w.addProperty("concluded", work.get("concluded").getAsBoolean());
        w.add("image", image(work.get("token").getAsString()));
        w.add("image4", image(work.get("token").getAsString()));
        w.add("landscape_image", image(work.get("token").getAsString()));
        w.add("authors", authorsOf(work));
        w.add("custom_fields", new JsonObject());
        return w;
    }

    private JsonObject workShow(JsonObject work) {
        JsonObject w = workSummary(work);
        w.add("image3", image(work.get("token").getAsString()));
        w.addProperty("episode_count", work.getAsJsonArray("episodes").size());
        return w;
    }

    /** works?work_id_token=a,b | ?order=... | ?is_periodical=... | ?periodical_status=finished: filtered lists. */
    private Reply works(Req req) {
        List<JsonObject> selected = new ArrayList<>();
        String tokens = req.p("work_id_token");
        Set<String> wanted = tokens == null ? null : new LinkedHashSet<>(List.of(tokens.split(",")));
        boolean finishedOnly = "finished".equals(req.p("periodical_status"));
        for (JsonElement e : catalog.getAsJsonArray("works")) {
            JsonObject work = e.getAsJsonObject();
            if (wanted != null && !wanted.contains(work.get("token").getAsString())) {
                continue;
            }
            if (finishedOnly && !work.get("concluded").getAsBoolean()) {
                continue;
            }
            selected.add(work);
        }
        if (req.p("order") != null && req.p("order").startsWith("ranking")) {
            selected.sort((a, b) -> a.get("ranking").getAsInt() - b.get("ranking").getAsInt());
        } else if (req.p("order") != null && req.p("order").startsWith("title_pronunciation")) {
            selected.sort((a, b) -> a.get("title_pronunciation").getAsString()
                    .compareTo(b.get("title_pronunciation").getAsString()));
        }
        JsonArray works = new JsonArray();
        for (JsonObject work : selected) {
            works.add(workSummary(work));
        }
        JsonObject body = new JsonObject();
        body.add("works", works);
        body.addProperty("total_entries", works.size());
        body.addProperty("total_pages", 1);
        return Reply.json(body);
    }

    private Reply episodes(Req req, JsonObject work) {
        JsonArray contents = new JsonArray();
        for (JsonElement e : work.getAsJsonArray("episodes")) {
            JsonObject ep = e.getAsJsonObject();
            JsonObject c = new JsonObject();
            String id = ep.get("content_id").getAsString();
            int price = ep.get("price_in_coin_for_ppv").getAsInt();
            c.addProperty("name", ep.get("name").getAsString());
            c.addProperty("content_id", id);
            c.addProperty("cover_url", coverUrl(id));
            c.addProperty("price_in_coin_for_ppv", price);
            c.addProperty("reward_coin_of_reading", ep.get("reward_coin_of_reading").getAsInt());
            c.addProperty("is_free", price == 0);
            c.addProperty("is_new", ep.get("serial_volume").getAsInt() == work.getAsJsonArray("episodes").size());
            c.addProperty("serial_volume", ep.get("serial_volume").getAsInt());
            c.addProperty("update_notification_date", "2026-12-01T00:00:00+0900");
            contents.add(c);
        }
        JsonObject body = new JsonObject();
        body.add("contents", contents);
        body.addProperty("total_entries", contents.size());
        body.addProperty("total_pages", 1);
        return Reply.json(body);
    }

    private Reply volumes(Req req, JsonObject work) {
        JsonArray contents = new JsonArray();
        for (JsonElement e : work.getAsJsonArray("volumes")) {
            JsonObject v = e.getAsJsonObject();
            JsonObject c = new JsonObject();
            String id = v.get("content_id").getAsString();
            c.addProperty("name", v.get("name").getAsString());
            c.addProperty("content_id", id);
            c.addProperty("cover_url", coverUrl(id));
            c.addProperty("price_in_coin", v.get("price_in_coin").getAsInt());
            c.addProperty("serial_volume", v.get("serial_volume").getAsInt());
            contents.add(c);
        }
        JsonObject body = new JsonObject();
        body.add("contents", contents);
        body.addProperty("total_pages", 1);
        return Reply.json(body);
    }

    private Reply authors(Req req) {
        JsonObject body = new JsonObject();
        body.add("authors", catalog.get("authors"));
        body.addProperty("total_pages", 1);
        return Reply.json(body);
    }

    /** serials, searched by q (in the name or its reading) and first_character of the reading. */
    private Reply serials(Req req) {
        String q = req.p("q");
        String first = req.p("first_character");
        JsonArray serials = new JsonArray();
        for (JsonElement e : catalog.getAsJsonArray("works")) {
            JsonObject work = e.getAsJsonObject();
            String name = work.get("title").getAsString();
            String kana = work.get("title_pronunciation").getAsString();
            if (q != null && !q.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT))
                    && !kana.contains(q)) {
                continue;
            }
            if (first != null && !first.isEmpty() && !kana.startsWith(first)) {
                continue;
            }
            JsonObject s = new JsonObject();
            s.addProperty("id", work.get("serial_id").getAsInt());
            s.addProperty("name", name);
            s.addProperty("name_kana", kana);
            s.addProperty("pronunciation", kana);
            List<JsonObject> contents = allContents(work.get("serial_id").getAsString());
            s.add("first_content", contents.get(0));
            s.add("latest_content", contents.get(contents.size() - 1));
            serials.add(s);
        }
        JsonObject body = new JsonObject();
        body.add("serials", serials);
        body.addProperty("total_pages", 1);
        return Reply.json(body);
    }

    private Reply tags(Req req, String group) {
        JsonElement names = catalog.getAsJsonObject("tag_groups").get(group);
        if (names == null) {
            return Reply.status(404);
        }
        JsonArray tags = new JsonArray();
        for (JsonElement n : names.getAsJsonArray()) {
            JsonObject t = new JsonObject();
            t.addProperty("name", n.getAsString());
            t.addProperty("count", allContents(null).size());
            tags.add(t);
        }
        JsonObject body = new JsonObject();
        body.add("tags", tags);
        body.addProperty("total_pages", 1);
        return Reply.json(body);
    }

    // ---- coins and purchases ------------------------------------------------------------------

    private JsonObject findContent(String id) {
        for (JsonObject c : allContents(null)) {
            if (c.get("content_id").getAsString().equals(id)) {
                return c;
            }
        }
        return null;
    }

    /** coin_checkouts?cid=&price_in_coin=: buys a content with coins, once; "420" when coins are short. */
    private Reply coinCheckout(Req req, User user) {
        JsonObject content = findContent(req.p("cid"));
        if (content == null) {
            return Reply.code("417");
        }
        int price = content.has("price_in_coin") ? content.get("price_in_coin").getAsInt()
                : content.get("price_in_coin_for_ppv").getAsInt();
        if (req.p("price_in_coin") != null && req.intParam("price_in_coin", -1) != price) {
            return Reply.code("400");
        }
        synchronized (user) {
            if (!user.purchased.contains(req.p("cid"))) {
                if (user.coins < price) {
                    return Reply.code("420");
                }
                user.coins -= price;
                user.purchased.add(req.p("cid"));
                JsonObject h = new JsonObject();
                h.addProperty("id", user.coinHistory.size() + 1);
                h.addProperty("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date()));
                h.addProperty("event", "consume");
                h.addProperty("diff", -price);
                h.addProperty("transaction_id", UUID.randomUUID().toString());
                user.coinHistory.add(h);
            }
            JsonObject body = new JsonObject();
            body.addProperty("coin", user.coins);
            body.addProperty("content_id", req.p("cid"));
            return Reply.json(body);
        }
    }

    // ---- takeover -----------------------------------------------------------------------------

    private Reply takeoverCode(User user) {
        synchronized (takeoverCodes) {
            if (user.takeoverCode == null) {
                user.takeoverCode = String.format(Locale.US, "%04d%04d", user.id % 10000,
                        Math.abs(UUID.randomUUID().hashCode()) % 10000);
                takeoverCodes.put(user.takeoverCode, user);
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("takeover_code", user.takeoverCode);
        return Reply.json(body);
    }

    /**
     * takeover_code=: this device takes over the purchases and coins of the code's user; the code is used up.
     * An unknown code answers the error "407" in the body, as the app reads it.
     */
    private Reply takeover(Req req, User user) {
        User source = req.p("takeover_code") == null ? null : takeoverCodes.remove(req.p("takeover_code"));
        if (source == null || source == user) {
            return Reply.json(JsonParser.parseString("{\"error\":{\"code\":\"407\",\"message\":\"no such code\"}}"));
        }
        synchronized (source) {
            user.purchased.addAll(source.purchased);
            user.coins += source.coins;
            source.coins = 0;
            source.takeoverCode = null;
        }
        return Reply.json(new JsonObject());
    }

    // ---- notice, articles ---------------------------------------------------------------------

    private Reply notice() {
        JsonObject body = new JsonObject();
        JsonObject info = new JsonObject();
        info.addProperty("_comment", "stand-in notice");
        body.add("info", info);
        if (maintenanceMessage != null) {
            JsonObject maintenance = new JsonObject();
            maintenance.addProperty("title", "Maintenance");
            maintenance.addProperty("message", maintenanceMessage);
            body.add("maintenance", maintenance);
        }
        return Reply.json(body);
    }

    /** The RSS feed of the articles; If-Modified-Since equal to its Last-Modified gives 304. */
    private Reply feed(Req req) {
        String lastModified = "Mon, 14 Dec 2026 01:00:00 GMT";
        if (lastModified.equals(req.ex.getRequestHeaders().getFirst("If-Modified-Since"))) {
            Reply r = Reply.status(304);
            r.body = new byte[0];
            return r;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>News</title><link>" + base() + "/</link><description>News</description>\n");
        int guid = 1;
        for (JsonElement e : catalog.getAsJsonArray("articles")) {
            JsonObject a = e.getAsJsonObject();
            xml.append("<item><title>").append(escape(a.get("title").getAsString())).append("</title><link>")
                    .append(base()).append(a.get("link").getAsString()).append("</link><description>")
                    .append(escape(a.get("description").getAsString())).append("</description><pubDate>")
                    .append(a.get("date").getAsString()).append("</pubDate><author>editor</author><guid>")
                    .append(guid++).append("</guid><category>").append(a.get("category").getAsString())
                    .append("</category></item>\n");
        }
        xml.append("</channel></rss>\n");
        Reply r = Reply.bytes("application/rss+xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
        r.headers.put("Last-Modified", lastModified);
        return r;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static JsonObject wrap(String name, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(name, value);
        return o;
    }
}
