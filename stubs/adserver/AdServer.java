/*
 * Stand-in for the Dalvavel ad server, which can't be reached here: a small HTTP server on this
 * machine that serves what its caller puts into it (the ad JSON of a hash under the path that
 * AdDownloaderManager.fetchAdJson builds, images, a landing page) and records every request it
 * gets, so hits and clicks can be read back. useAsProxy() points the JVM's HTTP proxy at it, so
 * the SDK's own server address reaches it unchanged.
 */
package adserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdServer {

    /** One request as the server got it */
    public static final class Request {
        public final String uri;
        public final Headers headers;

        Request(String uri, Headers headers) {
            this.uri = uri;
            this.headers = headers;
        }

        @Override
        public String toString() {
            return uri;
        }
    }

    private static final class Content {
        final String type;
        final byte[] body;

        Content(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final Map<String, Content> contents = new ConcurrentHashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private volatile String cookie;

    /** Starts the server on a free port of 127.0.0.1 */
    public AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base of this server's own URLs, such as http://127.0.0.1:PORT */
    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    /** Serves json as the ad of the hash */
    public void putAd(String hash, String json) {
        put("/vm/json/" + hash + ".json", "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves body under path; any other path answers 200 with an empty body */
    public void put(String path, String contentType, byte[] body) {
        contents.put(path, new Content(contentType, body));
    }

    /** Sends this Set-Cookie value with every answer; null sends none */
    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    /** Every request so far, oldest first */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The requests so far whose path starts with prefix */
    public List<Request> requests(String prefix) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests()) {
            if (path(request.uri).startsWith(prefix)) {
                found.add(request);
            }
        }
        return found;
    }

    /** Points the JVM's HTTP proxy at this server */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private static String path(String uri) {
        String path = uri.replaceFirst("^[a-z]+://[^/]*", "");
        int query = path.indexOf('?');
        return query < 0 ? path : path.substring(0, query);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().toString();
        synchronized (requests) {
            requests.add(new Request(uri, exchange.getRequestHeaders()));
        }
        Content content = contents.get(path(uri));
        byte[] body = content != null ? content.body : new byte[0];
        if (content != null) {
            exchange.getResponseHeaders().set("Content-Type", content.type);
        }
        if (cookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie);
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
