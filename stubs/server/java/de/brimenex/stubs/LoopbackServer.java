// Part of the stand-ins for the servers this machine cannot reach (the publisher's content server
// and P4P platform, the C1 sign-in service): the shared HTTP plumbing. A JDK HttpServer bound to
// the loopback address only, request parsing (query, form and raw body) and answers.
package de.brimenex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class LoopbackServer {

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());

    protected LoopbackServer(int port, final String threadName) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress("localhost", new byte[]{127, 0, 0, 1}), port), 0);
        final AtomicInteger count = new AtomicInteger();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, threadName + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", handler());
    }

    /** Starts answering; called by the factory once the subclass is fully built. */
    protected void listen() {
        server.start();
    }

    /** http://127.0.0.1:&lt;port&gt;, without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Every request answered so far, as "METHOD /path?query -> code". */
    public List<String> requestLog() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    /** Lets another server's handler answer every path below the prefix on this port. */
    public void mount(String pathPrefix, HttpHandler handler) {
        server.createContext(pathPrefix, handler);
    }

    /** The handler of this server, to be mounted on another one. */
    public HttpHandler handler() {
        return this::dispatch;
    }

    protected abstract void handle(Request r) throws Exception;

    private void dispatch(HttpExchange ex) throws IOException {
        Request r = null;
        try {
            r = new Request(ex);
            handle(r);
            if (!r.answered)
                r.sendError(404, "not_found", "No such resource: " + r.path);
        } catch (Throwable t) {
            System.err.println(getClass().getSimpleName() + ": " + ex.getRequestMethod() + " "
                    + ex.getRequestURI() + " failed: " + t);
            t.printStackTrace();
            if (r != null && !r.answered) {
                try {
                    r.sendError(500, "internal_error", String.valueOf(t));
                } catch (Throwable ignore) {
                }
            }
        } finally {
            if (r != null)
                requestLog.add(r.method + " " + ex.getRequestURI() + " -> " + r.status);
            ex.close();
        }
    }

    // ---------------------------------------------------------------- helpers

    static String httpDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    static Map<String, String> parseUrlEncoded(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty())
            return m;
        for (String part : s.split("&")) {
            if (part.isEmpty())
                continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            try {
                k = URLDecoder.decode(k, "UTF-8");
                v = URLDecoder.decode(v, "UTF-8");
            } catch (Exception ignore) {
                // keep the raw text
            }
            if (!m.containsKey(k))
                m.put(k, v);
        }
        return m;
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** One request and its answer. */
    public static final class Request {
        public final HttpExchange ex;
        public final String method;
        /** The decoded path, e.g. "/pdf/companies_v2.json". */
        public final String path;
        public final Map<String, String> query;
        /** URL-encoded form fields of the body (empty for other bodies). */
        public final Map<String, String> form;
        public final byte[] body;
        int status;
        boolean answered;

        Request(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            this.path = ex.getRequestURI().getPath();
            this.query = parseUrlEncoded(ex.getRequestURI().getRawQuery());
            this.body = readAll(ex.getRequestBody());
            String type = header("Content-Type");
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded"))
                this.form = parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
            else
                this.form = new LinkedHashMap<>();
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toByteArray();
        }

        public String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        /** A form field, else a query parameter. */
        public String param(String name) {
            String v = form.get(name);
            return v != null ? v : query.get(name);
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public void send(int code, String contentType, byte[] data, long lastModified) throws IOException {
            answered = true;
            status = code;
            if (contentType != null)
                ex.getResponseHeaders().set("Content-Type", contentType);
            if (lastModified > 0)
                ex.getResponseHeaders().set("Last-Modified", httpDate(lastModified));
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            if ("HEAD".equals(method) || data == null || code == 204 || code == 304) {
                if (data != null && "HEAD".equals(method))
                    ex.getResponseHeaders().set("Content-Length", Integer.toString(data.length));
                ex.sendResponseHeaders(code, -1);
                return;
            }
            ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
            if (data.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(data);
                }
            }
        }

        public void send(int code, String contentType, byte[] data) throws IOException {
            send(code, contentType, data, 0);
        }

        public void json(int code, Object value) throws IOException {
            send(code, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        public void json(Object value) throws IOException {
            json(200, value);
        }

        public void text(int code, String contentType, String text) throws IOException {
            send(code, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        public void noContent() throws IOException {
            send(204, null, null);
        }

        public void redirect(String location) throws IOException {
            ex.getResponseHeaders().set("Location", location);
            send(302, "text/html; charset=utf-8",
                    ("<html><body><a href=\"" + html(location) + "\">weiter</a></body></html>").getBytes(StandardCharsets.UTF_8));
        }

        /** An error in the form the C1 SDK reads: {"errors":[{"code","description"}]}. */
        public void sendError(int code, String errorCode, String description) throws IOException {
            json(code, Json.obj("errors", Collections.singletonList(
                    Json.obj("code", errorCode, "description", description))));
        }
    }
}
