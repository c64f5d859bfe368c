/*
 * Stand-in for the JSON array class under this obfuscated name: hands on to org.json.
 */
package a.b;

import org.json.JSONArray;
import org.json.JSONException;

public class b extends JSONArray {

    public b(String json) throws JSONException {
        super(json);
    }
}
