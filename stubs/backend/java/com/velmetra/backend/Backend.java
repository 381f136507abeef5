// Stand-in for the app's REST backend (the real one can't be had): HTTPS on loopback with the
// self-signed certificate the build makes (target/backend.p12), in-memory state, a log in
// target/backend.log and on stdout. Each area registers its routes in its own class (one line in
// start()); a route is a method, a path pattern (regex, no leading slash) and a handler.
package com.velmetra.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {
    static final Path LOG = Path.of(System.getProperty("backend.log", "target/backend.log"));
    static final String KEYSTORE = System.getProperty("backend.keystore", "target/backend.p12");
    static final char[] PASSWORD = "changeit".toCharArray();
    static final Gson GSON = new Gson();

    /** Answers one request. */
    public interface Handler {
        Reply handle(Call call);
    }

    /** One request: its path match (groups of the route's pattern), query, JSON body, Authorization header and driver (null without a valid token). */
    public static final class Call {
        public final Matcher path;
        public final Map<String, List<String>> query;
        public final JsonObject body;
        public final Store.Driver driver;
        public final String authorization;

        Call(Matcher path, Map<String, List<String>> query, JsonObject body, Store.Driver driver, String authorization) {
            this.path = path;
            this.query = query;
            this.body = body;
            this.driver = driver;
            this.authorization = authorization;
        }

        /** The first value of a query parameter, or null. */
        public String query(String name) {
            List<String> values = query.get(name);
            return values == null ? null : values.get(0);
        }

        /** A body field as text, or null when absent or null. */
        public String string(String key) {
            JsonElement value = body.get(key);
            return value == null || value.isJsonNull() ? null : value.getAsString();
        }
    }

    /** A status and a JSON body (none when null). */
    public static final class Reply {
        final int status;
        final String json;

        private Reply(int status, String json) {
            this.status = status;
            this.json = json;
        }

        public static Reply json(int status, Object body) {
            return new Reply(status, body == null ? null : GSON.toJson(body));
        }

        /** The error shape the client reads: {"detail": message}. */
        public static Reply error(int status, String message) {
            return json(status, Map.of("detail", message));
        }
    }

    private record Route(String method, Pattern pattern, boolean auth, Handler handler) {
    }

    public final Store store = new Store();
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend");
        t.setDaemon(true);
        return t;
    });

    /** Starts a backend on a free loopback port; domain() is what the app's dev domain must be. */
    public static Backend start() throws Exception {
        Backend backend = new Backend();
        NetworkInfoApi.register(backend);
        SignupApi.register(backend);
        ProfileApi.register(backend);
        CardsApi.register(backend);
        DevicesApi.register(backend);
        SurveysApi.register(backend);
        BillingAddressApi.register(backend);
        DiscountsApi.register(backend);
        SitesApi.register(backend);
        PurchaseApi.register(backend);
        TransactionsApi.register(backend);
        backend.server.start();
        backend.log("listening on " + backend.domain());
        return backend;
    }

    private Backend() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        // the first TLS provider: under Robolectric that is Conscrypt, whose EC parameters break
        // the JDK's own TLS in the same JVM
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Adds a route; with auth, a request without a valid token is refused with 401. */
    public Backend route(String method, String pattern, boolean auth, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pattern), auth, handler));
        return this;
    }

    /** host:port, without scheme. */
    public String domain() {
        return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Writes a line to stdout and to the log file. */
    public synchronized void log(String line) {
        String text = "[backend] " + line;
        System.out.println(text);
        try {
            Files.createDirectories(LOG.toAbsolutePath().getParent());
            Files.writeString(LOG, text + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.out.println("[backend] log not written: " + e);
        }
    }

    /** The last SMS code the log shows for the phone, or null. */
    public String smsCode(String phone) throws IOException {
        Matcher m = Pattern.compile("SMS to " + Pattern.quote(phone) + ": your code is (\\d{6})").matcher(Files.readString(LOG));
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /** The last code the log shows sent to the email, or null. */
    public String emailCode(String email) throws IOException {
        Matcher m = Pattern.compile("Email to " + Pattern.quote(email) + ": your code is (\\d{6})").matcher(Files.readString(LOG));
        return m.results().reduce((a, b) -> b).map(r -> r.group(1)).orElse(null);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(1);
        Reply reply = Reply.error(404, "Not found.");
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Store.Driver driver = store.driverForToken(authorization);
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (!m.matches()) {
                    continue;
                }
                if (!route.method.equals(method)) {
                    reply = Reply.error(405, "Method \"" + method + "\" not allowed.");
                } else if (route.auth && driver == null) {
                    reply = Reply.error(401, "Authentication credentials were not provided.");
                    break;
                } else {
                    reply = route.handler.handle(new Call(m, query(exchange.getRequestURI().getRawQuery()), body(exchange), driver, authorization));
                    break;
                }
            }
        } catch (RuntimeException e) {
            reply = Reply.error(500, "Server error: " + e);
        }
        log(method + " /" + path + " -> " + reply.status);
        byte[] bytes = reply.json == null ? new byte[0] : reply.json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonElement json = text.isBlank() ? null : JsonParser.parseString(text);
        return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.computeIfAbsent(pair.substring(0, eq), k -> new ArrayList<>())
                            .add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }
}
