/*
 * Stand-in for a library helper under this obfuscated name: a list of one element, from the JDK.
 */
package c8;

import java.util.Collections;
import java.util.List;

public class b_2 {

    public static List<String> r0(String element) {
        return Collections.singletonList(element);
    }
}
