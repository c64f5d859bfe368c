/*
 * Stand-in for the mutable map class under this obfuscated name: hands on to java.util.HashMap.
 */
package v;

public class MutableDataMap extends DataMap {

    public MutableDataMap(int capacity) {
        super(capacity);
    }
}
