/*
 * Stand-in for the JSON object class under this obfuscated name: hands on to org.json.
 */
package a.b;

import org.json.JSONException;
import org.json.JSONObject;

public class d extends JSONObject {

    public d(String json) throws JSONException {
        super(json);
    }

    /** has(name) */
    public boolean eY(String name) {
        return has(name);
    }

    /** getJSONObject(name): throws when the value is missing or no object */
    public d fg(String name) throws JSONException {
        return new d(getJSONObject(name).toString());
    }

    /** getJSONArray(name): throws when the value is missing or no array */
    public b fe(String name) throws JSONException {
        return new b(getJSONArray(name).toString());
    }
}
