/*
 * Stand-in server, sync: the shelves (account_shelf_info) and bookmarks (account_bookmark_info) that the app pushes
 * and pulls (DID, AID, AVER, PVER=1[, first_sync], json | LAST_SYNC). The data belong to the e-mail account that
 * holds the device, or to the device itself. A push merges by entry (shelf id, content id): the entry whose
 * "changed" is later wins; first_sync=true replaces nothing the server holds with older entries. Both answer the
 * merged state {timestamp, sync_interval, shelves | contents}; a pull with LAST_SYNC gives the entries changed since.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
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

    private static int compare(JsonElement a, JsonElement b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        JsonPrimitive pa = a.getAsJsonPrimitive();
        JsonPrimitive pb = b.getAsJsonPrimitive();
        if (pa.isNumber() && pb.isNumber()) {
            return Double.compare(pa.getAsDouble(), pb.getAsDouble());
        }
        return pa.getAsString().compareTo(pb.getAsString());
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
        JsonObject held = entries.get(key);
        if (held == null || compare(held.get("changed"), entry.get("changed")) <= 0) {
            entries.put(key, entry);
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

    /** {timestamp, sync_interval, shelves:[...] | contents:{cid: ...}}, only entries changed after since if given. */
    private static StubServer.Reply state(Map<String, JsonObject> entries, String kind, String since) {
        JsonObject body = new JsonObject();
        body.addProperty("timestamp", StubAccounts.now());
        body.addProperty("sync_interval", SYNC_INTERVAL);
        JsonPrimitive after = since == null || since.isEmpty() ? null : new JsonPrimitive(since);
        if (since != null && since.matches("\\d+(\\.\\d+)?")) {
            after = new JsonPrimitive(Double.parseDouble(since));
        }
        JsonArray shelves = new JsonArray();
        JsonObject contents = new JsonObject();
        for (Map.Entry<String, JsonObject> e : entries.entrySet()) {
            if (after != null && compare(e.getValue().get("changed"), after) <= 0) {
                continue;
            }
            shelves.add(e.getValue());
            contents.add(e.getKey(), e.getValue());
        }
        body.add(kind, "shelves".equals(kind) ? shelves : contents);
        return StubServer.Reply.json(body);
    }
}
