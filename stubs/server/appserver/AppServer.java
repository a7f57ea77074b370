/*
 * Stand-in for the app's own server, which can't be had here: HTTPS on loopback (JDK HttpsServer,
 * the key for localhost in stubs/server/localhost.p12), serving the API host
 * (app.sync.HttpRequest.apiHost: /api/v1/, /app/v1/, /api/v2/) and the two file hosts
 * (app.identity.IdentityProvider.filesHost, app.sync.AttachmentTask.uploadUrl). Each path answers
 * the JSON {code, msg, data} that the app's callback for it reads, computed from the request and
 * what each account stored, in memory. Compiled with the tests and the start only.
 */
package appserver;

import app.identity.IdentityProvider;
import app.sync.AttachmentTask;
import app.sync.HttpRequest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public final class AppServer {
    static final String KEY_STORE = "stubs/server/localhost.p12";
    static final char[] KEY_PASSWORD = "localhost".toCharArray();

    public final HttpsServer server;
    /** host:port, as HttpRequest.apiHost takes it. */
    public final String host;
    /** What the stand-in printed, one line each (the e-mail codes among them). */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public final Accounts accounts = new Accounts(this);
    public final Notes notes = new Notes();
    public final Files files = new Files();
    public final Ai ai = new Ai();
    public final Plans plans = new Plans();

    private AppServer() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), KEY_PASSWORD);
        context.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
        host = "localhost:" + server.getAddress().getPort();
    }

    /**
     * Starts the stand-in, makes this process trust its key and points the app at it: what the
     * start and the tests do before the launcher runs.
     */
    public static AppServer start() throws Exception {
        AppServer stand = new AppServer();
        trust();
        HttpRequest.apiHost = stand.host;
        IdentityProvider.filesHost = "https://" + stand.host + "/";
        AttachmentTask.uploadUrl = "https://" + stand.host + "/latest/upload";
        return stand;
    }

    static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            store.load(in, KEY_PASSWORD);
        }
        return store;
    }

    /** This process's HTTPS connections trust the stand-in's key (and only it). */
    static void trust() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    public void stop() {
        server.stop(0);
    }

    void print(String line) {
        log.add(line);
        System.out.println("[server] " + line);
    }

    /** The last code the stand-in mailed to this address, read from its log; null if none. */
    public String lastMailCode(String email) {
        String prefix = "mail code for " + email + ": ";
        String code = null;
        synchronized (log) {
            for (String line : log) {
                if (line.startsWith(prefix)) {
                    code = line.substring(prefix.length());
                }
            }
        }
        return code;
    }

    /** One request: its path under the API version, form fields, files and token. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> fields = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final String token;
        final String raw;
        final boolean hasBody;

        Request(HttpExchange exchange, String path) throws IOException {
            this.method = exchange.getRequestMethod();
            this.path = path;
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            this.token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                parseForm(query);
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            this.hasBody = "POST".equals(method);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data; boundary=")) {
                parseMultipart(body, type.substring(type.indexOf('=') + 1));
                raw = null;
            } else if (type != null && type.startsWith("text/plain")) {
                raw = new String(body, StandardCharsets.UTF_8);
            } else {
                raw = null;
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }

        String field(String key) {
            String value = fields.get(key);
            return value != null ? value : "";
        }

        private void parseForm(String form) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }

        /** Parts as HttpRequest writes them: name and filename unquoted, --boundary-- once after the last part. */
        private void parseMultipart(byte[] body, String boundary) {
            // ISO-8859-1 keeps one char per byte, so file bytes survive the split
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + boundary)) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) {
                    continue;
                }
                String headers = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                String name = attribute(headers, "name");
                if (name == null) {
                    continue;
                }
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (attribute(headers, "filename") != null) {
                    files.put(name, bytes);
                } else {
                    fields.put(name, new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }

        private static String attribute(String headers, String key) {
            for (String item : headers.replace("\r\n", ";").split(";")) {
                String trimmed = item.trim();
                if (trimmed.startsWith(key + "=")) {
                    return trimmed.substring(key.length() + 1).replace("\"", "");
                }
            }
            return null;
        }
    }

    /** An answer: HTTP status, body and its type, and a redirect target if any. */
    static final class Reply {
        final int status;
        final byte[] body;
        final String type;
        final String location;

        Reply(int status, byte[] body, String type, String location) {
            this.status = status;
            this.body = body;
            this.type = type;
            this.location = location;
        }

        /** Success: code 200, msg "success", the data the callback reads. */
        static Reply ok(Object data) {
            return json(200, "success", data);
        }

        /** A refusal the app reads from the JSON code (HTTP 200). */
        static Reply refuse(int code, String msg) {
            return json(code, msg, null);
        }

        static Reply json(int code, String msg, Object data) {
            JSONObject answer = new JSONObject();
            try {
                answer.put("code", code);
                answer.put("msg", msg);
                answer.put("data", data != null ? data : JSONObject.NULL);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return new Reply(200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json", null);
        }

        static Reply status(int status) {
            return new Reply(status, new byte[0], "text/plain", null);
        }

        static Reply file(byte[] bytes, String type) {
            return new Reply(200, bytes, type, null);
        }

        static Reply redirect(String location) {
            return new Reply(302, new byte[0], "text/plain", location);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        // one request at a time, and a test's reads of the accounts see whole requests
        synchronized (accounts) {
            reply = reply(exchange);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
        if (!head && reply.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply reply(HttpExchange exchange) {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getRawPath();
            String api = null;
            for (String prefix : new String[]{"/api/v1/", "/app/v1/", "/api/v2/"}) {
                if (path.startsWith(prefix)) {
                    api = path.substring(prefix.length());
                }
            }
            Request request = new Request(exchange, api != null ? api : path.substring(1));
            reply = api != null ? accounts.answer(request) : accounts.answerFile(request);
            if (reply == null) {
                reply = Reply.status(404);
            }
            String body = reply.type.equals("application/json") ? " " + new String(reply.body, StandardCharsets.UTF_8) : "";
            print(exchange.getRequestMethod() + " " + path + " -> " + reply.status + (body.length() > 400 ? body.substring(0, 400) + "..." : body));
        } catch (Exception e) {
            print(exchange.getRequestURI() + " failed: " + e);
            reply = Reply.status(500);
        }
        return reply;
    }
}
