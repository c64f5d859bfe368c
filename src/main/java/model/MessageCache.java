package model;

import java.util.HashMap;
import java.util.Map;

/**
 * The audio of messages already fetched, by message id.
 */
public final class MessageCache {
    private static final Map<Long, byte[]> audio = new HashMap<>();

    private MessageCache() {
    }

    public static synchronized void put(long id, byte[] data) {
        audio.put(id, data);
    }

    public static synchronized byte[] get(long id) {
        return audio.get(id);
    }

    public static synchronized void clear() {
        audio.clear();
    }
}
