/*
 * Stand-in for the update service client under this obfuscated name (a store service, not
 * rebuilt): its connection a stays null, as on a device without the store.
 */
package R7;

import S7.k;
import S7.q_2;

public class j_2 {

    public static final k e = new k("AppUpdateService");

    public q_2 a = null;
}
