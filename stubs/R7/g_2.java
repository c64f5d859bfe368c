/*
 * Stand-in for the update manager's install-state listener registry (a store service, not
 * rebuilt).
 */
package R7;

import java.util.HashSet;
import java.util.Set;

public class g_2 {

    private final Set<Object> listeners = new HashSet<>();

    public void a(Object listener) {
        listeners.add(listener);
    }

    /** Unregisters the listener */
    public void b(Object listener) {
        listeners.remove(listener);
    }
}
