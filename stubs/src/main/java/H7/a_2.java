package H7;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stand-in for the app's short-named JSON array result; it is org.json's JSONArray, and
 * toString() gives the JSON.
 */
public class a_2 extends JSONArray {
    public a_2(String json) throws JSONException {
        super(json);
    }
}
