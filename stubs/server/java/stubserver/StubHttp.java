/*
 * Stand-in server, transport: a small HTTP/1.1 server on a loopback ServerSocket (one request per connection). It
 * replaces com.sun.net.httpserver, which rewrites header names ("Set-cookie"): the app's client looks the cookie up
 * as getHeaderFields().get("Set-Cookie"), a case-sensitive lookup on the JDK's HttpURLConnection that Robolectric
 * uses, so the names must go out exactly as written.
 */
package stubserver;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class StubHttp {
    /** One request: method, raw target (path and query), headers (names case-insensitive) and body. */
    static final class Request {
        String method;
        String target;
        final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body = new byte[0];

        String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    /** One response: status, headers in the order and spelling given, body. */
    static final class Response {
        int status;
        final List<String[]> headers = new ArrayList<>();
        byte[] body = new byte[0];
    }

    interface Handler {
        Response handle(Request request) throws IOException;
    }

    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
        Thread t = new Thread(r, "stubserver");
        t.setDaemon(true);
        return t;
    });

    StubHttp(int port, Handler handler) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    pool.execute(() -> serve(s, handler));
                } catch (IOException e) {
                    // closed
                }
            }
        }, "stubserver-accept");
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    void stop() throws IOException {
        socket.close();
        pool.shutdownNow();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readExactly(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int off = 0; off < n; ) {
            int r = in.read(b, off, n - off);
            if (r < 0) {
                throw new IOException("body cut short");
            }
            off += r;
        }
        return b;
    }

    private static void serve(Socket s, Handler handler) {
        try (Socket closing = s; InputStream in = s.getInputStream();
             OutputStream out = new BufferedOutputStream(s.getOutputStream())) {
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return;
            }
            String[] parts = line.split(" ");
            Request req = new Request();
            req.method = parts[0];
            req.target = parts.length > 1 ? parts[1] : "/";
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    req.headers.computeIfAbsent(h.substring(0, colon).trim(), k -> new ArrayList<>())
                            .add(h.substring(colon + 1).trim());
                }
            }
            if ("chunked".equalsIgnoreCase(req.header("Transfer-Encoding"))) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; ) {
                    body.write(readExactly(in, n));
                    readLine(in);
                }
                while (!readLine(in).isEmpty()) {
                    // trailers
                }
                req.body = body.toByteArray();
            } else if (req.header("Content-Length") != null) {
                req.body = readExactly(in, Integer.parseInt(req.header("Content-Length")));
            }
            Response resp = handler.handle(req);
            boolean noBody = resp.status == 304 || resp.status == 204 || "HEAD".equals(req.method);
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(resp.status).append(' ')
                    .append(resp.status < 400 ? "OK" : "Error").append("\r\n");
            for (String[] h : resp.headers) {
                head.append(h[0]).append(": ").append(h[1]).append("\r\n");
            }
            if (!noBody) {
                head.append("Content-Length: ").append(resp.body.length).append("\r\n");
            }
            // Every response closes the connection; com.sun.net.httpserver instead keeps HTTP/1.1
            // connections open for further requests.
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            if (!noBody) {
                out.write(resp.body);
            }
            out.flush();
        } catch (SocketException e) {
            // the client went away
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
