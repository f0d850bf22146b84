package H7;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's short-named JSON object result; it is org.json's JSONObject, and
 * toString() gives the JSON.
 */
public class b_2 extends JSONObject {
    public b_2(String json) throws JSONException {
        super(json);
    }
}
