/*
 * Stand-in for the Dalvavel ad server, which can't be reached here: a small HTTP server on this
 * machine that serves what its caller puts into it (the ad JSON of a hash under the path that
 * AdDownloaderManager.fetchAdJson builds, images, a landing page) and records every request it
 * gets, so hits and clicks can be read back. useAsProxy() points the JVM's HTTP proxy at it, so
 * the SDK's own server address reaches it unchanged.
 */
package adserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class AdServer {

    /** One request as the server got it */
    public static final class Request {
        public final String uri;
        private final Map<String, String> headers;

        Request(String uri, Map<String, String> headers) {
            this.uri = uri;
            this.headers = headers;
        }

        /** The value of the request header, whatever the case of its name, or null */
        public String header(String name) {
            return headers.get(name);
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

    private final ServerSocket socket;
    private final Map<String, Content> contents = new ConcurrentHashMap<>();
    private final List<Request> requests = new ArrayList<>();

    /** Starts the server on a free port of 127.0.0.1 */
    public AdServer() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "AdServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return socket.getLocalPort();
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
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static String path(String uri) {
        String path = uri.replaceFirst("^[a-z]+://[^/]*", "");
        int query = path.indexOf('?');
        return query < 0 ? path : path.substring(0, query);
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                Thread worker = new Thread(() -> handle(client), "AdServer client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    /** Answers one request, GET with no body, and closes the connection */
    private void handle(Socket client) {
        try (Socket s = client; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            String[] requestLine = readLine(in).split(" ");
            if (requestLine.length < 2) {
                return;
            }
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            String uri = requestLine[1];
            synchronized (requests) {
                requests.add(new Request(uri, headers));
            }
            Content content = contents.get(path(uri));
            byte[] body = content != null ? content.body : new byte[0];
            StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: " + body.length + "\r\n");
            if (content != null) {
                head.append("Content-Type: ").append(content.type).append("\r\n");
            }
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
        } catch (IOException ignored) {
        }
    }
}
