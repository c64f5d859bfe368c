package push;

/**
 * Reads pushed values; null or malformed text gives the default.
 */
public final class ValueParser {

    private ValueParser() {
    }

    /** The number, or -1 */
    public static long parseLong(String text) {
        try {
            // Spaces around the number are allowed. Null text throws, and that gives -1.
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return -1L;
        }
    }

    public static int parseInt(String text, int def) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static boolean parseBoolean(String text) {
        // Only "true", in any case, is true. Null gives false.
        return Boolean.parseBoolean(text);
    }
}
