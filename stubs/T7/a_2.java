/*
 * Stand-in for the update library's install error under this obfuscated name: an exception with
 * the error code (-9: the update API is not available).
 */
package T7;

public class a_2 extends Exception {

    public final int errorCode;

    public a_2(int errorCode) {
        super("Install error " + errorCode);
        this.errorCode = errorCode;
    }
}
