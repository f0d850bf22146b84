/*
 * Every CMS request of the device goes through the one static request method. Each public call
 * names an HTTP method and a path under /api/v2 or /api/v5. object parses the answer text as a
 * JSONObject, and fetchList as a JSONArray. The returned Single is cold: the request runs on the
 * subscribing thread only when subscribed, and the base URL and the AccessKeyId header are read at
 * that moment. RestDataDomain reuses request with its own paths and Gson parsing.
 */
package api;

import org.json.JSONArray;
import org.json.JSONObject;

import io.reactivex.rxjava3.core.Single;

import com.melrizo.player.App;
import com.melrizo.player.vo.DeviceInfo;
import com.melrizo.player.vo.UpdateDeviceFeature;

import java.io.IOException;
import java.util.Collections;

import com.google.gson.Gson;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The device's direct API: one request each to the CMS at the api_url setting, the device known by
 * its credentials. An HTTP error fails the result.
 */
public class ApiClient {
    /**
     * One shared OkHttp client, so all requests reuse its connection pool.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();
    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");
    private static final Gson jsonSerializer = new Gson();

    public Single<JSONObject> updateDeviceInfo(DeviceInfo deviceInfo) {
        // The id in the path is read when this method is called, while the header's id is read
        // again at subscription.
        return object("PATCH", "/api/v2/devices/" + deviceId(), deviceInfo);
    }

    public Single<JSONArray> fetchList(String tag, String token) {
        return request("GET", "/api/v2/lists/" + tag + "?token=" + token, null).map(JSONArray::new);
    }

    public Single<JSONObject> fetchDevice() {
        return object("GET", "/api/v2/devices/" + deviceId(), null);
    }

    public Single<JSONObject> fetchDeviceV5(String key, String secret) {
        return object("GET", "/api/v5/devices/" + key + "?secret=" + secret, null);
    }

    public Single<JSONObject> updateDeviceFeature(UpdateDeviceFeature feature) {
        return object("PATCH", "/api/v2/devices/" + deviceId() + "/feature", feature);
    }

    public Single<JSONObject> fetchAsset(String id) {
        return object("GET", "/api/v2/assets/" + id, null);
    }

    public Single<JSONObject> sendHeartBeat(boolean isActive) {
        // Sent as the JSON object {"isActive": true} or {"isActive": false}.
        return object("PUT", "/api/v2/devices/" + deviceId() + "/heartbeat", Collections.singletonMap("isActive", isActive));
    }

    public Single<JSONObject> fetchDeviceByKey(String token) {
        return object("GET", "/api/v2/devices/key/" + token, null);
    }

    public Single<JSONObject> fetchPlaylist(String id) {
        return object("GET", "/api/v2/playlists/" + id, null);
    }

    private static String deviceId() {
        return App.getInstance().credentials.accessKeyId;
    }

    private static Single<JSONObject> object(String method, String path, Object body) {
        return request(method, path, body).map(JSONObject::new);
    }

    /**
     * One request to the CMS; the body, when given, is sent as JSON. Gives the answer's text, or
     * fails on an HTTP error.
     */
    public static Single<String> request(String method, String path, Object body) {
        return Single.fromCallable(() -> {
            Request request = new Request.Builder()
                    .url(App.getInstance().apiUrl() + path)
                    .header("AccessKeyId", deviceId())
                    .method(method, body == null ? null : RequestBody.create(jsonSerializer.toJson(body), JSON_TYPE))
                    .build();
            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    // Any non-2xx code fails the Single with an IOException naming the method,
                    // path and code, for example "GET /api/v2/assets/a1: HTTP 404".
                    throw new IOException(method + " " + path + ": HTTP " + response.code());
                }
                // The body is read in full before try-with-resources closes the response.
                return response.body().string();
            }
        });
    }
}
