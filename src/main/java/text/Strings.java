package text;

public final class Strings {

    private Strings() {
    }

    /**
     * A builder holding start; a null start throws NullPointerException.
     */
    public static StringBuilder builder(String start) {
        return new StringBuilder(start);
    }
}
