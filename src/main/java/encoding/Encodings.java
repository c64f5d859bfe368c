package encoding;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Constants only; the private constructor keeps it from being instantiated.
 */
public final class Encodings {

    /** The charset of URL parameters */
    public static final Charset URL_CHARSET = StandardCharsets.UTF_8;

    private Encodings() {
    }
}
