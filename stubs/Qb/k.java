/*
 * Stand-in for a library helper under this obfuscated name: an array as a list, from the JDK.
 */
package Qb;

import java.util.Arrays;
import java.util.List;

public class k {

    public static List<String> b0(String[] elements) {
        return Arrays.asList(elements);
    }
}
