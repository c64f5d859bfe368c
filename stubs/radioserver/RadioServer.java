/*
 * Stand-in for the radio server, which can't be reached here: a small HTTP server on this machine
 * that keeps its users, voice messages and pending events in memory. Each call is a POST of a JSON
 * object to a path (/connect, /poll, /send, ...) and answers a JSON object. A user gets the
 * messages of others in the same room; in the public room (0) only those of the same level and
 * category, and within the user's distance (km, 0 = any) when both locations are known. The
 * methods say(), invite() and requestTimer() act as another client would; tell() queues an event
 * of the server itself (a "toast" with its text, a "prompt", "ads").
 */
package radioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioServer {

    /** The port the app looks for by default */
    public static final int DEFAULT_PORT = 8765;

    /** One user as the server knows it */
    public static final class User {
        public final String id;
        public String nickname;
        public int level = 1;
        public int category;
        public int distance;
        public double latitude = Double.NaN;
        public double longitude = Double.NaN;
        public int room;
        public String status;
        public String token;
        public boolean connected;
        public boolean blocked;
        public boolean verified;
        public boolean statusLocked;
        public final List<JSONObject> events = new ArrayList<>();
        public final List<JSONObject> timers = new ArrayList<>();

        User(String id) {
            this.id = id;
        }
    }

    /** One voice message */
    public static final class Message {
        public final long id;
        public final User sender;
        public final int level;
        public final int category;
        public final int room;
        public final double latitude;
        public final double longitude;
        public final byte[] audio;

        Message(long id, User sender, byte[] audio) {
            this.id = id;
            this.sender = sender;
            this.level = sender.level;
            this.category = sender.category;
            this.room = sender.room;
            this.latitude = sender.latitude;
            this.longitude = sender.longitude;
            this.audio = audio;
        }
    }

    private final HttpServer server;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<Integer, String> invitations = new LinkedHashMap<>();
    private int nextRequestId = 1;
    private int nextRoom = 1;
    // What the app is told at connect: the talk time (s) and the cooldown after a message (ms)
    public int talkTimeSeconds = 0;
    public long cooldownMillis = 3000;

    public RadioServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized User user(String id) {
        return users.get(id);
    }

    public synchronized User userNamed(String nickname) {
        for (User user : users.values()) {
            if (nickname.equals(user.nickname)) {
                return user;
            }
        }
        return null;
    }

    public synchronized List<Message> messagesFrom(String userId) {
        List<Message> found = new ArrayList<>();
        for (Message message : messages) {
            if (message.sender.id.equals(userId)) {
                found.add(message);
            }
        }
        return found;
    }

    /** Another client connects */
    public synchronized User connectPeer(String id, String nickname, int level, int category) {
        User user = users.computeIfAbsent(id, User::new);
        user.nickname = nickname;
        user.level = level;
        user.category = category;
        user.connected = true;
        return user;
    }

    /** Another client sends a voice message */
    public synchronized Message say(String userId, byte[] audio) {
        Message message = new Message(messages.size() + 1, users.get(userId), audio);
        messages.add(message);
        return message;
    }

    /** Another client invites the user to a private room; returns the request id */
    public synchronized int invite(String fromId, String toId, String text) {
        int requestId = nextRequestId++;
        invitations.put(requestId, fromId);
        users.get(toId).events.add(new JSONObject(Map.of("type", "invite", "requestId", requestId, "text", text, "from", fromId)));
        return requestId;
    }

    /** Another client asks the user for a timer; returns the request id */
    public synchronized int requestTimer(String fromId, String toId, String title) {
        int requestId = nextRequestId++;
        users.get(toId).events.add(new JSONObject(Map.of("type", "timer", "requestId", requestId, "title", title, "peerId", fromId)));
        return requestId;
    }

    /** The server tells the user something: an event of the type with its text */
    public synchronized void tell(String toId, String type, String text) {
        users.get(toId).events.add(new JSONObject(Map.of("type", type, "text", text)));
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = answer(exchange.getRequestURI().getPath().substring(1), request);
        } catch (JSONException | RuntimeException e) {
            answer = new JSONObject(Map.of("error", String.valueOf(e.getMessage())));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    synchronized JSONObject answer(String path, JSONObject request) throws JSONException {
        User user = users.computeIfAbsent(request.getString("userId"), User::new);
        JSONObject answer = new JSONObject();
        switch (path) {
            case "connect":
                String nickname = request.getString("nickname");
                if (taken(nickname, user)) {
                    return answer.put("error", "nickname");
                }
                user.nickname = nickname;
                user.status = request.optString("status", null);
                user.token = request.optString("token", user.token);
                user.connected = true;
                return answer.put("blocked", user.blocked).put("talkTime", talkTimeSeconds).put("cooldown", cooldownMillis)
                        .put("transmitAllowed", !user.blocked).put("statusLocked", user.statusLocked);
            case "nickname":
                if (taken(request.getString("nickname"), user)) {
                    return answer.put("error", "nickname");
                }
                user.nickname = request.getString("nickname");
                return answer;
            case "disconnect":
                user.connected = false;
                user.room = 0;
                return answer;
            case "send":
                Message message = new Message(messages.size() + 1, user, Base64.getDecoder().decode(request.getString("audio")));
                messages.add(message);
                return answer.put("id", message.id);
            case "poll":
                user.level = request.getInt("level");
                user.category = request.getInt("category");
                user.distance = request.getInt("distance");
                user.latitude = request.optDouble("latitude", Double.NaN);
                user.longitude = request.optDouble("longitude", Double.NaN);
                JSONArray found = new JSONArray();
                for (Message each : messages) {
                    if (each.id > request.getLong("lastId") && each.sender != user && matches(user, each)) {
                        found.put(new JSONObject().put("id", each.id).put("sender", each.sender.nickname).put("verified", each.sender.verified)
                                .put("audio", Base64.getEncoder().encodeToString(each.audio)));
                    }
                }
                int count = 0;
                for (User each : users.values()) {
                    count += each.connected && each.room == user.room ? 1 : 0;
                }
                answer.put("messages", found).put("events", new JSONArray(user.events)).put("userCount", count).put("room", user.room);
                user.events.clear();
                return answer;
            case "answer":
                if (request.getBoolean("accept")) {
                    User from = users.get(invitations.remove(request.getInt("requestId")));
                    from.room = user.room = nextRoom++;
                    from.events.add(new JSONObject(Map.of("type", "room", "room", from.room)));
                    user.events.add(new JSONObject(Map.of("type", "room", "room", user.room)));
                }
                return answer;
            case "leave":
                user.room = 0;
                return answer;
            case "timer":
                users.get(request.getString("peerId")).timers.add(new JSONObject().put("from", user.id)
                        .put("requestId", request.getInt("requestId")).put("minutes", request.getInt("minutes")).put("remind", request.getBoolean("remind")));
                return answer;
            case "status":
                user.status = request.getString("status");
                return answer;
            case "token":
                user.token = request.getString("token");
                return answer;
            default:
                return answer.put("error", "unknown");
        }
    }

    private boolean taken(String nickname, User user) {
        for (User each : users.values()) {
            if (each != user && each.connected && nickname.equalsIgnoreCase(each.nickname)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the user gets the message: same room, and in the public room the filters */
    static boolean matches(User user, Message message) {
        if (user.room != message.room) {
            return false;
        }
        if (user.room != 0) {
            return true;
        }
        if (user.level != message.level || user.category != message.category) {
            return false;
        }
        if (user.distance == 0) {
            return true;
        }
        if (Double.isNaN(user.latitude) || Double.isNaN(message.latitude)) {
            return false;
        }
        return kilometres(user.latitude, user.longitude, message.latitude, message.longitude) <= user.distance;
    }

    static double kilometres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
