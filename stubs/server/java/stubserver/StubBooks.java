/*
 * Stand-in server, book files: builds, from the small text and PNG data in stubs/server/data, the files that the
 * store's CDN would hold (a reflowable EPUB, an image book, the viewer's font archive, the web-store ZIP) and the
 * licences that name them. File formats follow the app's readers and the native stand-in (stubs/native/mgv):
 *   licence        : RC4(DID, JSON), the DID of the request being the key the app decrypts with (empty key: plain);
 *   book archive   : a zip ("jar") holding info_1_0_0.json and the files the licence lists;
 *   image pages    : <prefix>_<nnn>_large.png (and _medium, _thumbnail), plain; a page with a text ("texts" of the item:
 *                    page, text, and the text area x, y, width, height, when given) gets <prefix>_<nnn>.html, its text
 *                    in HTML (text_suffix .html, as MGWebView reads it), and for its area <prefix>_<nnn>_layer.enc, a
 *                    plain JSON array with a "text" item, as MGViewerActivity.loadPageLayer reads it;
 *   EPUB           : <cid>.epub.enc = RC4(SHA-1(licence bytes || DID), "MGV1" || epub), as ReaderUtils decrypts it;
 *   text book      : <cid>.enc of an item with a genre (AOZORA, the publisher the app reads as a text book): a zip
 *                    holding main.txt (book-epub.txt), keyed the same way, as ReaderUtils decrypts it;
 *   wallpapers     : <cid>_<nnn>_large.enc, PNG pages keyed the same way, as WallpaperViewerActivity reads them.
 *   layer archive  : <cid>_layer.jar of a volume with a next one: <cid>_end_layer.enc, keyed the same way, a JSON array
 *                    whose "end_function" item names the next volume by content id, as EndFunctionUtils reads it.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class StubBooks {
    static final String FONT_ARCHIVE = "access_epub_gothic_20130802.zip";
    /** DownloadFont keeps the archive only when it has exactly this size. */
    static final int FONT_ARCHIVE_SIZE = 5095333;
    static final int GOTHIC_FONT_SIZE = 5093648;

    private final File dataDir;
    private final Map<String, byte[]> pngPages = new LinkedHashMap<>();
    private byte[] epub;
    private byte[] fontArchive;
    private byte[] webStoreZip;

    StubBooks(File dataDir) {
        this.dataDir = dataDir;
    }

    // ---- crypto the native stand-in reads back -----------------------------------------------------

    static byte[] rc4(byte[] key, byte[] data) {
        byte[] out = data.clone();
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        if (key.length > 0) {
            for (int i = 0, j = 0; i < 256; i++) {
                j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
                int t = s[i]; s[i] = s[j]; s[j] = t;
            }
        }
        for (int k = 0, i = 0, j = 0; k < out.length; k++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            out[k] ^= s[(s[i] + s[j]) & 0xff];
        }
        return out;
    }

    static byte[] sha1(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (byte[] p : parts) {
                md.update(p);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** Keyed content: RC4(SHA-1(key1 || key2), "MGV1" || data). */
    static byte[] encryptKeyed(byte[] key1, byte[] key2, byte[] data) {
        byte[] marked = new byte[data.length + 4];
        System.arraycopy("MGV1".getBytes(StandardCharsets.US_ASCII), 0, marked, 0, 4);
        System.arraycopy(data, 0, marked, 4, data.length);
        return rc4(sha1(key1, key2), marked);
    }

    // ---- the books ---------------------------------------------------------------------------------

    /** Page n (from 1) of the image book: a PNG in the page's own colour, banded to tell pages apart. */
    synchronized byte[] page(int n, int width, int height) throws IOException {
        String key = n + "x" + width;
        byte[] png = pngPages.get(key);
        if (png == null) {
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            int[] colours = {0xF4E3C1, 0xC1D8F4, 0xD4F4C1, 0xF4C1D8};
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    boolean band = (y * (n + 1) / height) % 2 == 1;
                    img.setRGB(x, y, band ? 0x404040 : colours[(n - 1) % colours.length]);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            png = out.toByteArray();
            pngPages.put(key, png);
        }
        return png;
    }

    /** The reflowable EPUB, built from book-epub.txt: a title line, then chapters that start with "## ". */
    synchronized byte[] epub() throws IOException {
        if (epub != null) {
            return epub;
        }
        String text = new String(Files.readAllBytes(new File(dataDir, "book-epub.txt").toPath()), StandardCharsets.UTF_8);
        String[] chapters = text.split("\n## ");
        String title = chapters[0].trim();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            putStored(zip, "mimetype", "application/epub+zip".getBytes(StandardCharsets.US_ASCII));
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?>\n<container version=\"1.0\" "
                    + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile "
                    + "full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>"
                    + "</container>\n");
            StringBuilder manifest = new StringBuilder();
            StringBuilder spine = new StringBuilder();
            StringBuilder nav = new StringBuilder();
            StringBuilder toc = new StringBuilder();
            for (int i = 1; i < chapters.length; i++) {
                String[] lines = chapters[i].split("\n");
                StringBuilder body = new StringBuilder();
                for (int l = 1; l < lines.length; l++) {
                    if (!lines[l].trim().isEmpty()) {
                        body.append("<p>").append(StubServer.escape(lines[l].trim())).append("</p>\n");
                    }
                }
                put(zip, "OEBPS/ch" + i + ".xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html "
                        + "xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + StubServer.escape(lines[0].trim())
                        + "</title></head><body><h2>" + StubServer.escape(lines[0].trim()) + "</h2>\n" + body
                        + "</body></html>\n");
                manifest.append("<item id=\"ch").append(i).append("\" href=\"ch").append(i)
                        .append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"ch").append(i).append("\"/>");
                nav.append("<navPoint id=\"n").append(i).append("\" playOrder=\"").append(i).append("\"><navLabel><text>")
                        .append(StubServer.escape(lines[0].trim())).append("</text></navLabel><content src=\"ch")
                        .append(i).append(".xhtml\"/></navPoint>");
                toc.append("<li><a href=\"ch").append(i).append(".xhtml\">").append(StubServer.escape(lines[0].trim()))
                        .append("</a></li>");
            }
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<package version=\"3.0\" "
                    + "xmlns=\"http://www.idpf.org/2007/opf\" unique-identifier=\"id\"><metadata "
                    + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + StubServer.escape(title)
                    + "</dc:title><dc:language>en</dc:language><dc:identifier id=\"id\">stand-in</dc:identifier>"
                    + "</metadata><manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                    + manifest + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>\n");
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ncx "
                    + "xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>"
                    + StubServer.escape(title) + "</text></docTitle><navMap>" + nav + "</navMap></ncx>\n");
            // The reader reads the EPUB 3 navigation document (the NCX stays for EPUB 2 readers).
            put(zip, "OEBPS/nav.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\" "
                    + "xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>" + StubServer.escape(title) + "</title></head><body>"
                    + "<nav epub:type=\"toc\"><ol>" + toc + "</ol></nav></body></html>\n");
        }
        epub = bytes.toByteArray();
        return epub;
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /** The files of one title (name to bytes) without info_1_0_0.json; licence is the licence body the app stores. */
    Map<String, byte[]> files(JsonObject item, String did, byte[] licence) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        String cid = item.get("content_id").getAsString();
        if (item.has("genre")) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(text)) {
                put(zip, "main.txt", Files.readAllBytes(new File(dataDir, "book-epub.txt").toPath()));
            }
            files.put(cid + ".enc", encryptKeyed(licence, did.getBytes(StandardCharsets.UTF_8), text.toByteArray()));
        } else if ("epub".equals(item.get("format").getAsString())) {
            files.put(cid + ".epub.enc", encryptKeyed(licence, did.getBytes(StandardCharsets.UTF_8), epub()));
        } else if ("wallpaper".equals(item.get("format").getAsString())) {
            for (int n = 1; n <= item.get("pages").getAsInt(); n++) {
                files.put(String.format("%s_%03d_large.enc", cid, n),
                        encryptKeyed(licence, did.getBytes(StandardCharsets.UTF_8), page(n, 600, 800)));
            }
        } else {
            for (int n = 1; n <= item.get("pages").getAsInt(); n++) {
                files.put(String.format("p_%03d_large.png", n), page(n, 600, 800));
                files.put(String.format("p_%03d_medium.png", n), page(n, 300, 400));
                files.put(String.format("p_%03d_thumbnail.png", n), page(n, 60, 80));
            }
            for (com.google.gson.JsonElement e : item.has("texts") ? item.getAsJsonArray("texts") : new JsonArray()) {
                JsonObject t = e.getAsJsonObject();
                files.put(String.format("p_%03d.html", t.get("page").getAsInt()), ("<html><body><p>"
                        + StubServer.escape(t.get("text").getAsString()) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
                if (t.has("x")) {
                    JsonObject area = t.deepCopy();
                    area.remove("page");
                    area.remove("text");
                    area.addProperty("type", "text");
                    JsonArray layer = new JsonArray();
                    layer.add(area);
                    files.put(String.format("p_%03d_layer.enc", t.get("page").getAsInt()), layer.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return files;
    }

    /** The end layer of a volume (in the order of its work's volumes) whose work has a next volume; else none. */
    static Map<String, byte[]> layers(JsonObject item, JsonObject work, String did, byte[] licence) {
        Map<String, byte[]> layers = new LinkedHashMap<>();
        JsonArray volumes = work.getAsJsonArray("volumes");
        int at = volumes.asList().indexOf(item);
        if (at >= 0 && at + 1 < volumes.size()) {
            JsonObject end = new JsonObject();
            end.addProperty("type", "end_function");
            end.addProperty("target", volumes.get(at + 1).getAsJsonObject().get("content_id").getAsString());
            JsonArray items = new JsonArray();
            items.add(end);
            layers.put(item.get("content_id").getAsString() + "_end_layer.enc", encryptKeyed(licence,
                    did.getBytes(StandardCharsets.UTF_8), items.toString().getBytes(StandardCharsets.UTF_8)));
        }
        return layers;
    }

    /** info_1_0_0.json of one title, as MGContentsManager.parseContentsInfo reads it. */
    static byte[] info(JsonObject item) {
        JsonObject issue = new JsonObject();
        issue.addProperty("content_id", item.get("content_id").getAsString());
        issue.addProperty("content_name", item.get("name").getAsString());
        issue.addProperty("content_version", versionString(item.get("version").getAsInt()));
        issue.addProperty("content_format", item.get("format").getAsString());
        if (!"epub".equals(item.get("format").getAsString())) {
            issue.addProperty("number_of_pages", item.get("pages").getAsInt());
            issue.addProperty("binding_type", "BoundOnTheRightHandSide");
            issue.addProperty("image_prefix", "p");
            issue.addProperty("image_suffix", ".png");
            issue.addProperty("text_suffix", ".html");
            issue.addProperty("screen_orientation", "portrait");
            issue.addProperty("medium_image_width", 300);
            issue.addProperty("medium_image_height", 400);
            issue.addProperty("large_image_width", 600);
            issue.addProperty("large_image_height", 800);
        }
        JsonArray issues = new JsonArray();
        issues.add(issue);
        JsonObject top = new JsonObject();
        top.addProperty("version", "1.0.0");
        top.add("issues", issues);
        JsonArray info = new JsonArray();
        info.add(top);
        return info.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** 102 → "1.0.2", the app's formatVersion. */
    static String versionString(int version) {
        return (version / 100) + "." + (version / 10 % 10) + "." + (version % 10);
    }

    /**
     * The archive ("jar") the licence names: info_1_0_0.json (none in the layer archive) and the files, stored
     * uncompressed so that its size depends only on the names and sizes (the licence gives it before the encrypted
     * files exist).
     */
    static byte[] jar(byte[] info, Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if (info != null) {
                putStored(zip, "info_1_0_0.json", info);
            }
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                putStored(zip, f.getKey(), f.getValue());
            }
        }
        return bytes.toByteArray();
    }

    private static void putStored(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry e = new ZipEntry(name);
        e.setMethod(ZipEntry.STORED);
        e.setSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        e.setCrc(crc.getValue());
        zip.putNextEntry(e);
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * The licence JSON of a title: the agreement (with a page or last-page permission for look-inside) and the files
     * that the archive at urlPrefix + jarName (and the layer archive layerJarName, when given) holds.
     */
    static JsonObject licence(JsonObject item, String urlPrefix, String jarName, long jarSize, String layerJarName,
            long layerJarSize, Map<String, byte[]> files, boolean lookInside) {
        JsonObject agreement = new JsonObject();
        agreement.addProperty("content_id", item.get("content_id").getAsString());
        agreement.addProperty("key", "");
        boolean isEpub = "epub".equals(item.get("format").getAsString());
        if (lookInside) {
            JsonObject permission = new JsonObject();
            if (isEpub) {
                permission.addProperty("epub_last_page", 2);
            } else {
                JsonArray page = new JsonArray();
                page.add(1);
                page.add(Math.min(2, item.get("pages").getAsInt()));
                permission.add("page", page);
            }
            agreement.add("permission", permission);
        }
        agreement.addProperty("content_type", isEpub ? "text" : "comic");
        agreement.addProperty("url_prefix", urlPrefix);
        agreement.addProperty("datetime", "2026-12-01T00:00:00+0900");
        agreement.addProperty("content_version", item.get("version").getAsInt());
        agreement.addProperty("content_format", item.get("format").getAsString());
        agreement.addProperty("jar_file_name", jarName);
        agreement.addProperty("jar_file_size", jarSize);
        agreement.addProperty("layer_jar_file_name", layerJarName == null ? "" : layerJarName);
        if (layerJarName != null) {
            agreement.addProperty("layer_jar_file_size", layerJarSize);
        }
        JsonArray contents = new JsonArray();
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            JsonObject c = new JsonObject();
            c.addProperty("content_file_name", f.getKey());
            c.addProperty("content_file_size", f.getValue().length);
            contents.add(c);
        }
        JsonObject lic = new JsonObject();
        lic.addProperty("version", 1);
        lic.add("agreement", agreement);
        lic.add("contents", contents);
        return lic;
    }

    // ---- font archive and web-store ZIP --------------------------------------------------------------

    /**
     * The viewer's Gothic font archive: libOTFShinGo.otf (a free font of data/libOTFShinGo.otf, a copy of DejaVu Sans,
     * zero-padded to the size DownloadFont accepts for the installed font; DownloadFont keeps only .otf entries) and
     * a stored padding entry that brings the archive to the size DownloadFont expects.
     */
    synchronized byte[] fontArchive() throws IOException {
        if (fontArchive != null) {
            return fontArchive;
        }
        byte[] font = Arrays.copyOf(Files.readAllBytes(new File(dataDir, "libOTFShinGo.otf").toPath()), GOTHIC_FONT_SIZE);
        int padding = 0;
        for (int round = 0; round < 2; round++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                putStored(zip, "libOTFShinGo.otf", font);
                putStored(zip, "padding.bin", new byte[padding]);
            }
            fontArchive = bytes.toByteArray();
            padding += FONT_ARCHIVE_SIZE - fontArchive.length;
        }
        return fontArchive;
    }

    /** The web store as a ZIP: index.html listing the works (with links to the app's store pages). */
    synchronized byte[] webStoreZip(JsonObject catalog, String base) throws IOException {
        if (webStoreZip != null) {
            return webStoreZip;
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Store</title>"
                + "</head><body><h1>Store</h1><ul>\n");
        for (com.google.gson.JsonElement e : catalog.getAsJsonArray("works")) {
            JsonObject w = e.getAsJsonObject();
            html.append("<li><img src=\"").append(base).append("/covers/").append(w.get("token").getAsString())
                    .append(".png\"> ").append(StubServer.escape(w.get("title").getAsString())).append("</li>\n");
        }
        html.append("</ul></body></html>\n");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "index.html", html.toString());
        }
        webStoreZip = bytes.toByteArray();
        return webStoreZip;
    }
}
