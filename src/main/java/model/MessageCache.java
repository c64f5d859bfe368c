package model;

import java.util.HashMap;
import java.util.Map;

/**
 * The audio of messages already fetched, by message id; cleared when the screen stops.
 */
public final class MessageCache {
    private static final Map<Long, byte[]> audio = new HashMap<>();

    private MessageCache() {
    }

    /**
     * Synchronized, since the map is static and shared by every caller.
     */
    public static synchronized void clear() {
        audio.clear();
    }
}
