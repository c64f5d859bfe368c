/*
 * Stand-in for the JSON object class under this name: hands on to org.json.
 */
package json.core;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObject extends JSONObject {

    public JsonObject(String json) throws JSONException {
        super(json);
    }
}
