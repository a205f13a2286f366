/*
 * Stand-in server, Drive: not the real service, it answers the Drive v3 calls of the app's takeover backup
 * (TakeoverManager, through the Drive client whose root URL the setting sh_naruto.drive_root_url points here) for the
 * Google account that the bearer token names (the sign-in stand-in, com.google.android.gms.auth.GoogleAuthUtil, gives
 * the account name in URL-safe base64; no such token: 401). Each account has its own files, kept for the run: list
 * (GET files), create a folder (POST files), create a permission (POST files/ID/permissions), create a file or update
 * one with its content (a resumable upload: the metadata to upload/drive/v3/files[/ID]?uploadType=resumable, PATCH
 * sent as POST with X-HTTP-Method-Override, answers the session URL in Location; the content PUT there), download a
 * file's content (GET files/ID?alt=media, a Range answered 206). Bodies may come gzip-encoded.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

final class StubDrive {
    private static final Pattern FILE = Pattern.compile("/drive/v3/files/([^/]+)(/permissions)?");
    private static final Pattern UPLOAD = Pattern.compile("/upload/drive/v3/files(?:/([^/]+))?");

    /** account → file id → metadata (id, name, mimeType, parents ... as received, and permissions). */
    private final Map<String, Map<String, JsonObject>> files = new ConcurrentHashMap<>();
    /** file id → content. */
    private final Map<String, byte[]> contents = new ConcurrentHashMap<>();
    /** upload session id → {account, file id (null: a new file), metadata}. */
    private final Map<String, Object[]> uploads = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    StubServer.Reply route(StubServer.Req req, String path) throws IOException {
        if (!path.startsWith("/drive/v3/") && !path.startsWith("/upload/drive/v3/")) {
            return null;
        }
        String account = account(req.http.header("Authorization"));
        if (account == null) {
            return StubServer.Reply.status(401);
        }
        Map<String, JsonObject> own = files.computeIfAbsent(account, a -> new ConcurrentHashMap<>());
        String override = req.http.header("X-HTTP-Method-Override");
        String method = override != null ? override : req.method;
        Matcher m;
        if (path.equals("/drive/v3/files") && method.equals("GET")) {
            JsonObject list = new JsonObject();
            list.addProperty("kind", "drive#fileList");
            JsonArray array = new JsonArray();
            own.values().forEach(array::add);
            list.add("files", array);
            return StubServer.Reply.json(list);
        }
        if (path.equals("/drive/v3/files") && method.equals("POST")) {
            return StubServer.Reply.json(save(own, null, json(req), null));
        }
        if ((m = FILE.matcher(path)).matches()) {
            JsonObject file = own.get(m.group(1));
            if (file == null) {
                return StubServer.Reply.status(404);
            }
            if (m.group(2) != null && method.equals("POST")) {
                JsonObject permission = json(req).getAsJsonObject();
                permission.addProperty("kind", "drive#permission");
                permission.addProperty("id", "p" + nextId.getAndIncrement());
                if (!file.has("permissions")) {
                    file.add("permissions", new JsonArray());
                }
                file.getAsJsonArray("permissions").add(permission);
                return StubServer.Reply.json(permission);
            }
            if (method.equals("GET") && "media".equals(req.p("alt"))) {
                return media(req, contents.getOrDefault(file.get("id").getAsString(), new byte[0]));
            }
            return method.equals("GET") ? StubServer.Reply.json(file) : StubServer.Reply.status(405);
        }
        if ((m = UPLOAD.matcher(path)).matches()) {
            if (req.p("upload_id") != null && method.equals("PUT")) {
                Object[] upload = uploads.remove(req.p("upload_id"));
                if (upload == null || !account.equals(upload[0])) {
                    return StubServer.Reply.status(404);
                }
                return StubServer.Reply.json(save(own, (String) upload[1], (JsonElement) upload[2], body(req)));
            }
            if ("resumable".equals(req.p("uploadType")) && (m.group(1) == null || own.containsKey(m.group(1)))) {
                String id = String.valueOf(nextId.getAndIncrement());
                uploads.put(id, new Object[] {account, m.group(1), json(req)});
                StubServer.Reply reply = new StubServer.Reply();
                reply.headers.put("Location", "http://" + req.http.header("Host") + path + "?uploadType=resumable&upload_id=" + id);
                return reply;
            }
            return StubServer.Reply.status(m.group(1) == null ? 400 : 404);
        }
        return StubServer.Reply.status(404);
    }

    /** The account that "Bearer TOKEN" names, or null. */
    private static String account(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        try {
            String name = new String(Base64.getUrlDecoder().decode(authorization.substring(7).trim()), StandardCharsets.UTF_8);
            return name.isEmpty() ? null : name;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A new file (id null) or the file's metadata merged with what was received; its content when given. */
    private JsonObject save(Map<String, JsonObject> own, String id, JsonElement metadata, byte[] content) {
        JsonObject file = id == null ? new JsonObject() : own.get(id);
        if (id == null) {
            id = "f" + nextId.getAndIncrement();
            file.addProperty("kind", "drive#file");
            file.addProperty("id", id);
        }
        if (metadata.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : metadata.getAsJsonObject().entrySet()) {
                file.add(e.getKey(), e.getValue());
            }
        }
        own.put(id, file);
        if (content != null) {
            contents.put(id, content);
        }
        return file;
    }

    /** The content, or the part a "Range: bytes=FIRST-LAST" asks for (206 with Content-Range). */
    private static StubServer.Reply media(StubServer.Req req, byte[] content) {
        String range = req.http.header("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (m == null || !m.matches() || content.length == 0) {
            return StubServer.Reply.bytes("text/plain", content);
        }
        int first = Integer.parseInt(m.group(1));
        int last = m.group(2).isEmpty() ? content.length - 1 : Math.min(Integer.parseInt(m.group(2)), content.length - 1);
        StubServer.Reply reply = StubServer.Reply.bytes("text/plain", Arrays.copyOfRange(content, first, last + 1));
        reply.status = 206;
        reply.headers.put("Content-Range", "bytes " + first + "-" + last + "/" + content.length);
        return reply;
    }

    private static byte[] body(StubServer.Req req) throws IOException {
        return "gzip".equalsIgnoreCase(req.http.header("Content-Encoding"))
                ? StubServer.readAll(new GZIPInputStream(new ByteArrayInputStream(req.body))) : req.body;
    }

    private static JsonElement json(StubServer.Req req) throws IOException {
        byte[] body = body(req);
        return body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
    }
}
