package push;

import core.App;
import core.RadioSession;

/**
 * The push service's view of the app while it handles one message, and the names of the pushed
 * data's keys.
 */
public class PushSession {
    /**
     * These names must match the keys the server sends. Renaming one stops that value from being
     * read.
     */
    public static final String KEY_TEXT = "text";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_TIMEOUT = "timeout";
    public static final String KEY_ID = "id";
    public static final String KEY_SESSION_TAG = "tag";
    public static final String KEY_SLOT = "slot";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_SUBTITLE = "subtitle";
    public static final String KEY_LOCAL = "local";
    public static final String KEY_PRIORITY = "priority";
    public static final String KEY_LIMIT = "limit";
    public static final String KEY_PAYLOAD = "payload";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_SEQUENCE = "sequence";
    public static final String KEY_COUNT = "count";
    public static final String KEY_ACTION = "action";
    public static final String KEY_NAME = "name";
    public static final String KEY_VALUE = "value";
    public static final String KEY_NUMBER = "number";
    public static final String KEY_KEEPALIVE = "keepalive";
    public static final String KEY_MODE = "mode";
    /**
     * Some fields and keys differ: sessionIndex travels as index, sessionTag as tag, and
     * KEY_DELAY_MAX as delay.
     */
    public static final String KEY_SESSION_INDEX = "index";
    public static final String KEY_DELAY_MAX = "delay";
    public static final String KEY_TITLE = "title";

    public RadioSession controller;
    public App context;
    // Cleared when the message was meant for another room
    public boolean handled;
}
