/*
 * Stand-in for the JSON parse error under this name: org.json's JSONException.
 */
package shaded.json;

import org.json.JSONException;

public class JsonFormatException extends JSONException {

    public JsonFormatException(String message) {
        super(message);
    }
}
