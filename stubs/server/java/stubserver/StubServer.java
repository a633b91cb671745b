/*
 * Stand-in for the app's backend, written for this project's tests. It is not the real server:
 * it serves a small set of endpoints under /readerapi/ from the state in Store, over HTTPS on
 * 127.0.0.1:443, so the app's ApiClient can talk to it unchanged. The other addresses of the app's
 * hosts (pages, feeds, covers) it answers over plain HTTP on port 80 too, as the app loads some
 * pages by http://.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StubServer {

    public static final String BASE_PATH = "/readerapi/";
    public static final String SESSION_TIME_OUT = "Session time out";

    // Any 127.x.y.z address works on Linux; another one lets two test JVMs run side by side
    // (with a hosts file that maps the names to it).
    // The address the app's host names resolve to in this JVM (the build's hosts file maps them to
    // one loopback address per checkout, so test runs of two checkouts do not share a port).
    private static final String HOST = hostAddress();
    private static final int PORT = 443;
    private static final int HTTP_PORT = 80;
    private static final String PASSWORD = "changeit";
    // Names the thread that owns a running server, so that a copy of this class loaded by another
    // class loader (Robolectric may create more than one sandbox) can find it and stop it.
    private static final String OWNER_THREAD = "stubserver-owner";

    private static StubServer instance;

    private final Store store;
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final HttpsServer server;
    private final HttpServer http;
    private final ExecutorService executor;
    private volatile boolean maintenance;
    private Thread owner;
    private StoreApi storeApi;

    /**
     * Starts the server once per class loader; later calls return the running one. A server that
     * another class loader's copy has stopped is started again.
     */
    public static synchronized StubServer start() {
        if (instance == null || !instance.owner.isAlive()) {
            try {
                instance = new StubServer();
            } catch (Exception e) {
                throw new IllegalStateException("Could not start the stub server on " + HOST + ":" + PORT + " and :" + HTTP_PORT, e);
            }
        }
        return instance;
    }

    /** The running server, started on first use. */
    public static StubServer get() {
        return start();
    }

    private StubServer() throws Exception {
        store = new Store(Path.of(System.getProperty("stub.data", "stubs/server/data.json")));
        ProfileApi.registerCovers(this);
        CoreApi.register(this);
        storeApi = StoreApi.register(this);
        LibraryApi.register(this);
        LibrarySearchApi.register(this);
        AssessmentApi.register(this);
        LoginApi.register(this);
        HomeApi.register(this);
        CourseApi.register(this);
        CommunityApi.register(this);
        ProfileApi.register(this);
        LiveApi.register(this);
        // Last: its books/{bookId}/{pageId} would otherwise take other areas' books/<word>/<id> paths.
        ReaderApi.register(this);

        SSLContext sslContext = sslContext();
        stopServerOfOtherClassLoader();
        server = HttpsServer.create(new InetSocketAddress(HOST, PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext(BASE_PATH, this::handle);
        // Other addresses of the app's hosts (static pages, feeds, covers): routes named "<host>/<path>".
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stubserver-worker");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        startInOwnerThread();
    }

    /** The store's catalogue, orders and payment gateway stand-in (what a user owns is the library's record). */
    public StoreApi storeApi() {
        return storeApi;
    }

    public Store store() {
        return store;
    }

    /** While on, every request answers 503. */
    public void setMaintenance(boolean on) {
        maintenance = on;
    }

    public boolean isMaintenance() {
        return maintenance;
    }

    /** Drops every live session, so the next authenticated call answers "Session time out". */
    public void expireSessions() {
        store.expireSessions();
    }

    /** Reloads the seed data (live sessions stay) and turns maintenance off. */
    public void reset() {
        store.reload();
        storeApi.reload();
        LibraryApi.reset();
        AssessmentApi.reset();
        CourseApi.reload();
        CommunityApi.reset();
        ProfileApi.reset();
        LiveApi.reset();
        ReaderApi.reset();
        maintenance = false;
    }

    /** Adds a route; pattern is relative to /readerapi/, e.g. "organizations/{orgId}". */
    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    /**
     * Adds a route that needs a live session: a request whose authToken is not one answers 200
     * with the body "Session time out"; otherwise the handler runs with Request.user() set.
     */
    public void authRoute(String method, String pattern, Handler handler) {
        route(method, pattern, requireSession(handler));
    }

    /** Wraps a handler with the session rule described at authRoute. */
    public Handler requireSession(Handler handler) {
        return request -> {
            JSONObject user = store.userForToken(request.param("authToken"));
            if (user == null) {
                return Response.text(200, SESSION_TIME_OUT);
            }
            request.setUser(user);
            return handler.handle(request);
        };
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            send(exchange, respond(exchange));
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            exchange.close();
        }
    }

    private Response respond(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (maintenance) {
            return Response.text(503, "Server under maintenance");
        }
        String method = exchange.getRequestMethod();
        // A doubled "/" counts as one, as a web server takes it (the app writes some paths with a
        // leading "/" after a base address that ends in one: "readerapi//...").
        String rawPath = exchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
        String path;
        // The API is HTTPS only: over plain HTTP a /readerapi/ path is no route.
        if (rawPath.startsWith(BASE_PATH) && exchange instanceof HttpsExchange) {
            path = rawPath.substring(BASE_PATH.length());
        } else {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            path = host + rawPath;
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String[] segments = path.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            segments[i] = decode(segments[i]);
        }

        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        }

        for (Route route : routes) {
            Map<String, String> pathParams = route.match(method, segments);
            if (pathParams != null) {
                Request request = new Request(method, path, params, pathParams, body,
                        exchange.getRequestHeaders());
                try {
                    Response response = route.handler.handle(request);
                    if (response != null) {
                        return response;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return Response.text(500, "Internal error: " + e);
                }
            }
        }
        return Response.text(404, "Not found");
    }

    private static void send(HttpExchange exchange, Response response) throws IOException {
        byte[] bytes = response.body();
        exchange.getResponseHeaders().set("Content-Type", response.contentType());
        exchange.sendResponseHeaders(response.status(), bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                params.put(decode(pair), "");
            } else {
                params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static SSLContext sslContext() throws Exception {
        Path keystore = Path.of(System.getProperty("stub.keystore", "target/stub-keystore.p12"));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        // The JDK's own TLS provider, whatever providers the test environment has added.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagers.getKeyManagers(), null, null);
        initJdkTls(context);
        return context;
    }

    /**
     * Robolectric puts Conscrypt first among the security providers. The JDK's TLS classes, set
     * up the first time an SSLEngine is made, then fail: they ask the first provider about EC
     * curves it does not know. So make the first engine with Conscrypt briefly set aside.
     */
    private static void initJdkTls(SSLContext context) {
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt == null) {
            context.createSSLEngine();
            return;
        }
        int position = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
        Security.removeProvider(conscrypt.getName());
        try {
            context.createSSLEngine();
        } finally {
            Security.insertProviderAt(conscrypt, position);
        }
    }

    private static String hostAddress() {
        try {
            return java.net.InetAddress.getByName("courses.example").getHostAddress();
        } catch (java.net.UnknownHostException e) {
            return "127.0.0.1";
        }
    }

    private static void stopServerOfOtherClassLoader() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (OWNER_THREAD.equals(thread.getName())) {
                thread.interrupt();
                thread.join(10_000);
            }
        }
    }

    /**
     * Starts the server from a daemon thread, so that the threads it makes are daemons too and
     * never keep the JVM alive. That thread then waits; interrupting it stops the server.
     */
    private void startInOwnerThread() throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        owner = new Thread(() -> {
            try {
                server.start();
                http.start();
            } finally {
                started.countDown();
            }
            try {
                new CountDownLatch(1).await();
            } catch (InterruptedException e) {
                server.stop(0);
                http.stop(0);
                executor.shutdownNow();
            }
        }, OWNER_THREAD);
        owner.setDaemon(true);
        owner.start();
        started.await();
    }

    /** Handles one request of a route; null when the request is not this route's, so the next matching route answers it. */
    @FunctionalInterface
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    private static final class Route {
        private final String method;
        private final String[] parts;
        private final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.parts = pattern.split("/", -1);
            this.handler = handler;
        }

        /** The path parameters when this route matches, otherwise null. */
        Map<String, String> match(String requestMethod, String[] segments) {
            if (!method.equalsIgnoreCase(requestMethod) || segments.length != parts.length) {
                return null;
            }
            Map<String, String> pathParams = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                if (part.startsWith("{") && part.endsWith("}")) {
                    pathParams.put(part.substring(1, part.length() - 1), segments[i]);
                } else if (!part.equals(segments[i])) {
                    return null;
                }
            }
            return pathParams;
        }
    }
}
