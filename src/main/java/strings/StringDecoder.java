package strings;

/**
 * Reads the app's hidden strings; they stand in the code as written.
 */
public final class StringDecoder {

    private StringDecoder() {
    }

    /**
     * Returns its argument as is, so null gives null.
     */
    public static String decode(String text) {
        return text;
    }
}
