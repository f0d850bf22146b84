package com.melrizo.player.data.remote;

import M5.r;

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
    private static final String BASE = "/api/rest";
    private final Gson jsonParser = new Gson();

    public r<DeviceRest> fetchDeviceByKey(String tag, String deviceToken) {
        return call("GET", "/devices/key/" + deviceToken, null, DeviceRest.class);
    }

    public r<DeviceRest> updateDeviceInfo(String deviceId, DeviceInfo deviceInfo) {
        return call("PATCH", "/devices/" + deviceId, deviceInfo, DeviceRest.class);
    }

    public r<List<Assets>> fetchList(String tag, String token) {
        return call("GET", "/lists/" + tag + "?token=" + token, null, new TypeToken<List<Assets>>() {
        }.getType());
    }

    public r<DeviceRest> fetchDevice(String deviceId) {
        return call("GET", "/devices/" + deviceId, null, DeviceRest.class);
    }

    public r<DeviceRest> updateDeviceFeature(String deviceToken, UpdateDeviceFeature feature) {
        return call("PATCH", "/devices/" + deviceToken + "/feature", feature, DeviceRest.class);
    }

    public r<HeartBeatRes> sendHeartBeat(String deviceId, boolean isActive) {
        return call("PUT", "/devices/" + deviceId + "/heartbeat", Collections.singletonMap("isActive", isActive), HeartBeatRes.class);
    }

    public r<Assets> fetchAsset(String assetId) {
        return call("GET", "/assets/" + assetId, null, Assets.class);
    }

    public r<Playlists> fetchPlaylist(String playlistId) {
        return call("GET", "/playlists/" + playlistId, null, Playlists.class);
    }

    public r<ProvisioningCfg> provisionDevice(String deviceId, ProvisioningCfg cfg) {
        return call("PUT", "/devices/" + deviceId + "/provisioning", cfg, ProvisioningCfg.class);
    }

    public r<RegisterDevice> registerDevice(RegisterDevice device) {
        return call("POST", "/devices/register", device, RegisterDevice.class);
    }

    public r<AutoPairData> autoPair(AutoPairData data) {
        return call("POST", "/devices/autopair", data, AutoPairData.class);
    }

    /** The record the CMS keeps for this device. */
    public r<DeviceRest> loadStoredData() {
        return fetchDevice(App.getInstance().credentials.accessKeyId);
    }

    public r<DeviceRestV5> fetchDeviceV5(String tag, String key, String secret) {
        return call("GET", "/v5/devices/" + key + "?secret=" + secret, null, DeviceRestV5.class);
    }

    public r<DeviceRest> fetchDeviceRecord(String deviceId) {
        return call("GET", "/devices/" + deviceId + "/record", null, DeviceRest.class);
    }

    public r<EsperInfo> registerEsperDevice(String deviceId, EsperInfo esperInfo) {
        return call("PUT", "/devices/" + deviceId + "/esper", esperInfo, EsperInfo.class);
    }

    public r<Assets> deleteAssetRecord(String assetId) {
        return call("DELETE", "/assets/" + assetId, null, Assets.class);
    }

    private <T> r<T> call(String method, String path, Object body, Type type) {
        return ApiClient.request(method, BASE + path, body).t(json -> jsonParser.fromJson(json, type));
    }
}
