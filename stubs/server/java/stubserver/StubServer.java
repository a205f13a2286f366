/*
 * Stand-in server: replaces the store, CDN, notice, top-page and article hosts that the app names by placeholder
 * (store.bookshop.example, cdn.content.example, notice.example, www.store.example ...). It is not the real service:
 * it answers the endpoints that the app calls on one loopback port, computing each answer from the data files in
 * stubs/server/data and from what earlier requests changed (users, sessions, coins, purchases, takeover codes),
 * for as long as it runs. StubAccounts (e-mail accounts), StubBooks (licences, book archives, font and web-store
 * ZIPs), StubSync (shelf and bookmark sync) and StubDrive (the takeover backup's Drive) hold the rest. Start it
 * alone (it needs only gson) with
 *   G=~/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar
 *   javac -d target/stubserver -cp $G stubs/server/java/stubserver/*.java
 *   java -cp target/stubserver:$G stubserver.StubServer [port]
 * from the project root (it reads stubs/server/data, or the folder in -Dstubserver.data), or from a test / the
 * start with StubServer.shared() (StubServer.start(0).pointAppHere() once per JVM).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
            "vr.reward-host.example", "netad.talbeza.example"};
    public static final String SESSION_COOKIE = "_session";

    public static class User {
        public final int id;
        public final String did;
        public int coins;
        public final Set<String> purchased = new LinkedHashSet<>();
        public final List<JsonObject> coinHistory = new ArrayList<>();
        public String takeoverCode;
        public String pushToken;
        /** PPV rights ({id, content_id, content_name}) and rental rights, as the app reads them. */
        public final List<JsonObject> ppvRights = new ArrayList<>();
        public final List<JsonObject> rentalRights = new ArrayList<>();
        /** Work medals held, by work token (the medal's id token): a medal rental uses one. */
        public final Map<String, Integer> medals = new ConcurrentHashMap<>();
        /** Contents whose reading was rewarded, and the day of the last login bonus. */
        public final Set<String> readingRewarded = new LinkedHashSet<>();
        public String lastLoginBonusDay;
        /** The daily (individual sequential) delivery the user chose: work token, start volume, start date. */
        public String dailyWork;
        public int dailyStartVolume;
        public String dailyStartDate;
        public final List<JsonObject> inquiries = new ArrayList<>();
        public final List<String> rewardCallbacks = new ArrayList<>();

        User(int id, String did, int coins) {
            this.id = id;
            this.did = did;
            this.coins = coins;
        }
    }

    private final StubHttp http;
    private final File dataDir;
    private final JsonObject catalog;
    private final Map<String, User> usersByDid = new ConcurrentHashMap<>();
    private final Map<String, User> sessions = new ConcurrentHashMap<>();
    private final Map<String, User> takeoverCodes = new ConcurrentHashMap<>();
    /**
     * When set, the server is in maintenance: /notice/app.json announces this message, every other request is
     * answered 503 with the maintenance page (its iframe, /maintenance.html, shows the message).
     */
    public volatile String maintenanceMessage;
    /** When set, the font archive is served this many bytes short (a broken download). */
    public volatile int fontArchiveCut;
    /**
     * When set, book files whose names start with it are held back (for 30 s at most) until it is cleared.
     */
    public volatile String heldBookFiles;
    /** Every request line served, for tests that check what the app asked. */
    public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());
    private int nextUserId = 1000;
    private int nextRightId = 1;
    final StubAccounts accounts;
    final StubBooks books;
    final StubSync sync = new StubSync(this);
    final StubDrive drive = new StubDrive();
    /** Book archives handed out with a licence: token → {file name → bytes}. */
    private final Map<String, Map<String, byte[]>> bookArchives = new ConcurrentHashMap<>();

    private StubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.catalog = JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, "catalog.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        this.accounts = new StubAccounts(this, catalog.get("max_devices").getAsInt());
        this.books = new StubBooks(dataDir);
        books.epub();
        books.fontArchive();
        http = new StubHttp(port, this::handle);
    }

    /** Starts on the given loopback port (0: any free one), serving stubs/server/data. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port, new File(System.getProperty("stubserver.data", "stubs/server/data")));
    }

    public int port() {
        return http.port();
    }

    public String base() {
        return "http://127.0.0.1:" + port();
    }

    /** Points every placeholder host of the app and the Drive root URL at this server, over plain HTTP; the first one is also shared(). */
    public StubServer pointAppHere() {
        System.setProperty("sh_naruto.scheme", "http");
        for (String host : HOSTS) {
            System.setProperty(host, hostPort());
        }
        System.setProperty("sh_naruto.drive_root_url", base() + "/");
        synchronized (StubServer.class) {
            if (shared == null) {
                shared = this;
            }
        }
        return this;
    }

    public void stop() throws IOException {
        http.stop();
    }

    private static StubServer shared;

    /**
     * The one server of this JVM, started and pointed at on first use. The app reads the host settings once, when
     * SLIM_CONFIG (and the other holders) load, so tests and the start share this server and never stop it. Under
     * Maven the port is reserved by the build ("stubserver.port") and surefire sets the host properties before any
     * class loads.
     */
    public static synchronized StubServer shared() throws IOException {
        if (shared == null) {
            shared = start(Integer.getInteger("stubserver.port", 0)).pointAppHere();
        }
        return shared;
    }

    /** "127.0.0.1:port", the value each host's system property gets. */
    public String hostPort() {
        return "127.0.0.1:" + port();
    }

    public User user(String did) {
        return usersByDid.get(did);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server on " + server.base());
        try {
            // The server's threads are daemons (tests end without stopping it), so the main thread waits here.
            new java.util.concurrent.CountDownLatch(1).await();
        } catch (InterruptedException e) {
            server.stop();
        }
    }

    // ---- request plumbing -------------------------------------------------------------------

    static final class Req {
        final StubHttp.Request http;
        final String method;
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();
        final byte[] body;

        Req(StubHttp.Request http) {
            this.http = http;
            method = http.method;
            int q = http.target.indexOf('?');
            path = q < 0 ? http.target : http.target.substring(0, q);
            parseForm(q < 0 ? null : http.target.substring(q + 1), params);
            body = http.body;
            String type = http.header("Content-Type");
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
            List<String> headers = http.headers.get("Cookie");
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

    private StubHttp.Response handle(StubHttp.Request request) throws IOException {
        Reply reply;
        try {
            Req req = new Req(request);
            requests.add(req.method + " " + request.target);
            reply = maintenanceMessage != null && !req.path.equals("/notice/app.json") && !req.path.equals("/maintenance.html")
                    ? maintenance() : route(req);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.status(500);
        }
        StubHttp.Response response = new StubHttp.Response();
        response.status = reply.status;
        if (reply.code != null) {
            response.headers.add(new String[] {"x-mgv-response", reply.code});
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            response.headers.add(new String[] {h.getKey(), h.getValue()});
        }
        response.headers.add(new String[] {"Content-Type", reply.type});
        response.body = reply.body;
        return response;
    }

    // ---- routes -------------------------------------------------------------------------------

    private static final Pattern WORK = Pattern.compile("/api4app/v2/works/([^/]+)(/episodes|/volumes)?");
    private static final Pattern SUB_CONTENTS = Pattern.compile("/api4app/v2/contents/([^/]+)/(sub_contents|issues)");
    private static final Pattern TAGS = Pattern.compile("/api4app/v2/tag_groups/([^/]+)/tags");
    private static final Pattern SERIAL_CONTENTS = Pattern.compile("/api4app/v2/serials/([^/]+)/contents");
    private static final Pattern REGISTER_PUSH = Pattern.compile("/api4app/v1/users/([^/]+)/register_gcm");
    private static final Pattern COVER = Pattern.compile("/covers/([^/]+)\\.png");
    private static final Pattern PPV_RIGHT = Pattern.compile("/api4app/v2/ppv_rights/(\\d+)(/license)?");
    private static final Pattern RENTAL_RIGHT = Pattern.compile("/api4app/v2/ppv_rental_rights/(\\d+)/(check|license)");
    private static final Pattern EVENT_HISTORIES = Pattern.compile("/api4app/v2/events/([^/]+)/user_event_histories");
    private static final Pattern EVENT_RESULT = Pattern.compile("/api4app/v2/events/([^/]+)");
    private static final Pattern DELIVERY_CONTENTS =
            Pattern.compile("/api4app/v2/individual_sequential_deliveries/([^/]+)/contents");
    private static final Pattern FEATURE = Pattern.compile("/api4app/v2/features/([^/]+)");
    private static final Pattern BOOK_FILE = Pattern.compile("/books/([^/]+)/([^/]+)");
    private static final Pattern ENQUETE = Pattern.compile("/api4app/v2/enquetes/(\\d+)\\.html");
    private static final Pattern REWARD_CALLBACK = Pattern.compile("/video/reward/callback/([a-z_]+)");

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
            case "/maintenance.html":
                return Reply.bytes("text/html; charset=utf-8", String.valueOf(maintenanceMessage).replace("\n", "<br>")
                        .getBytes(StandardCharsets.UTF_8));
            case "/articles/feed.rss":
                return feed(req);
            case "/api4app/v2/contents":
            case "/v1/contents":
                return contentsPage(req, req.p("CID") == null ? allContents(null) : byCid());
            case "/api4app/v2/works":
                return works(req);
            case "/api4app/v2/authors":
                return authors(req);
            case "/api4app/v2/serials":
                return serials(req);
            case "/api4app/v2/inquiry_categories":
                return Reply.json(wrap("inquiry_categories", catalog.get("inquiry_categories")));
            case "/api4app/v2/coin_products":
                return Reply.json(catalog.get("coin_products"));
            case "/inquiries/create_with_name_email":
                return withUser(req, u -> inquiry(req, u));
            case "/user_contents/check":
            case "/api4app/v1/users/my/user_contents/check":
                return withUser(req, u -> contentsCheck(req, u, false));
            case "/api4app/v1/users/my/user_contents/list":
                return withUser(req, this::userContents);
            case "/user_contents/look_inside":
                return withUser(req, u -> contentsCheck(req, u, true));
            case "/api4app/v1/license_infos/free_download":
                return withUser(req, u -> freeDownload(req, req.p("DID")));
            case "/api4app/v1/license_infos/free_download_for_cdn":
                return freeDownload(req, null);
            case "/api4app/v2/ppv_rights":
                return withUser(req, u -> "POST".equals(req.method) ? ppvPurchase(req, u) : ppvRights(u));
            case "/api4app/v2/ppv_rental_rights":
                return withUser(req, u -> "POST".equals(req.method) ? rentalPurchase(req, u) : rentalRights(req, u));
            case "/api4app/v2/coins/config":
                return withUser(req, u -> Reply.json(coinConfig(u)));
            case "/api4app/v2/events/_use_of_app":
                return withUser(req, this::loginBonus);
            case "/api4app/v2/events/_completion_of_reading_content":
            case "/api4app/v2/events/_completion_of_reading_contents":
                return withUser(req, u -> readingReward(req, u, false));
            case "/api4app/v2/events/_completion_of_reading_content/already_achieves":
                return withUser(req, u -> readingReward(req, u, true));
            case "/api4app/v2/events/completion_of_jalreza_event":
                return withUser(req, u -> adReward(req, u));
            case "/api4app/v1/users/my/individual_sequential_delivery":
                return withUser(req, u -> "POST".equals(req.method) ? dailyRegister(req, u) : dailySetting(u));
            case "/api4app/v1/serials/individual_sequential_delivery":
                return Reply.json(dailySeries());
            case "/contents/list.json":
                return Reply.json(wrapArray("contents", allContents(null)));
            case "/contents/next":
                return nextContent(req);
            case "/checkouts/pnew2":
                return withUser(req, u -> coinCheckout(req, u));
            case "/api4app/v1/android_checkouts":
                return withUser(req, u -> developerPayload(req, u));
            case "/api4app/v1/android_checkouts/verify":
                return withUser(req, u -> verifyReceipt(req, u));
            case "/netad/ad.json":
                return houseAd(req);
            case "/009/top.xml":
                return topXml();
            case "/Fonts/" + StubBooks.FONT_ARCHIVE:
                byte[] fonts = books.fontArchive();
                return Reply.bytes("application/zip", Arrays.copyOf(fonts, fonts.length - fontArchiveCut));
            case "/api4app/v1/users/my/takeover_code":
                return withUser(req, this::takeoverCode);
            case "/api4app/v1/users/my/takeover":
                return withUser(req, u -> takeover(req, u));
            case "/api4app/v2/coin_checkouts":
                return withUser(req, u -> coinCheckout(req, u));
            case "/api4app/v2/coin_histories":
                return withUser(req, u -> {
                    try {
                        return coinHistories(req, u);
                    } catch (java.text.ParseException | NumberFormatException e) {
                        return Reply.code("400");
                    }
                });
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
            // A volume's sub-contents are its work's episodes (bought one by one or in bulk); others have none.
            JsonObject[] parent = catalogItem(m.group(1));
            List<JsonObject> subs = new ArrayList<>();
            if (parent != null && parent[0].has("price_in_coin")) {
                for (JsonElement ep : parent[1].getAsJsonArray("episodes")) {
                    subs.add(content(parent[1], ep.getAsJsonObject(), true));
                }
            }
            return contentsPage(req, subs);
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
                if (!u.did.equals(userId) || req.p("GCM_TOKEN") == null) {
                    return Reply.status(400);
                }
                u.pushToken = req.p("GCM_TOKEN");
                return Reply.json(new JsonObject());
            });
        }
        if ((m = COVER.matcher(path)).matches()) {
            return Reply.bytes("image/png", Files.readAllBytes(new File(dataDir, "cover.png").toPath()));
        }
        if ((m = PPV_RIGHT.matcher(path)).matches()) {
            int id = Integer.parseInt(m.group(1));
            boolean licence = m.group(2) != null;
            return withUser(req, u -> licence ? rightLicence(req, u, u.ppvRights, id, false)
                    : "DELETE".equals(req.method) ? ppvDelete(u, id) : Reply.status(405));
        }
        if ((m = RENTAL_RIGHT.matcher(path)).matches()) {
            int id = Integer.parseInt(m.group(1));
            boolean licence = m.group(2).equals("license");
            return withUser(req, u -> licence ? rightLicence(req, u, u.rentalRights, id, true) : rentalCheck(u, id));
        }
        if ((m = EVENT_HISTORIES.matcher(path)).matches()) {
            String type = m.group(1);
            return withUser(req, u -> eventHistories(req, u, type));
        }
        if ((m = EVENT_RESULT.matcher(path)).matches()) {
            String token = m.group(1);
            return withUser(req, u -> eventResult(req, u, token));
        }
        if ((m = DELIVERY_CONTENTS.matcher(path)).matches()) {
            JsonObject work = work(m.group(1));
            return work == null ? Reply.status(404) : contentsPage(req, allContents(work.get("serial_id").getAsString()));
        }
        if ((m = FEATURE.matcher(path)).matches()) {
            JsonElement feature = catalog.getAsJsonObject("features").get(m.group(1));
            if (feature == null) {
                return Reply.code("407");
            }
            JsonObject f = feature.getAsJsonObject().deepCopy();
            f.addProperty("main_image_url", base() + f.get("main_image_url").getAsString());
            return Reply.json(f);
        }
        if ((m = BOOK_FILE.matcher(path)).matches()) {
            Map<String, byte[]> archive = bookArchives.get(m.group(1));
            byte[] file = archive == null ? null : archive.get(m.group(2));
            for (int i = 0; i < 600 && heldBookFiles != null && m.group(2).startsWith(heldBookFiles); i++) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
            }
            return file == null ? Reply.status(404) : Reply.bytes("application/octet-stream", file);
        }
        if ((m = ENQUETE.matcher(path)).matches()) {
            return enquete(req, Integer.parseInt(m.group(1)));
        }
        if ((m = REWARD_CALLBACK.matcher(path)).matches()) {
            return rewardCallback(req);
        }
        if (path.startsWith("/webstore/") && path.endsWith(".zip")) {
            return webStore(req);
        }
        Reply accountReply = accounts.route(req, path);
        if (accountReply != null) {
            return accountReply;
        }
        Reply syncReply = sync.route(req, path);
        if (syncReply != null) {
            return syncReply;
        }
        Reply driveReply = drive.route(req, path);
        if (driveReply != null) {
            return driveReply;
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

    /**
     * DID identifies the device's user (unknown: "101", the app then calls users/create). With LOGIN_PASSWORD (the
     * e-mail, as AuthConnect sends the account) and LOGIN_IV (the password) the session belongs to that e-mail
     * account instead; a wrong e-mail or password gives "100".
     */
    private Reply createSession(Req req) {
        String did = req.p("DID");
        User user = did == null ? null : usersByDid.get(did);
        if (user == null) {
            return Reply.code("101");
        }
        if (req.p("LOGIN_PASSWORD") != null) {
            Object signedIn = accounts.signIn(req.p("LOGIN_PASSWORD"), req.p("LOGIN_IV"), did, req.p("MODEL"));
            if (signedIn instanceof Reply) {
                return (Reply) signedIn;
            }
            user = (User) signedIn;
        }
        return newSession(user);
    }

    /** The device's own user (made when the device has none yet). */
    synchronized User deviceUser(String did) {
        return usersByDid.computeIfAbsent(did, d -> new User(nextUserId++, d, catalog.get("coins_on_sign_up").getAsInt()));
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
        c.addProperty("title", item.get("name").getAsString());
        c.addProperty("name_kana", work.get("title_pronunciation").getAsString());
        c.addProperty("sort_code", item.get("serial_volume").getAsInt());
        JsonArray next = new JsonArray();
        JsonArray previous = new JsonArray();
        for (JsonElement e : work.getAsJsonArray(episode ? "episodes" : "volumes")) {
            int offset = e.getAsJsonObject().get("serial_volume").getAsInt() - item.get("serial_volume").getAsInt();
            if (offset == 1 || offset == -1) {
                (offset == 1 ? next : previous).add(e.getAsJsonObject().get("content_id").getAsString());
            }
        }
        c.add("next_contents", next);
        c.add("previous_contents", previous);
        c.add("authors", authorsOf(work));
        c.addProperty("cover_url", coverUrl(id));
        c.addProperty("cover_timestamp", "2026-12-01T00:00:00+0900");
        c.addProperty("price", episode ? 0 : item.get("price").getAsInt());
        c.addProperty("currency", "JPY");
        if (item.has("genre")) {
            c.addProperty("content_genre", item.get("genre").getAsString());
        }
        if (episode) {
            c.addProperty("price_in_coin_for_ppv", item.get("price_in_coin_for_ppv").getAsInt());
            // Also sold for keeps (one by one or in bulk) at that price, as type=sub lists it.
            c.addProperty("price_in_coin", item.get("price_in_coin_for_ppv").getAsInt());
            c.addProperty("reward_coin_of_reading", item.get("reward_coin_of_reading").getAsInt());
        } else {
            c.addProperty("price_in_coin", item.get("price_in_coin").getAsInt());
        }
        JsonObject versions = new JsonObject();
        versions.addProperty(item.get("format").getAsString(), item.get("version").getAsInt());
        c.add("latest_versions", versions);
        c.addProperty("is_episode", episode);
        c.addProperty("look_inside", 1);
        c.addProperty("available", true);
        if (!episode) {
            c.addProperty("android_product_id", id.toLowerCase(Locale.ROOT));
        }
        JsonArray names = authorsOf(work);
        c.addProperty("author", names.get(0).getAsJsonObject().get("name").getAsString());
        if (names.size() > 1) {
            c.addProperty("author2", names.get(1).getAsJsonObject().get("name").getAsString());
        }
        c.addProperty("serial_name_abbreviation", work.get("title").getAsString());
        c.addProperty("serial_name", work.get("title").getAsString());
        c.addProperty("serial_name_pronunciation", work.get("title_pronunciation").getAsString());
        c.addProperty("serial_volume", item.get("serial_volume").getAsInt());
        c.addProperty("deliver_start_date", "2026-12-01T00:00:00+0900");
        c.add("tags", tagsOf(work));
        JsonObject w = new JsonObject();
        w.addProperty("title", work.get("title").getAsString());
        w.addProperty("work_id_token", work.get("token").getAsString());
        c.add("work", w);
        return c;
    }

    /** A work's tags as the contents carry them: {group: {name: 1}}. */
    private static JsonObject tagsOf(JsonObject work) {
        JsonObject tags = new JsonObject();
        if (work.has("tags")) {
            for (Map.Entry<String, JsonElement> t : work.getAsJsonObject("tags").entrySet()) {
                JsonObject names = new JsonObject();
                names.addProperty(t.getValue().getAsString(), 1);
                tags.add(t.getKey(), names);
            }
        }
        return tags;
    }

    /** Whether the work has every "group:name" (or "group") of a tags parameter (comma-separated). */
    private static boolean hasTags(JsonObject work, String tagsParam) {
        if (tagsParam == null || tagsParam.isEmpty()) {
            return true;
        }
        JsonObject tags = work.has("tags") ? work.getAsJsonObject("tags") : new JsonObject();
        for (String tag : tagsParam.split(",")) {
            String[] kv = tag.split(":", 2);
            if (!tags.has(kv[0]) || (kv.length == 2 && !tags.get(kv[0]).getAsString().equals(kv[1]))) {
                return false;
            }
        }
        return true;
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

    /** Every content, with those of the unlisted works (a wallpaper set) that only a request by CID finds. */
    private List<JsonObject> byCid() {
        List<JsonObject> out = allContents(null);
        for (JsonElement e : catalog.getAsJsonArray("unlisted_works")) {
            for (JsonElement v : e.getAsJsonObject().getAsJsonArray("volumes")) {
                out.add(content(e.getAsJsonObject(), v.getAsJsonObject(), false));
            }
        }
        return out;
    }

    /** Whether a content's tags ({group: {name: 1}}) hold every "group:name" (or "group") of a tags parameter. */
    private static boolean contentHasTags(JsonObject content, String tagsParam) {
        JsonObject tags = content.getAsJsonObject("tags");
        for (String tag : tagsParam.split(",")) {
            String[] kv = tag.split(":", 2);
            if (!tags.has(kv[0]) || (kv.length == 2 && !tags.getAsJsonObject(kv[0]).has(kv[1]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A page of contents: filtered by tags / excluded_tags / CID / serial_name from the query, then page (from 1) and
     * per_page, with the totals the app reads.
     */
    private Reply contentsPage(Req req, List<JsonObject> listed) {
        String tags = req.p("tags") != null ? req.p("tags") : req.p("TAGS");
        if (req.p("tag_group") != null && tags != null) {
            // With a tag_group the tags are names in that group (tag_group=keep_metadata&tags=client,).
            StringBuilder inGroup = new StringBuilder();
            for (String tag : tags.split(",")) {
                inGroup.append(req.p("tag_group")).append(':').append(tag).append(',');
            }
            tags = inGroup.toString();
        }
        String excluded = req.p("excluded_tags");
        boolean sub = "sub".equals(req.p("type"));
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject c : listed) {
            if ((!sub || c.get("is_episode").getAsBoolean())
                    && (tags == null || tags.isEmpty() || contentHasTags(c, tags))
                    && (excluded == null || excluded.isEmpty() || !contentHasTags(c, excluded))
                    && (req.p("CID") == null || Arrays.asList(req.p("CID").split(",")).contains(c.get("content_id").getAsString()))
                    && (req.p("serial_name") == null || req.p("serial_name").equals(c.get("serial_name").getAsString()))) {
                all.add(c);
            }
        }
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
        // The ETag matches only when If-None-Match holds exactly that one quoted value; a list of
        // tags or "*", which HTTP also lets match, gets the full 200 here.
        if (r.headers.get("ETag").equals(req.http.header("If-None-Match"))) {
            // This 304 carries no ETag header, whereas HTTP has a 304 repeat the ETag that its 200
            // would send.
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

    /** works/<t>/episodes?page&per_page[&order=serial_volume desc]: a page of the work's episodes. */
    private Reply episodes(Req req, JsonObject work) {
        JsonArray contents = new JsonArray();
        List<JsonElement> eps = new ArrayList<>();
        work.getAsJsonArray("episodes").forEach(eps::add);
        if (req.p("order") != null && req.p("order").contains("desc")) {
            java.util.Collections.reverse(eps);
        }
        int perPage = Math.max(1, req.intParam("per_page", 50));
        int page = Math.max(1, req.intParam("page", 1));
        for (JsonElement e : eps.subList(Math.min(eps.size(), (page - 1) * perPage), Math.min(eps.size(), page * perPage))) {
            JsonObject ep = e.getAsJsonObject();
            JsonObject c = new JsonObject();
            String id = ep.get("content_id").getAsString();
            int price = ep.get("price_in_coin_for_ppv").getAsInt();
            c.addProperty("name", ep.get("name").getAsString());
            c.addProperty("content_id", id);
            c.addProperty("cover_url", coverUrl(id));
            // The price fields every content list item carries (read by the viewer's chapter menu).
            c.addProperty("price", 0);
            c.addProperty("currency", "JPY");
            c.addProperty("price_in_coin_for_ppv", price);
            // The coin price, which a chapter tab's row shows (with its buy button, or its free button at 0).
            c.addProperty("price_in_coin", price);
            c.addProperty("reward_coin_of_reading", ep.get("reward_coin_of_reading").getAsInt());
            c.addProperty("is_free", price == 0);
            c.addProperty("is_new", ep.get("serial_volume").getAsInt() == work.getAsJsonArray("episodes").size());
            c.addProperty("serial_volume", ep.get("serial_volume").getAsInt());
            c.addProperty("update_notification_date", "2026-12-01T00:00:00+0900");
            contents.add(c);
        }
        JsonObject body = new JsonObject();
        body.add("contents", contents);
        body.addProperty("total_entries", eps.size());
        body.addProperty("total_pages", (eps.size() + perPage - 1) / perPage);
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

    /** The kana rows the app's index tabs send as first_character (a_gyou ... wa_gyou), voiced kana in their row. */
    private static final Map<String, String> KANA_ROWS = Map.of("a_gyou", "あいうえお", "ka_gyou", "かきくけこがぎぐげご",
            "sa_gyou", "さしすせそざじずぜぞ", "ta_gyou", "たちつてとだぢづでど", "na_gyou", "なにぬねの",
            "ha_gyou", "はひふへほばびぶべぼぱぴぷぺぽ", "ma_gyou", "まみむめも", "ya_gyou", "やゆよ", "ra_gyou", "らりるれろ",
            "wa_gyou", "わをん");

    /** Whether a reading starts with first_character: a kana, or a row name of KANA_ROWS; none matches all. */
    private static boolean firstCharacterMatches(String first, String kana) {
        if (first == null || first.isEmpty()) {
            return true;
        }
        String row = KANA_ROWS.get(first);
        return row == null ? kana.startsWith(first) : !kana.isEmpty() && row.indexOf(kana.charAt(0)) >= 0;
    }

    /** authors[?first_character=]: the catalogue's authors whose reading starts there. */
    private Reply authors(Req req) {
        JsonArray authors = new JsonArray();
        for (JsonElement a : catalog.getAsJsonArray("authors")) {
            if (firstCharacterMatches(req.p("first_character"), a.getAsJsonObject().get("name_kana").getAsString())) {
                authors.add(a);
            }
        }
        JsonObject body = new JsonObject();
        body.add("authors", authors);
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
            if (!firstCharacterMatches(first, kana)) {
                continue;
            }
            JsonObject s = new JsonObject();
            s.addProperty("id", work.get("serial_id").getAsInt());
            s.addProperty("name", name);
            s.addProperty("name_kana", kana);
            s.addProperty("pronunciation", kana);
            s.addProperty("name_pronunciation", kana);
            s.addProperty("name_abbreviation", name);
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
            int count = 0;
            for (JsonElement w : catalog.getAsJsonArray("works")) {
                if (hasTags(w.getAsJsonObject(), group + ":" + n.getAsString())) {
                    count += w.getAsJsonObject().getAsJsonArray("episodes").size()
                            + w.getAsJsonObject().getAsJsonArray("volumes").size();
                }
            }
            JsonObject t = new JsonObject();
            t.addProperty("name", n.getAsString());
            t.addProperty("content_count", count);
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
            if (c.get("content_id").getAsString().equalsIgnoreCase(id)) {
                return c;
            }
        }
        return null;
    }

    private int price(JsonObject content) {
        return content.has("price_in_coin") ? content.get("price_in_coin").getAsInt()
                : content.get("price_in_coin_for_ppv").getAsInt();
    }

    /** Adds a CoinHistory entry ({id, date, event:{type, count, cid, description}, diff:{bonus_coins}}). */
    private JsonObject addHistory(User user, int type, int diff, String cid, String description) {
        JsonObject h = new JsonObject();
        h.addProperty("id", user.coinHistory.size() + 1);
        h.addProperty("date", StubAccounts.now());
        JsonObject event = new JsonObject();
        event.addProperty("type", String.valueOf(type));
        event.addProperty("count", 1);
        event.addProperty("event_id_token", "ev" + type);
        if (cid != null) {
            event.addProperty("cid", cid);
        }
        event.addProperty("description", description);
        h.add("event", event);
        JsonObject d = new JsonObject();
        d.addProperty("bonus_coins", diff);
        h.add("diff", d);
        h.addProperty("transaction_id", user.coinHistory.size() + 1);
        user.coinHistory.add(h);
        return h;
    }

    /** The coin answer body: {coins:{...}, extra_coins, work_medals, coin_histories}. */
    /** coins/config: the balance, and the CA-Reward offerwall that the free-coin row opens (its URL and the user's ids). */
    private JsonObject coinConfig(User user) {
        JsonObject caReward = new JsonObject();
        caReward.addProperty("user_id", String.valueOf(user.id));
        caReward.addProperty("hashed_user_id", Integer.toHexString(user.did.hashCode()));
        caReward.addProperty("offerwall_url", "https://offerwall.car-reward.example/wall?media_id=1");
        JsonObject ad = new JsonObject();
        ad.add("ca_reward", caReward);
        JsonObject body = coinBody(user, null);
        body.add("ad", ad);
        body.addProperty("label", "android");
        return body;
    }

    private JsonObject coinBody(User user, List<JsonObject> histories) {
        JsonObject coins = new JsonObject();
        for (String kind : new String[] {"purchased_coins", "rental_coins", "sequence_coins", "reading_coins",
                "subscription_coins", "content_coins", "present_coins", "event_coins"}) {
            coins.addProperty(kind, 0);
        }
        coins.addProperty("bonus_coins", user.coins);
        JsonObject body = new JsonObject();
        body.add("coins", coins);
        body.addProperty("extra_coins", 0);
        JsonArray medals = new JsonArray();
        for (Map.Entry<String, Integer> m : user.medals.entrySet()) {
            JsonObject medal = new JsonObject();
            medal.addProperty("name", m.getKey());
            medal.addProperty("code", m.getKey());
            medal.addProperty("level", m.getValue());
            medals.add(medal);
        }
        body.add("work_medals", medals);
        body.add("coin_histories", new Gson().toJsonTree(histories == null ? new ArrayList<>() : histories));
        return body;
    }

    /**
     * coin_checkouts (and checkouts/pnew2) cid=&price_in_coin=: buys contents with coins, once; a bulk purchase names
     * several, comma-separated with their prices in the same order, and buys all or none. A price that is not the
     * current one gives "419" with {contents:[{content_id, price_in_coin}]}, a content bought before "418", too few
     * coins "421", an unknown content "417".
     */
    private Reply coinCheckout(Req req, User user) {
        String[] cids = req.p("cid") == null ? new String[0] : req.p("cid").split(",");
        String[] prices = String.valueOf(req.p("price_in_coin")).split(",");
        List<JsonObject> contents = new ArrayList<>();
        for (String cid : cids) {
            JsonObject content = findContent(cid);
            if (content == null) {
                return Reply.code("417");
            }
            contents.add(content);
        }
        if (contents.isEmpty()) {
            return Reply.code("417");
        }
        JsonArray changed = new JsonArray();
        int total = 0;
        for (int i = 0; i < cids.length; i++) {
            int price = price(contents.get(i));
            total += price;
            if (i >= prices.length || !prices[i].equals(String.valueOf(price))) {
                JsonObject c = new JsonObject();
                c.addProperty("content_id", cids[i]);
                c.addProperty("price_in_coin", price);
                changed.add(c);
            }
        }
        if (changed.size() > 0) {
            Reply r = Reply.json(wrap("contents", changed));
            r.code = "419";
            return r;
        }
        synchronized (user) {
            for (String cid : cids) {
                if (user.purchased.contains(cid)) {
                    Reply r = Reply.json(coinBody(user, null));
                    r.code = "418";
                    return r;
                }
            }
            if (user.coins < total) {
                return Reply.code("421");
            }
            user.coins -= total;
            List<JsonObject> h = new ArrayList<>();
            for (int i = 0; i < cids.length; i++) {
                user.purchased.add(cids[i]);
                h.add(addHistory(user, 8, -price(contents.get(i)), cids[i], contents.get(i).get("name").getAsString()));
            }
            JsonObject body = coinBody(user, h);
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
     * An unknown code answers the error "407" in the body, as the app reads it; the code of a user signed in with an
     * e-mail account "433" (the code stays valid).
     */
    private Reply takeover(Req req, User user) {
        User source = req.p("takeover_code") == null ? null : takeoverCodes.remove(req.p("takeover_code"));
        if (source == null || source == user) {
            return Reply.json(JsonParser.parseString("{\"error\":{\"code\":\"407\",\"message\":\"no such code\"}}"));
        }
        for (StubAccounts.Account a : accounts.byEmail.values()) {
            if (a.user == source) {
                takeoverCodes.put(req.p("takeover_code"), source);
                return Reply.json(JsonParser.parseString("{\"error\":{\"code\":\"433\",\"message\":\"signed in\","
                        + "\"message_for_client\":\"The code belongs to a signed-in account: sign in with it instead.\"}}"));
            }
        }
        synchronized (source) {
            user.purchased.addAll(source.purchased);
            user.coins += source.coins;
            source.coins = 0;
            source.takeoverCode = null;
        }
        return Reply.json(new JsonObject());
    }

    // ---- licences and book files --------------------------------------------------------------

    /** The catalogue entry (episode or volume, with format, pages and version) of a content id, and its work. */
    /** A catalogue item by content id, listed or not; the app also sends the product id, the lower-cased content id. */
    private JsonObject[] catalogItem(String cid) {
        JsonArray works = new JsonArray();
        works.addAll(catalog.getAsJsonArray("works"));
        works.addAll(catalog.getAsJsonArray("unlisted_works"));
        for (JsonElement e : works) {
            JsonObject work = e.getAsJsonObject();
            for (String kind : new String[] {"episodes", "volumes"}) {
                for (JsonElement i : work.getAsJsonArray(kind)) {
                    if (i.getAsJsonObject().get("content_id").getAsString().equalsIgnoreCase(cid)) {
                        return new JsonObject[] {i.getAsJsonObject(), work};
                    }
                }
            }
        }
        return null;
    }

    /** An episode at no PPV coins, or a volume at no price (the wallpaper set), as the app's price "0" reads. */
    private static boolean isFree(JsonObject item) {
        return item.has("price_in_coin_for_ppv") ? item.get("price_in_coin_for_ppv").getAsInt() == 0
                : item.get("price").getAsInt() == 0;
    }

    /**
     * Makes the licence of a title for the device did (RC4 with the DID as key; plain when did is null), and the
     * archive it names under a fresh /books/<token>/ prefix. purchasedDate, when given, wraps the licence as
     * {purchased_date, license} the way the app reads licences of titles licensed online.
     */
    private byte[] issueLicence(JsonObject item, String did, boolean lookInside, String purchasedDate) throws IOException {
        String token = UUID.randomUUID().toString().replace("-", "");
        String cid = item.get("content_id").getAsString();
        String jarName = cid + ".jar";
        byte[] info = StubBooks.info(item);
        String key2 = did == null ? "" : did;
        Map<String, byte[]> sized = books.files(item, key2, new byte[0]);
        long jarSize = StubBooks.jar(info, sized).length;
        JsonObject work = catalogItem(cid)[1];
        Map<String, byte[]> sizedLayers = StubBooks.layers(item, work, key2, new byte[0]);
        String layerJarName = sizedLayers.isEmpty() ? null : cid + "_layer.jar";
        Map<String, byte[]> listed = new LinkedHashMap<>(sized);
        listed.putAll(sizedLayers);
        listed.put("info_1_0_0.json", info);
        JsonObject lic = StubBooks.licence(item, base() + "/books/" + token + "/", jarName, jarSize, layerJarName,
                StubBooks.jar(null, sizedLayers).length, listed, lookInside);
        JsonObject body = lic;
        // Episodes (the app's "bundled" items, licensed online) are read from a {license} envelope.
        if (purchasedDate != null || item.has("price_in_coin_for_ppv")) {
            body = new JsonObject();
            if (purchasedDate != null) {
                body.addProperty("purchased_date", purchasedDate);
            }
            body.add("license", lic);
        }
        byte[] plain = body.toString().getBytes(StandardCharsets.UTF_8);
        byte[] licence = did == null ? plain : StubBooks.rc4(did.getBytes(StandardCharsets.UTF_8), plain);
        Map<String, byte[]> files = books.files(item, key2, licence);
        Map<String, byte[]> archive = new LinkedHashMap<>(files);
        archive.put(jarName, StubBooks.jar(info, files));
        Map<String, byte[]> layers = StubBooks.layers(item, work, key2, licence);
        archive.putAll(layers);
        if (layerJarName != null) {
            archive.put(layerJarName, StubBooks.jar(null, layers));
        }
        archive.put("info_1_0_0.json", info);
        bookArchives.put(token, archive);
        return licence;
    }

    /**
     * user_contents/check and look_inside (CID, DID, W, H, AID, AVER[, CVER, FORMAT]): the licence body of a title
     * the user owns (bought, free, or under a PPV right), or of its first pages for look-inside. Unknown CID: "417";
     * not owned: "403"; a FORMAT other than the title's: "400".
     */
    private Reply contentsCheck(Req req, User user, boolean lookInside) throws IOException {
        String cid = req.p("CID");
        String did = req.p("DID");
        if (cid == null || did == null || req.p("AID") == null) {
            return Reply.code("400");
        }
        JsonObject[] found = catalogItem(cid);
        if (found == null) {
            return Reply.code("417");
        }
        JsonObject item = found[0];
        if (req.p("FORMAT") != null && !req.p("FORMAT").equals(item.get("format").getAsString())) {
            return Reply.code("400");
        }
        boolean owned = user.purchased.contains(cid) || isFree(item);
        for (JsonObject r : user.ppvRights) {
            owned |= r.get("content_id").getAsString().equals(cid);
        }
        if (!owned && !lookInside) {
            return Reply.code("403");
        }
        if (isFree(item) && !lookInside) {
            // A free title taken is held from then on, as a bought one.
            synchronized (user) {
                user.purchased.add(cid);
            }
        }
        Reply r = Reply.bytes("application/octet-stream", issueLicence(item, did, lookInside && !owned, null));
        if (user.purchased.contains(cid)) {
            r.headers.put("x-mgv-PurchasedDate", StubAccounts.now());
        }
        return r;
    }

    /**
     * free_download(_for_cdn)?AID[&AVER&DID]&COMPRESSED_JSON=base64url(gzip({width, height, contents:[{content_id,
     * content_format, content_version}]})): {licenses:[base64], license_not_found_content_ids,
     * unavailable_content_ids}. Licences are keyed with DID (plain on the CDN, which has no DID).
     */
    private Reply freeDownload(Req req, String did) throws IOException {
        if (req.p("AID") == null || req.p("COMPRESSED_JSON") == null) {
            return Reply.code("400");
        }
        JsonObject request;
        try {
            byte[] gz = java.util.Base64.getUrlDecoder().decode(req.p("COMPRESSED_JSON").trim());
            request = JsonParser.parseString(new String(readAll(new java.util.zip.GZIPInputStream(
                    new java.io.ByteArrayInputStream(gz))), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException | IOException e) {
            return Reply.code("400");
        }
        JsonArray licences = new JsonArray();
        JsonArray notFound = new JsonArray();
        JsonArray unavailable = new JsonArray();
        for (JsonElement e : request.getAsJsonArray("contents")) {
            String cid = e.getAsJsonObject().get("content_id").getAsString();
            JsonObject[] found = catalogItem(cid);
            if (found == null) {
                notFound.add(cid);
            } else if (!isFree(found[0])) {
                unavailable.add(cid);
            } else {
                licences.add(java.util.Base64.getEncoder().encodeToString(issueLicence(found[0], did, false, null)));
            }
        }
        JsonObject body = new JsonObject();
        body.add("licenses", licences);
        body.add("license_not_found_content_ids", notFound);
        body.add("unavailable_content_ids", unavailable);
        return Reply.json(body);
    }

    /**
     * users/my/user_contents/list: the user's bought titles as UserContentsJsonTools reads them (coin price, purchase
     * date, owned contents).
     */
    private Reply userContents(User user) {
        JsonArray list = new JsonArray();
        synchronized (user) {
            for (String cid : user.purchased) {
                JsonObject content = findContent(cid);
                if (content == null) {
                    continue;
                }
                JsonObject c = new JsonObject();
                c.addProperty("content_id", cid);
                c.addProperty("shared", false);
                c.addProperty("available", true);
                c.addProperty("content_price", String.valueOf(price(content)));
                c.addProperty("content_currency", "COIN");
                c.addProperty("reward_coin_of_reading", String.valueOf(content.has("reward_coin_of_reading")
                        ? content.get("reward_coin_of_reading").getAsInt() : 0));
                for (JsonObject h : user.coinHistory) {
                    if (h.getAsJsonObject("event").has("cid") && h.getAsJsonObject("event").get("cid").getAsString().equals(cid)) {
                        c.addProperty("content_purchased_date", h.get("date").getAsString());
                    }
                }
                if (!c.has("content_purchased_date")) {
                    // Not bought with coins here (restored by a takeover, or set up by a test): dated now.
                    c.addProperty("content_purchased_date", StubAccounts.now());
                }
                c.addProperty("associated_with_app", true);
                JsonArray owned = new JsonArray();
                owned.add(cid);
                c.add("owned_contents", owned);
                c.addProperty("issued", true);
                c.addProperty("subscribe_account_holden", 0);
                list.add(c);
            }
        }
        return Reply.json(list);
    }

    // ---- PPV and rental rights -------------------------------------------------------------------

    private JsonObject newRight(JsonObject item, JsonObject work, boolean rental) {
        JsonObject r = new JsonObject();
        r.addProperty("id", nextRightId++);
        r.addProperty("content_id", item.get("content_id").getAsString());
        r.addProperty("content_name", item.get("name").getAsString());
        r.addProperty("work_id_token", work.get("token").getAsString());
        if (rental) {
            long now = System.currentTimeMillis();
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            r.addProperty("rental_start_date", iso.format(new Date(now)));
            r.addProperty("rental_stop_date", iso.format(new Date(now + 48L * 3600 * 1000)));
            r.addProperty("content_serial_volume", item.get("serial_volume").getAsInt());
        }
        return r;
    }

    /**
     * POST ppv_rights cid=&price_in_coin=: a right to read one episode. Not an episode or unknown: "417"; a price
     * that is not the current one: "419"; a right held already: "418" with it; too few coins: "420" with
     * {current_ppv_rights}.
     */
    private synchronized Reply ppvPurchase(Req req, User user) {
        JsonObject[] found = req.p("cid") == null ? null : catalogItem(req.p("cid"));
        if (found == null || !found[0].has("price_in_coin_for_ppv")) {
            return Reply.code("417");
        }
        int price = found[0].get("price_in_coin_for_ppv").getAsInt();
        if (req.intParam("price_in_coin", -1) != price) {
            return Reply.code("419");
        }
        for (JsonObject r : user.ppvRights) {
            if (r.get("content_id").getAsString().equalsIgnoreCase(req.p("cid"))) {
                Reply reply = Reply.json(r);
                reply.code = "418";
                return reply;
            }
        }
        if (user.coins < price) {
            Reply reply = Reply.json(wrap("current_ppv_rights", new Gson().toJsonTree(user.ppvRights)));
            reply.code = "420";
            return reply;
        }
        user.coins -= price;
        JsonObject right = newRight(found[0], found[1], false);
        user.ppvRights.add(right);
        addHistory(user, 13, -price, req.p("cid"), found[0].get("name").getAsString());
        return Reply.json(right);
    }

    private Reply ppvRights(User user) {
        return Reply.json(new Gson().toJsonTree(user.ppvRights));
    }

    private synchronized Reply ppvDelete(User user, int id) {
        for (JsonObject r : user.ppvRights) {
            if (r.get("id").getAsInt() == id) {
                user.ppvRights.remove(r);
                return Reply.json(r);
            }
        }
        return Reply.code("407");
    }

    private static JsonObject findRight(List<JsonObject> rights, int id) {
        for (JsonObject r : rights) {
            if (r.get("id").getAsInt() == id) {
                return r;
            }
        }
        return null;
    }

    private static boolean expired(JsonObject rental) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
                    .parse(rental.get("rental_stop_date").getAsString()).getTime() < System.currentTimeMillis();
        } catch (java.text.ParseException e) {
            return true;
        }
    }

    /**
     * ppv_rights/<id>/license and ppv_rental_rights/<id>/license?did&format: the licence of the right's title,
     * wrapped with its purchase date. Unknown right: "407"; expired rental: "432"; another format: "400".
     */
    private Reply rightLicence(Req req, User user, List<JsonObject> rights, int id, boolean rental) throws IOException {
        JsonObject right = findRight(rights, id);
        if (right == null) {
            return Reply.code("407");
        }
        if (rental && expired(right)) {
            return Reply.code("432");
        }
        JsonObject item = catalogItem(right.get("content_id").getAsString())[0];
        if (req.p("did") == null || !item.get("format").getAsString().equals(req.p("format"))) {
            return Reply.code("400");
        }
        return Reply.bytes("application/octet-stream", issueLicence(item, req.p("did"), false, StubAccounts.now()));
    }

    /**
     * POST ppv_rental_rights cid= with price_in_coin= (coins) or medal_id_token= (the work's token; uses one of the
     * user's medals of that work): a 48-hour right. Errors as for ppv_rights; a medal of another work: "400"; none held: "420".
     */
    private synchronized Reply rentalPurchase(Req req, User user) {
        JsonObject[] found = req.p("cid") == null ? null : catalogItem(req.p("cid"));
        if (found == null) {
            return Reply.code("417");
        }
        for (JsonObject r : user.rentalRights) {
            if (r.get("content_id").getAsString().equalsIgnoreCase(req.p("cid")) && !expired(r)) {
                Reply reply = Reply.json(r);
                reply.code = "418";
                return reply;
            }
        }
        int price = 0;
        if (req.p("medal_id_token") != null) {
            if (!req.p("medal_id_token").equals(found[1].get("token").getAsString())) {
                return Reply.code("400");
            }
            if (user.medals.getOrDefault(req.p("medal_id_token"), 0) < 1) {
                return Reply.code("420");
            }
            user.medals.merge(req.p("medal_id_token"), -1, Integer::sum);
        } else {
            price = price(findContent(req.p("cid")));
            if (req.intParam("price_in_coin", -1) != price) {
                return Reply.code("419");
            }
            if (user.coins < price) {
                return Reply.code("420");
            }
        }
        user.coins -= price;
        JsonObject right = newRight(found[0], found[1], true);
        user.rentalRights.add(right);
        addHistory(user, 18, -price, req.p("cid"), found[0].get("name").getAsString());
        return Reply.json(right);
    }

    /** GET ppv_rental_rights[?work_id_token][&page&per_page]: {ppv_rental_rights, total_pages}. */
    private Reply rentalRights(Req req, User user) {
        List<JsonObject> selected = new ArrayList<>();
        for (JsonObject r : user.rentalRights) {
            if (req.p("work_id_token") == null || req.p("work_id_token").equals(r.get("work_id_token").getAsString())) {
                selected.add(r);
            }
        }
        int perPage = Math.max(1, req.intParam("per_page", 20));
        int page = Math.max(1, req.intParam("page", 1));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(selected.size(), page * perPage); i++) {
            list.add(selected.get(i));
        }
        JsonObject body = new JsonObject();
        body.add("ppv_rental_rights", list);
        body.addProperty("total_pages", (selected.size() + perPage - 1) / perPage);
        return Reply.json(body);
    }

    private Reply rentalCheck(User user, int id) {
        JsonObject right = findRight(user.rentalRights, id);
        if (right == null) {
            return Reply.code("407");
        }
        return expired(right) ? Reply.code("432") : Reply.json(right);
    }

    // ---- coin events -------------------------------------------------------------------------------

    /** events/_use_of_app: the login bonus, once a day; its history is in coin_histories (empty when given before). */
    private synchronized Reply loginBonus(User user) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        List<JsonObject> given = new ArrayList<>();
        if (!today.equals(user.lastLoginBonusDay)) {
            user.lastLoginBonusDay = today;
            int bonus = catalog.get("login_bonus_coins").getAsInt();
            user.coins += bonus;
            given.add(addHistory(user, 3, bonus, null, "Login bonus"));
        }
        return Reply.json(coinBody(user, given));
    }

    /**
     * events/_completion_of_reading_content?cid=: the reading reward of an episode that has one, once; "407" for
     * a content without a reward. already_achieves answers whether it was given ("000") or not ("407").
     */
    private synchronized Reply readingReward(Req req, User user, boolean checkOnly) {
        JsonObject[] found = req.p("cid") == null ? null : catalogItem(req.p("cid"));
        if (found == null) {
            return Reply.code("417");
        }
        if (checkOnly) {
            return user.readingRewarded.contains(req.p("cid")) ? Reply.json(coinBody(user, null)) : Reply.code("407");
        }
        int reward = found[0].has("reward_coin_of_reading") ? found[0].get("reward_coin_of_reading").getAsInt() : 0;
        if (reward == 0) {
            return Reply.code("407");
        }
        List<JsonObject> given = new ArrayList<>();
        if (user.readingRewarded.add(req.p("cid"))) {
            user.coins += reward;
            given.add(addHistory(user, 4, reward, req.p("cid"), "Read " + found[0].get("name").getAsString()));
        }
        return Reply.json(coinBody(user, given));
    }

    /** events/completion_of_jalreza_event did&aid&cid: one coin for a rewarded video, once per content. */
    private synchronized Reply adReward(Req req, User user) {
        if (req.p("cid") == null || req.p("aid") == null) {
            return Reply.code("400");
        }
        String key = "ad:" + req.p("cid");
        List<JsonObject> given = new ArrayList<>();
        if (user.readingRewarded.add(key)) {
            user.coins += 1;
            given.add(addHistory(user, 102, 1, req.p("cid"), "Video reward"));
        }
        return Reply.json(coinBody(user, given));
    }

    /** events/<type>/user_event_histories?page&per_page: the user's histories of that event type. */
    private Reply eventHistories(Req req, User user, String type) {
        List<JsonObject> selected = new ArrayList<>();
        for (JsonObject h : user.coinHistory) {
            if (h.getAsJsonObject("event").get("type").getAsString().equals(type)
                    || h.getAsJsonObject("event").get("event_id_token").getAsString().equals(type)) {
                selected.add(h);
            }
        }
        int perPage = Math.max(1, req.intParam("per_page", 20));
        int page = Math.max(1, req.intParam("page", 1));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(selected.size(), page * perPage); i++) {
            list.add(selected.get(i));
        }
        return Reply.json(list);
    }

    /**
     * POST events/<event_id_token>?result_code=: a custom event done (an ad view, a campaign, a page's event link): the
     * event's bonus (event_bonus_coins) once per user, with its custom-event history (type 2) carrying its token; a
     * repeat gets "422" (already received).
     */
    private synchronized Reply eventResult(Req req, User user, String token) {
        if (req.p("result_code") == null) {
            return Reply.code("400");
        }
        for (JsonObject h : user.coinHistory) {
            JsonObject event = h.getAsJsonObject("event");
            if (event.get("type").getAsString().equals("2") && event.get("event_id_token").getAsString().equals(token)) {
                return Reply.code("422");
            }
        }
        int bonus = catalog.get("event_bonus_coins").getAsInt();
        user.coins += bonus;
        JsonObject given = addHistory(user, 2, bonus, null, "Event bonus");
        given.getAsJsonObject("event").addProperty("event_id_token", token);
        return Reply.json(coinBody(user, Arrays.asList(given)));
    }

    /** GET coin_histories?greater_than&less_than&limit (epoch seconds): the user's CoinHistory entries, newest first. */
    private Reply coinHistories(Req req, User user) throws java.text.ParseException {
        List<JsonObject> selected = new ArrayList<>();
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        long after = req.p("greater_than") == null ? Long.MIN_VALUE : Long.parseLong(req.p("greater_than"));
        long before = req.p("less_than") == null ? Long.MAX_VALUE : Long.parseLong(req.p("less_than"));
        for (int i = user.coinHistory.size() - 1; i >= 0; i--) {
            JsonObject h = user.coinHistory.get(i);
            long t = iso.parse(h.get("date").getAsString()).getTime() / 1000;
            if (t > after && t < before && selected.size() < req.intParam("limit", Integer.MAX_VALUE)) {
                selected.add(h);
            }
        }
        return Reply.json(new Gson().toJsonTree(selected));
    }

    // ---- daily delivery ----------------------------------------------------------------------------

    private JsonArray dailySeries() {
        JsonArray list = new JsonArray();
        for (JsonElement e : catalog.getAsJsonArray("works")) {
            JsonObject work = e.getAsJsonObject();
            if (work.get("concluded").getAsBoolean()) {
                continue;
            }
            JsonObject s = new JsonObject();
            s.addProperty("individual_sequential_delivery_id", work.get("token").getAsString());
            s.addProperty("latest_serial_volume", work.getAsJsonArray("episodes").size());
            JsonObject w = new JsonObject();
            w.addProperty("work_id_token", work.get("token").getAsString());
            w.addProperty("title", work.get("title").getAsString());
            w.add("image", image(work.get("token").getAsString()));
            s.add("work", w);
            list.add(s);
        }
        return list;
    }

    /**
     * GET users/my/individual_sequential_delivery: the user's setting with the episodes readable today (one more each
     * day from the start volume); not registered: code "407" with {error:{code:"407"}, selectable_serials}.
     */
    private Reply dailySetting(User user) {
        if (user.dailyWork == null) {
            JsonObject body = new JsonObject();
            JsonObject error = new JsonObject();
            error.addProperty("code", "407");
            body.add("error", error);
            body.add("selectable_serials", dailySeries());
            // Over HTTPS the real server answers 4xx with this body; the app's plain-HTTP GET drops 4xx bodies (and
            // so the code), so over the stand-in's HTTP the code goes in x-mgv-response on a 200.
            Reply r = Reply.json(body);
            r.code = "407";
            return r;
        }
        JsonObject work = work(user.dailyWork);
        long days;
        try {
            days = (System.currentTimeMillis() - new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .parse(user.dailyStartDate).getTime()) / (24L * 3600 * 1000);
        } catch (java.text.ParseException e) {
            days = 0;
        }
        JsonArray current = new JsonArray();
        for (JsonElement e : work.getAsJsonArray("episodes")) {
            JsonObject ep = e.getAsJsonObject();
            int volume = ep.get("serial_volume").getAsInt();
            if (volume >= user.dailyStartVolume && volume <= user.dailyStartVolume + days) {
                JsonObject c = new JsonObject();
                c.addProperty("work_id_token", user.dailyWork);
                c.addProperty("serial_volume", volume);
                c.addProperty("content_id_token", ep.get("content_id").getAsString());
                c.addProperty("individual_sequential_delivery_id", user.dailyWork);
                current.add(c);
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("work_id_token", user.dailyWork);
        body.addProperty("start_date", user.dailyStartDate);
        body.addProperty("state", "delivering");
        body.addProperty("start_volume", user.dailyStartVolume);
        body.add("current_downloadable_contents", current);
        return Reply.json(body);
    }

    /** POST the same path with work_id_token and serial_volume: (re)starts the delivery; a bad work or volume: 400. */
    private synchronized Reply dailyRegister(Req req, User user) {
        JsonObject work = req.p("work_id_token") == null ? null : work(req.p("work_id_token"));
        int volume = req.intParam("serial_volume", 0);
        if (work == null || work.get("concluded").getAsBoolean() || volume < 1
                || volume > work.getAsJsonArray("episodes").size()) {
            Reply r = Reply.code("400");
            r.status = 400;
            return r;
        }
        user.dailyWork = work.get("token").getAsString();
        user.dailyStartVolume = volume;
        user.dailyStartDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        return dailySetting(user);
    }

    /** contents/next?CID=: the next content (by serial volume) of the same work and kind, or "407". */
    private Reply nextContent(Req req) {
        JsonObject[] found = req.p("CID") == null ? null : catalogItem(req.p("CID"));
        if (found == null) {
            return Reply.code("417");
        }
        boolean episode = found[0].has("price_in_coin_for_ppv");
        for (JsonElement e : found[1].getAsJsonArray(episode ? "episodes" : "volumes")) {
            if (e.getAsJsonObject().get("serial_volume").getAsInt() == found[0].get("serial_volume").getAsInt() + 1) {
                return Reply.json(content(found[1], e.getAsJsonObject(), episode));
            }
        }
        return Reply.code("407");
    }

    // ---- billing ----------------------------------------------------------------------------------

    private final Map<String, String> payloads = new ConcurrentHashMap<>();

    /** android_checkouts aid&aver&did&(cid|cpid)[&price&currency]: {developer_payload}; both or neither id: 400. */
    private Reply developerPayload(Req req, User user) {
        if ((req.p("cid") == null) == (req.p("cpid") == null) || req.p("did") == null) {
            return Reply.code("400");
        }
        String item = req.p("cid") != null ? req.p("cid") : req.p("cpid");
        String payload = StubBooks.hex(StubBooks.sha1((user.id + ":" + item + ":" + UUID.randomUUID())
                .getBytes(StandardCharsets.UTF_8)));
        payloads.put(payload, item);
        JsonObject body = new JsonObject();
        body.addProperty("developer_payload", payload);
        return Reply.json(body);
    }

    /**
     * android_checkouts/verify DID&AID&AVER&RECEIPT&SIGNATURE: RECEIPT is the signed purchase data; a coin product
     * whose payload this server gave (none: invalid) is charged once (successfully_charged, then already_charged), others are
     * invalid; an empty signature rejects all.
     */
    private synchronized Reply verifyReceipt(Req req, User user) {
        if (req.p("RECEIPT") == null) {
            return Reply.code("400");
        }
        JsonArray charged = new JsonArray();
        JsonArray already = new JsonArray();
        JsonArray rejected = new JsonArray();
        JsonArray invalid = new JsonArray();
        JsonElement receipt = JsonParser.parseString(req.p("RECEIPT"));
        JsonArray orders = receipt.isJsonArray() ? receipt.getAsJsonArray() : new JsonArray();
        if (receipt.isJsonObject()) {
            orders.add(receipt);
        }
        for (JsonElement e : orders) {
            JsonObject o = e.getAsJsonObject();
            String product = o.has("productId") ? o.get("productId").getAsString() : null;
            String payload = o.has("developerPayload") ? o.get("developerPayload").getAsString() : null;
            JsonObject result = new JsonObject();
            result.addProperty("coin_product_id", product);
            result.addProperty("purchaseState", 0);
            int coins = 0;
            for (JsonElement p : catalog.getAsJsonArray("coin_products")) {
                if (p.getAsJsonObject().get("android_product_id").getAsString().equals(product)) {
                    coins = p.getAsJsonObject().get("coin").getAsInt();
                }
            }
            if (req.p("SIGNATURE") == null || req.p("SIGNATURE").isEmpty()) {
                rejected.add(result);
            } else if (coins == 0 || payload == null || !product.equals(payloads.get(payload))) {
                invalid.add(result);
            } else if (!user.purchased.add("order:" + (o.has("orderId") ? o.get("orderId").getAsString() : payload))) {
                already.add(result);
            } else {
                user.coins += coins;
                addHistory(user, 1, coins, null, product);
                charged.add(result);
            }
        }
        JsonObject body = new JsonObject();
        body.add("successful", new JsonArray());
        body.add("successfully_charged", charged);
        body.add("already_charged", already);
        body.add("rejected", rejected);
        body.add("invalid", invalid);
        return Reply.json(body);
    }

    // ---- inquiry, house ad, reward callback, top page, web store ----------------------------------

    /**
     * inquiries/create_with_name_email inquiry[subject|message|name|email|app_version|system_version|
     * inquiry_category_id_token]: kept for the user; a missing subject or message, or an unknown category, gives 400.
     * The opinion box sends under its own category, which the contact form's list does not offer.
     */
    private Reply inquiry(Req req, User user) {
        String subject = req.p("inquiry[subject]");
        String message = req.p("inquiry[message]");
        String category = req.p("inquiry[inquiry_category_id_token]");
        boolean knownCategory = category == null
                || category.equals(catalog.get("opinion_inquiry_category_id_token").getAsString());
        for (JsonElement c : catalog.getAsJsonArray("inquiry_categories")) {
            knownCategory |= c.getAsJsonObject().get("inquiry_category_id_token").getAsString().equals(category);
        }
        if (subject == null || subject.isEmpty() || message == null || message.isEmpty() || !knownCategory) {
            return Reply.code("400");
        }
        JsonObject inquiry = new JsonObject();
        for (Map.Entry<String, String> p : req.params.entrySet()) {
            inquiry.addProperty(p.getKey(), p.getValue());
        }
        synchronized (user) {
            user.inquiries.add(inquiry);
        }
        return Reply.json(new JsonObject());
    }

    private int adRotation;

    /** netad/ad.json: the house ads, one work after the other (standard with two lines, then banner), each opening the work's first episode (or first volume). */
    private Reply houseAd(Req req) {
        JsonArray works = catalog.getAsJsonArray("works");
        int n = adRotation++;
        JsonObject work = works.get(n % works.size()).getAsJsonObject();
        JsonObject ad = new JsonObject();
        ad.addProperty("type", n % 2 == 0 ? "standard" : "banner");
        ad.addProperty("url", base() + "/api4app/v2/works/" + work.get("token").getAsString());
        ad.addProperty("image_url", coverUrl(work.get("token").getAsString()));
        ad.addProperty("line1", work.get("title").getAsString());
        ad.addProperty("line2", work.get("description").getAsString());
        ad.addProperty("application", "sh_naruto");
        ad.addProperty("publisher", "stand-in");
        JsonObject action = new JsonObject();
        action.addProperty("open", "content");
        action.addProperty("content_id", work.getAsJsonArray(work.getAsJsonArray("episodes").size() > 0 ? "episodes" : "volumes")
                .get(0).getAsJsonObject().get("content_id").getAsString());
        JsonArray actions = new JsonArray();
        actions.add(action);
        ad.add("action", actions);
        return Reply.json(ad);
    }

    /**
     * video/reward/callback/<sdk>?spid&nid&user&ifa&rwd_id&rwd_currency&rwd_amount&validation: validation must be
     * the SHA-1 hex of spid+nid+rwd_id+currency+amount+user (AdapterBase); a valid reward is recorded once per
     * rwd_id for the user whose id is "user"; a bad one gives 400.
     */
    private Reply rewardCallback(Req req) {
        String expected = StubBooks.hex(StubBooks.sha1((req.p("spid") + req.p("nid") + req.p("rwd_id")
                + req.p("rwd_currency") + req.p("rwd_amount") + req.p("user")).getBytes(StandardCharsets.UTF_8)));
        if (req.p("rwd_id") == null || !expected.equals(req.p("validation"))) {
            return Reply.status(400);
        }
        for (User u : usersByDid.values()) {
            if (String.valueOf(u.id).equals(req.p("user"))) {
                synchronized (u) {
                    if (!u.rewardCallbacks.contains(req.p("rwd_id"))) {
                        u.rewardCallbacks.add(req.p("rwd_id"));
                        int amount = Integer.parseInt(req.p("rwd_amount"));
                        u.coins += amount;
                        addHistory(u, 102, amount, null, "Video reward");
                    }
                }
                return Reply.bytes("text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            }
        }
        return Reply.status(404);
    }

    /**
     * 009/top.xml: the store top page, made from the catalogue with the attribute names of the store's resource
     * arrays (section, content, work, hen): a banner section, the bottom menu, daily episodes, the chapter bar of works and
     * episodes, the chapter tabs, the coin meter and a banner grid of two works (as in the store's test fixture store/top.xml),
     * under a navigation root (the one element the parser skips outside a section).
     */
    private Reply topXml() {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<navigation>\n");
        // A section's kind is its id (array section_type); a "menu" section's part is its title (array section_sub_type).
        x.append("<section id=\"banner\" title=\"Featured\" subtitle=\"This week\" scroll_speed=\"3000\" "
                + "visible=\"ON\" display_order=\"1\">\n");
        List<String> banners = new ArrayList<>();
        for (JsonElement e : catalog.getAsJsonArray("works")) {
            JsonObject w = e.getAsJsonObject();
            banners.add("<banner image_url=\"" + coverUrl(w.get("token").getAsString())
                    + "\" width=\"300\" height=\"400\" type=\"work\" title=\"" + escape(w.get("title").getAsString())
                    + "\" link_url=\"com-access-store://works?id=" + w.get("token").getAsString() + "\"/>\n");
        }
        x.append(String.join("", banners)).append("</section>\n<section id=\"menu\" title=\"bottom_menu\" visible=\"ON\"/>\n"
                + "<section id=\"daily_episode\" title=\"Episodes\" visible=\"ON\"/>\n"
                + "<section id=\"menu\" title=\"chapter_bar\" visible=\"ON\">\n");
        for (JsonElement e : catalog.getAsJsonArray("works")) {
            JsonObject w = e.getAsJsonObject();
            x.append("<work title=\"").append(escape(w.get("title").getAsString())).append("\" label=\"")
                    .append(w.get("token").getAsString()).append("\" alt_label=\"").append(w.get("token").getAsString()).append("\">\n");
            for (JsonElement h : w.getAsJsonArray("episodes")) {
                JsonObject ep = h.getAsJsonObject();
                x.append("<hen title=\"").append(escape(ep.get("name").getAsString())).append("\" image_url=\"")
                        .append(coverUrl(ep.get("content_id").getAsString())).append("\" link_url=\"").append(base())
                        .append("/contents/next?CID=").append(ep.get("content_id").getAsString()).append("\" label=\"")
                        .append(ep.get("content_id").getAsString()).append("\"><mono><product product_id=\"")
                        .append(ep.get("content_id").getAsString().toLowerCase(Locale.ROOT)).append("\"/></mono><color><product product_id=\"")
                        .append(ep.get("content_id").getAsString().toLowerCase(Locale.ROOT)).append("\"/></color></hen>\n");
            }
            x.append("</work>\n");
        }
        // The viewer's chapter side menu reads the "chapter_naruto" work of the chapter bar: its label is the work of
        // its mono edition (the first work), its alt_label that of its colour edition (the second work), which the menu
        // matches with the open episode's work; each hen a chapter with the episodes (short ids) it holds in each edition.
        JsonObject first = catalog.getAsJsonArray("works").get(0).getAsJsonObject();
        JsonObject second = catalog.getAsJsonArray("works").get(1).getAsJsonObject();
        x.append("<work title=\"chapter_naruto\" label=\"").append(first.get("token").getAsString())
                .append("\" alt_label=\"").append(second.get("token").getAsString())
                .append("\">\n<hen title=\"Chapter 1\" image_url=\"").append(coverUrl(first.get("token").getAsString()))
                .append("\" link_url=\"\" label=\"chapter1\">");
        for (JsonObject edition : new JsonObject[] {first, second}) {
            x.append(edition == first ? "<mono>" : "</mono><color>");
            for (JsonElement h : edition.getAsJsonArray("episodes")) {
                x.append("<product product_id=\"").append(h.getAsJsonObject().get("content_id").getAsString().toLowerCase(Locale.ROOT))
                        .append("\"/>");
            }
        }
        x.append("</color></hen>\n</work>\n");
        x.append("</section>\n<section id=\"menu\" title=\"chapter_tab\" visible=\"ON\"/>\n"
                + "<section id=\"menu\" title=\"chakra_meter\" visible=\"ON\"/>\n"
                // The banner grid: the first two works' banners, two to a row.
                + "<section id=\"banner_grid\" title=\"Pick up\" type=\"small\" visible=\"ON\">\n")
                .append(String.join("", banners.subList(0, 2))).append("</section>\n</navigation>\n");
        return Reply.bytes("application/xml; charset=utf-8", x.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * api4app/v2/enquetes/<id>.html?aid&did: the questionnaire page (one per work, id from 1); another id gives 404,
     * a missing aid or did 400.
     */
    private Reply enquete(Req req, int id) {
        JsonArray works = catalog.getAsJsonArray("works");
        if (req.p("aid") == null || req.p("did") == null) {
            return Reply.status(400);
        }
        if (id < 1 || id > works.size()) {
            return Reply.status(404);
        }
        String title = works.get(id - 1).getAsJsonObject().get("title").getAsString();
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Questionnaire</title></head><body>"
                + "<h1>How do you like " + escape(title) + "?</h1><form method=\"post\"><label><input type=\"radio\" "
                + "name=\"answer\" value=\"1\">Very much</label><label><input type=\"radio\" name=\"answer\" "
                + "value=\"2\">Somewhat</label><input type=\"submit\" value=\"Send\"></form></body></html>\n";
        return Reply.bytes("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static final String WEB_STORE_MODIFIED = "Tue, 15 Dec 2026 00:00:00 GMT";

    /** How many times the web store's ZIP was sent whole (a 304 does not count). */
    public final java.util.concurrent.atomic.AtomicInteger webStoreDownloads = new java.util.concurrent.atomic.AtomicInteger();

    /** webstore/<name>.zip: the web store's pages as a ZIP; If-Modified-Since equal to its Last-Modified gives 304. */
    private Reply webStore(Req req) throws IOException {
        // If-Modified-Since must equal the Last-Modified text exactly, so a later date gets the
        // whole ZIP and counts in webStoreDownloads; HTTP would answer 304 to any date not before
        // the Last-Modified.
        if (WEB_STORE_MODIFIED.equals(req.http.header("If-Modified-Since"))) {
            Reply r = Reply.status(304);
            r.body = new byte[0];
            return r;
        }
        webStoreDownloads.incrementAndGet();
        Reply r = Reply.bytes("application/zip", books.webStoreZip(catalog, base()));
        r.headers.put("Last-Modified", WEB_STORE_MODIFIED);
        return r;
    }

    static JsonObject wrapArray(String name, List<JsonObject> values) {
        JsonArray a = new JsonArray();
        values.forEach(a::add);
        return wrap(name, a);
    }

    static JsonObject wrapString(String name, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(name, value);
        return o;
    }

    // ---- notice, articles ---------------------------------------------------------------------

    /** The 503 of a server in maintenance, as MGConnectionManager reads it: "Offline for Maintenance" and an iframe. */
    private Reply maintenance() {
        Reply r = Reply.bytes("text/html; charset=utf-8", ("<html><body><h1>Offline for Maintenance</h1><iframe src=\""
                + base() + "/maintenance.html\"></iframe></body></html>").getBytes(StandardCharsets.UTF_8));
        r.status = 503;
        return r;
    }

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
        // As for the web store, only the exact Last-Modified text gives 304; any other date, later
        // ones included, gets the full feed, unlike HTTP's date comparison.
        if (lastModified.equals(req.http.header("If-Modified-Since"))) {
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
