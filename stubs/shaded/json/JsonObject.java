/*
 * Stand-in for the JSON object class under this name: hands on to org.json.
 */
package shaded.json;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObject extends JSONObject {

    public JsonObject(String json) throws JsonFormatException {
        try {
            JSONObject parsed = new JSONObject(json);
            for (Iterator<String> keys = parsed.keys(); keys.hasNext();) {
                String key = keys.next();
                put(key, parsed.get(key));
            }
        } catch (JSONException e) {
            throw new JsonFormatException(e.getMessage());
        }
    }
}
