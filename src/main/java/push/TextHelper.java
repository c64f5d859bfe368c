package push;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks pushed text, which the server packs as Base64 of gzip.
 */
public final class TextHelper {

    private TextHelper() {
    }

    /** The text, or null when there is none */
    public static String decode(String packed) throws IOException {
        if (packed == null) {
            return null;
        }
        byte[] compressed;
        try {
            compressed = Base64.decode(packed, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Bad Base64 comes out as an IOException, just like a bad gzip stream.
            throw new IOException(e);
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads until read gives -1 at the end of the stream.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                text.write(buffer, 0, n);
            }
            // Decoded as UTF-8. An empty gzip gives an empty string, not null.
            return new String(text.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
