/*
 * Stand-in server, sync: the shelves (account_shelf_info) and bookmarks (account_bookmark_info) that the app pushes
 * and pulls (DID, AID, AVER, PVER=1[, first_sync], json | LAST_SYNC). The data belong to the e-mail account that
 * holds the device, or to the device itself. A push merges by entry (shelf id, content id): an entry the app marks
 * "changed" (1) replaces the one held, an unchanged one (0) keeps it; either way the server notes the time it received
 * the entry (the device still holds it). Both answer the merged state {timestamp, sync_interval, shelves | contents};
 * a pull with LAST_SYNC (the date of the app's last sync) gives the entries received since.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class StubSync {
    private static final int SYNC_INTERVAL = 300;

    private final StubServer server;
    /** owner → kind ("shelves" / "contents") → entry key → entry. */
    private final Map<String, Map<String, Map<String, JsonObject>>> store = new ConcurrentHashMap<>();

    StubSync(StubServer server) {
        this.server = server;
    }

    StubServer.Reply route(StubServer.Req req, String path) {
        switch (path) {
            case "/account_shelf_info/push":
                return push(req, "shelves");
            case "/account_shelf_info/pull":
                return pull(req, "shelves");
            case "/account_bookmark_info/push":
                return push(req, "contents");
            case "/account_bookmark_info/pull":
                return pull(req, "contents");
            default:
                return null;
        }
    }

    private String owner(String did) {
        for (StubAccounts.Account a : server.accounts.byEmail.values()) {
            if (a.devices.containsKey(did)) {
                return "account:" + a.email;
            }
        }
        return "device:" + did;
    }

    private Map<String, JsonObject> entries(String did, String kind) {
        return store.computeIfAbsent(owner(did), o -> new ConcurrentHashMap<>())
                .computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    private StubServer.Reply push(StubServer.Req req, String kind) {
        String did = req.p("DID");
        if (did == null || did.isEmpty() || !"1".equals(req.p("PVER"))) {
            return StubServer.Reply.code("400");
        }
        JsonObject pushed;
        try {
            pushed = JsonParser.parseString(req.p("json")).getAsJsonObject();
        } catch (RuntimeException e) {
            return StubServer.Reply.code("400");
        }
        Map<String, JsonObject> entries = entries(did, kind);
        synchronized (entries) {
            JsonElement list = pushed.get(kind);
            if (list != null && list.isJsonArray()) {
                for (JsonElement e : list.getAsJsonArray()) {
                    JsonObject entry = e.getAsJsonObject();
                    merge(entries, entry.get("id").getAsString(), entry);
                }
            } else if (list != null && list.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : list.getAsJsonObject().entrySet()) {
                    merge(entries, e.getKey(), e.getValue().getAsJsonObject());
                }
            }
            return state(entries, kind, null);
        }
    }

    private static void merge(Map<String, JsonObject> entries, String key, JsonObject entry) {
        JsonObject held = entry.get("changed").getAsInt() == 1 ? entry : entries.get(key);
        if (held != null) {
            held.addProperty("received", System.currentTimeMillis());
            entries.put(key, held);
        }
    }

    private StubServer.Reply pull(StubServer.Req req, String kind) {
        String did = req.p("DID");
        if (did == null || did.isEmpty()) {
            return StubServer.Reply.code("400");
        }
        Map<String, JsonObject> entries = entries(did, kind);
        synchronized (entries) {
            return state(entries, kind, req.p("LAST_SYNC"));
        }
    }

    /** {timestamp, sync_interval, shelves:[...] | contents:{cid: ...}}, only entries received since the date since if given. */
    private static StubServer.Reply state(Map<String, JsonObject> entries, String kind, String since) {
        JsonObject body = new JsonObject();
        body.addProperty("timestamp", StubAccounts.now());
        body.addProperty("sync_interval", SYNC_INTERVAL);
        long after;
        try {
            after = since == null ? 0 : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(since).getTime();
        } catch (ParseException e) {
            after = 0;
        }
        JsonArray shelves = new JsonArray();
        JsonObject contents = new JsonObject();
        for (Map.Entry<String, JsonObject> e : entries.entrySet()) {
            if (e.getValue().get("received").getAsLong() < after) {
                continue;
            }
            JsonObject entry = e.getValue().deepCopy();
            entry.remove("received");
            shelves.add(entry);
            contents.add(e.getKey(), entry);
        }
        body.add(kind, "shelves".equals(kind) ? shelves : contents);
        return StubServer.Reply.json(body);
    }
}
