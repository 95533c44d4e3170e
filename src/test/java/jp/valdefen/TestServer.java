/*
 * Serves canned responses to the app under test and records every request. Tests fill routes with
 * route before the app calls out, and read requests afterwards. start empties both on every call
 * but creates and starts the HTTP server only once per JVM, so later tests reuse the same
 * listener. handle matches on the path alone, ignoring method and query.
 */
package jp.valdefen;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The game server of the tests: a JDK HttpServer on 127.0.0.1, port of the calamity2.settings property. */
public final class TestServer {
    /**
     * The port comes from the URI in the calamity2.settings system property; if the property is
     * missing, class initialisation fails.
     */
    public static final int PORT = java.net.URI.create(System.getProperty("calamity2.settings")).getPort();

    /** path -> [status, body]; a missing path answers 404 */
    public static final Map<String, Object[]> routes = new ConcurrentHashMap<>();
    /** "METHOD path?query body" of each request, in order */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    private static HttpServer server;

    private TestServer() {
    }

    public static synchronized void start() throws IOException {
        routes.clear();
        requests.clear();
        if (server != null) {
            return;
        }
        // Binds the loopback interface only, with a backlog of 16 pending connections.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
        server.createContext("/", TestServer::handle);
        server.start();
    }

    public static void route(String path, int status, String body) {
        route(path, status, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void route(String path, int status, byte[] body) {
        routes.put(path, new Object[] {status, body});
    }

    private static void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        try (InputStream is = exchange.getRequestBody()) {
            is.transferTo(in);
        }
        String query = exchange.getRequestURI().getRawQuery();
        String path = exchange.getRequestURI().getPath();
        // A GET to /a?x=1 with no body is recorded as "GET /a?x=1 " with a trailing space.
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + in.toString(StandardCharsets.UTF_8));
        Object[] route = routes.get(path);
        byte[] body = route == null ? new byte[0] : (byte[]) route[1];
        // Unknown paths answer 404 with an empty body. A length of -1 tells HttpServer there is no
        // body at all, whereas 0 would mean chunked output.
        exchange.sendResponseHeaders(route == null ? 404 : (Integer) route[0], body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
