/*
 * Each REST route is one call through call. call prefixes /api/rest, sends the body as JSON
 * through ApiClient.request and parses the answer text with Gson into the requested type, so a
 * route's result type must match the JSON the CMS sends. Nothing is sent until the returned Single
 * is subscribed, and an HTTP error or a parse failure fails it. Device ids, tokens and keys go
 * into the path and query as given.
 */
package com.melrizo.player.data.remote;

import io.reactivex.rxjava3.core.Single;

import api.ApiClient;

import com.google.gson.reflect.TypeToken;
import com.melrizo.player.App;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.AutoPairData;
import com.melrizo.player.vo.DeviceInfo;
import com.melrizo.player.vo.DeviceRest;
import com.melrizo.player.vo.DeviceRestV5;
import com.melrizo.player.vo.EsperInfo;
import com.melrizo.player.vo.HeartBeatRes;
import com.melrizo.player.vo.Playlists;
import com.melrizo.player.vo.ProvisioningCfg;
import com.melrizo.player.vo.RegisterDevice;
import com.melrizo.player.vo.UpdateDeviceFeature;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

import com.google.gson.Gson;

/**
 * The CMS's REST routes, by device id or token: one request each, parsed into the vo types.
 */
public class RestDataDomain {
    /**
     * Example: fetchAsset("a1") requests GET on the configured API URL followed by
     * /api/rest/assets/a1.
     */
    private static final String BASE = "/api/rest";
    private final Gson jsonParser = new Gson();

    public Single<DeviceRest> fetchDeviceByKey(String tag, String deviceToken) {
        return call("GET", "/devices/key/" + deviceToken, null, DeviceRest.class);
    }

    public Single<DeviceRest> updateDeviceInfo(String deviceId, DeviceInfo deviceInfo) {
        return call("PATCH", "/devices/" + deviceId, deviceInfo, DeviceRest.class);
    }

    /**
     * The anonymous TypeToken subclass keeps the List<Assets> element type, which a Class object
     * cannot carry, so Gson builds Assets elements and not maps.
     */
    public Single<List<Assets>> fetchList(String tag, String token) {
        return call("GET", "/lists/" + tag + "?token=" + token, null, new TypeToken<List<Assets>>() {
        }.getType());
    }

    public Single<DeviceRest> fetchDevice(String deviceId) {
        return call("GET", "/devices/" + deviceId, null, DeviceRest.class);
    }

    public Single<DeviceRest> updateDeviceFeature(String deviceToken, UpdateDeviceFeature feature) {
        return call("PATCH", "/devices/" + deviceToken + "/feature", feature, DeviceRest.class);
    }

    public Single<HeartBeatRes> sendHeartBeat(String deviceId, boolean isActive) {
        // The body is {"isActive": ...}, and the answer is read as a HeartBeatRes.
        return call("PUT", "/devices/" + deviceId + "/heartbeat", Collections.singletonMap("isActive", isActive), HeartBeatRes.class);
    }

    public Single<Assets> fetchAsset(String assetId) {
        return call("GET", "/assets/" + assetId, null, Assets.class);
    }

    public Single<Playlists> fetchPlaylist(String playlistId) {
        return call("GET", "/playlists/" + playlistId, null, Playlists.class);
    }

    public Single<ProvisioningCfg> provisionDevice(String deviceId, ProvisioningCfg cfg) {
        return call("PUT", "/devices/" + deviceId + "/provisioning", cfg, ProvisioningCfg.class);
    }

    public Single<RegisterDevice> registerDevice(RegisterDevice device) {
        return call("POST", "/devices/register", device, RegisterDevice.class);
    }

    public Single<AutoPairData> autoPair(AutoPairData data) {
        return call("POST", "/devices/autopair", data, AutoPairData.class);
    }

    /** The record the CMS keeps for this device. */
    public Single<DeviceRest> loadStoredData() {
        // The id comes from the app's credentials at call time, so the credentials have to be set
        // before this is called.
        return fetchDevice(App.getInstance().credentials.accessKeyId);
    }

    public Single<DeviceRestV5> fetchDeviceV5(String tag, String key, String secret) {
        // Passes key and secret in the path and query, and parses the answer into DeviceRestV5.
        return call("GET", "/v5/devices/" + key + "?secret=" + secret, null, DeviceRestV5.class);
    }

    public Single<DeviceRest> fetchDeviceRecord(String deviceId) {
        return call("GET", "/devices/" + deviceId + "/record", null, DeviceRest.class);
    }

    public Single<EsperInfo> registerEsperDevice(String deviceId, EsperInfo esperInfo) {
        return call("PUT", "/devices/" + deviceId + "/esper", esperInfo, EsperInfo.class);
    }

    public Single<Assets> deleteAssetRecord(String assetId) {
        // A DELETE answer is parsed too, as Assets.
        return call("DELETE", "/assets/" + assetId, null, Assets.class);
    }

    private <T> Single<T> call(String method, String path, Object body, Type type) {
        // Gson parses an empty answer to null, and RxJava's map fails on a null result, so each
        // route needs a JSON body in its answer. A type mismatch fails the Single with Gson's
        // exception.
        return ApiClient.request(method, BASE + path, body).map(json -> jsonParser.fromJson(json, type));
    }
}
