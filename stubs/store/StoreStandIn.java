/*
 * Stand-in for the Play store's app page, for tests on this machine: a JDK HTTP server on
 * 127.0.0.1 and a free port. GET /store/apps/details?id=ID answers the page of each app
 * published to it, with its current version on one line as the store page marks it up,
 * and 404 for an id that it does not hold.
 */
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StoreStandIn implements AutoCloseable {

    private final Map<String, String> versions = new ConcurrentHashMap<>();
    private final HttpServer server;

    public StoreStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/store/apps/details", this::answer);
        server.start();
    }

    /** Publishes the app {@code id} at {@code version}. */
    public void publish(String id, String version) {
        versions.put(id, version);
    }

    /** The address of the app page of {@code id}. */
    public String url(String id) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/store/apps/details?id=" + id;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        // The whole query after "id=" is taken as the id, so an extra parameter such as "&hl=en"
        // misses and gets 404 here, unlike the store page, which reads id apart from other
        // parameters.
        String version = query != null && query.startsWith("id=") ? versions.get(query.substring(3)) : null;
        byte[] body = (version == null ? "<html><body>Not Found</body></html>\n"
                : "<html><body>\n<h1>" + query.substring(3) + "</h1>\n"
                + "<div class=\"hAyfc\"><div class=\"BgcNfc\">Current Version</div><span class=\"htlgb\">"
                + "<div class=\"IQ1z0d\"><span class=\"htlgb\">" + version + "</span></div></span></div>\n"
                + "</body></html>\n").getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(version == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
