package l4;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Stand-in for the app's short-named JSON mapper; hands the work on to Gson.
 */
public class d {
    private final Gson gson = new Gson();

    public String q(Object value) {
        return gson.toJson(value);
    }

    public <T> T h(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public <T> T i(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
