/*
 * Stand-in for the in-app update manager under this obfuscated name (a store service, not
 * rebuilt): it has no connection to an update service, so update requests fail.
 */
package R7;

import android.content.Context;

public class d_2 {

    public final j_2 a = new j_2();
    public final g_2 b = new g_2();
    public final Context c;

    public d_2(Context context) {
        c = context;
    }
}
