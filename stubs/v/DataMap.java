/*
 * Stand-in for the map class under this obfuscated name: hands on to java.util.HashMap.
 */
package v;

import java.util.HashMap;

public class DataMap extends HashMap<String, String> {

    public DataMap(int capacity) {
        super(capacity);
    }
}
