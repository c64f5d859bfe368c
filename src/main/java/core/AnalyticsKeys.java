package core;

/**
 * This holds only constants. Its private constructor keeps it from being instantiated.
 */
public final class AnalyticsKeys {

    public static final String EVENT_SCREEN = "screen";
    /** Before the tag of the drawer's tab in a screen event */
    public static final String TAB_PREFIX = "drawer_";

    private AnalyticsKeys() {
    }
}
