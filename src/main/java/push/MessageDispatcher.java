package push;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The pushed messages waiting for the session to take them in, by their push id.
 */
public class MessageDispatcher {
    /**
     * Insertion order is kept, so takeAll gives the oldest first.
     */
    private final Map<String, PushMessage> queue = new LinkedHashMap<>();

    public synchronized boolean isQueued(String id) {
        return queue.containsKey(id);
    }

    public synchronized void enqueue(PushMessage message) {
        // A repeated id replaces the message but keeps its first place.
        queue.put(message.id, message);
    }

    public synchronized int size() {
        return queue.size();
    }

    /** Hands over every queued message, oldest first */
    public synchronized List<PushMessage> takeAll() {
        List<PushMessage> messages = new ArrayList<>(queue.values());
        queue.clear();
        return messages;
    }
}
