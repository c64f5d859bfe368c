/*
 * Stand-in for the update service connection under this obfuscated name (a store service, not
 * rebuilt).
 */
package S7;

import android.os.Handler;
import android.os.Looper;

public class q_2 {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public Handler a() {
        return handler;
    }
}
