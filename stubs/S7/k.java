/*
 * Stand-in for the update library's logger under this obfuscated name: hands on to android.util.Log.
 */
package S7;

import android.util.Log;

public class k {

    public final String b;

    public k(String tag) {
        b = tag;
    }

    public static void f(String tag, String format, Object[] args) {
        Log.e(tag, String.format(format, args));
    }

    public void e(String format, Object... args) {
        Log.i(b, String.format(format, args));
    }
}
