/*
 * Fetches and updates device, asset and playlist data for the player. Each call goes first through
 * the direct API client and, when that call or its JSON parsing fails, through the REST data
 * domain. Every public method returns an RxJava Single; API responses arrive as org.json values,
 * and one shared Gson instance turns them into value objects. Fetching an asset or playlist also
 * walks its nested content: split-screen zones, kiosk targets, trigger rules and playlist items
 * are fetched in turn and attached to their parents in place, so the emitted object carries the
 * resolved tree. Device payloads are built at subscription from device, storage and resource data
 * reached through the Android context.
 */
package com.melrizo.player.data;

import org.json.JSONArray;
import org.json.JSONObject;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

import resources.BoolRes;
import resources.StringRes;

import api.ApiClient;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.melrizo.player.data.remote.RestDataDomain;
import com.melrizo.player.util.ConnectivityUtil;
import com.melrizo.player.util.DateUtil;
import com.melrizo.player.util.DeviceUtil;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.AutoPairData;
import com.melrizo.player.vo.BrowserInfo;
import com.melrizo.player.vo.DeviceInfo;
import com.melrizo.player.vo.DeviceRest;
import com.melrizo.player.vo.DeviceRestV5;
import com.melrizo.player.vo.EsperInfo;
import com.melrizo.player.vo.HeartBeatRes;
import com.melrizo.player.vo.Playlists;
import com.melrizo.player.vo.ProvisioningCfg;
import com.melrizo.player.vo.RegisterDevice;
import com.melrizo.player.vo.Resource;
import com.melrizo.player.vo.StorageStat;
import com.melrizo.player.vo.TriggerRule;
import com.melrizo.player.vo.UpdateDeviceFeature;
import com.melrizo.player.vo.Zone;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

public class RequestProxy {

    /**
     * Shared by every parse helper; each helper turns the org.json value back into text and lets
     * Gson map it onto the target class.
     */
    private final Gson jsonParser = new Gson();
    private final Context context;
    /**
     * Fallback source: every onErrorResumeNext below ends in one of its methods, and several
     * public methods call it directly without trying the API client.
     */
    private final RestDataDomain dataDomain;
    /**
     * Primary source for fetches and updates; its results are JSON that must be parsed here.
     */
    private final ApiClient apiClient;

    public RequestProxy(Context context, RestDataDomain dataDomain, ApiClient apiClient) {
        this.context = context;
        this.dataDomain = dataDomain;
        this.apiClient = apiClient;
    }

    private DeviceInfo buildDeviceInfo(boolean isVolumeFixed) {
        // This flag drives two fields: it decides whether a serial number is read and, inverted,
        // whether power control is reported as disabled.
        boolean has_serial = this.context.getResources().getBoolean(BoolRes.has_device_control);
        DeviceInfo info = new DeviceInfo();
        info.localAppVersion = "5.19.28";
        info.timezone = DeviceUtil.getTimezone();
        String str;
        if (has_serial) {
            str = DeviceUtil.getSerialNumber();
        } else {
            str = "";
        }
        // With the flag off the serial is the empty string, so serialNo stays unset instead of
        // being sent empty; the same happens when the device reports no serial.
        if (!TextUtils.isEmpty(str)) {
            info.serialNo = str;
        }
        info.isVolumeFixed = isVolumeFixed;
        info.isPowerDisable = !has_serial;
        StorageStat stat = com.melrizo.player.util.SystemInfoUtil.getStorageStat();
        // Storage figures are optional; when the stat cannot be read, both fields keep their
        // defaults.
        if (stat != null) {
            info.usedStorage = stat.used;
            info.availableStorage = stat.available;
        }
        info.totalMem = com.melrizo.player.util.SystemInfoUtil.getTotalMemory(this.context);
        info.typeBuild = this.context.getString(StringRes.type_build);
        BrowserInfo bi = DeviceUtil.getBrowserInfo(this.context);
        if (bi != null) {
            info.browser = bi.name;
            info.browserVersion = bi.version;
        }
        // Read when the callable runs, so through prepareDeviceInfo it reflects subscription time,
        // not the time the Single was created.
        info.deviceTime = DateUtil.currentTime();
        info.macAddress = ConnectivityUtil.getMacAddress(this.context);
        return info;
    }

    private HeartBeatRes parseHeartBeat(JSONObject res) {
        return jsonParser.fromJson(res.toString(), HeartBeatRes.class);
    }

    private DeviceRest parseDeviceRestBody(JSONObject res) {
        return jsonParser.fromJson(res.toString(), DeviceRest.class);
    }

    // Falls back to the REST data domain when the direct API call fails.
    private SingleSource syncDeviceInfo(String requestTag, DeviceInfo deviceInfo) {
        // Because the fallback follows map, a Gson failure on a malformed response also triggers
        // the data-domain call, not only a failed request.
        return this.apiClient.updateDeviceInfo(deviceInfo)
                .map(res -> this.parseDeviceRestBody(res))
                .onErrorResumeNext(err -> this.recoverDeviceInfo(requestTag, deviceInfo, err));
    }

    private DeviceRest parseDeviceRest(JSONObject res) {
        return jsonParser.fromJson(res.toString(), DeviceRest.class);
    }

    private SingleSource recoverAssetUpdate(String requestTag, String deviceToken, Throwable err) {
        return this.dataDomain.fetchDeviceByKey(requestTag, deviceToken);
    }

    private SingleSource recoverDeviceUpdate(String requestTag, DeviceInfo deviceInfo, Throwable err) {
        return this.dataDomain.updateDeviceInfo(requestTag, deviceInfo);
    }

    private SingleSource fetchDeviceInfo(String requestTag, DeviceInfo deviceInfo) {
        // Same request and fallback shape as syncDeviceInfo; setVolume routes here with a
        // DeviceInfo that carries only the volume.
        return this.apiClient.updateDeviceInfo(deviceInfo)
                .map(res -> this.parseDeviceRestJson(res))
                .onErrorResumeNext(err -> this.recoverDeviceUpdate(requestTag, deviceInfo, err));
    }

    /**
     * Variant used for playlist items: it resolves split-screen zones and kiosk targets but,
     * unlike resolveAssetPlayback, does not fetch trigger rules for sensor or ai assets.
     */
    private SingleSource resolveAssetDisplay(Assets asset) {
        if (asset.isSplitScreen()) {
            return this.resolveScreenZones(asset);
        }
        if ("interactiveKiosk".equals(asset.mAppType)) {
            return this.resolveKioskAssets(asset);
        }
        return Single.just(asset);
    }

    private SingleSource resolvePlaylistAssets(Playlists playlist) {
        // A null or empty item list short-circuits, so no Observable is built for a playlist with
        // nothing to resolve.
        if (playlist.assets == null || playlist.assets.isEmpty()) {
            return Single.just(playlist);
        }
        // concatMapSingle resolves items one at a time and in list order; an item whose nested
        // fetches fail on both sources fails the whole playlist Single.
        return Observable.fromIterable(playlist.assets)
                .concatMapSingle(this::resolveAssetDisplay)
                .toList()
                .map(assets -> RequestProxy.keepPlaylists(playlist, (List<Assets>) assets));
    }

    private Single resolveScreenZones(Assets asset) {
        // Same short-circuit as for playlists: an asset flagged split-screen but with no zones is
        // emitted unchanged.
        if (asset.screenZones == null || asset.screenZones.isEmpty()) {
            return Single.just(asset);
        }
        // resolveZoneTarget mutates each zone in place, so the collected list is then dropped and
        // the original asset is returned.
        return Observable.fromIterable(asset.screenZones)
                .concatMapSingle(this::resolveZoneTarget)
                .toList()
                .map(zones -> RequestProxy.keepAssetsWithList(asset, (List<Zone>) zones));
    }

    private SingleSource recoverDeviceInfo(String requestTag, DeviceInfo deviceInfo, Throwable err) {
        return this.dataDomain.updateDeviceInfo(requestTag, deviceInfo);
    }

    private SingleSource resolveRuleTarget(TriggerRule rule) {
        // A rule points at content through currentType, which must be "asset" or "playlist" with
        // the matching id non-empty; otherwise the rule is emitted untouched. Example: type
        // "asset" with an empty currentAssetId falls through to Single.just.
        if ("asset".equals(((Resource) (Object) rule).currentType)
                && !TextUtils.isEmpty(((Resource) (Object) rule).currentAssetId)) {
            // Goes through the public fetchAsset, so the attached asset is itself resolved,
            // including its own zones, kiosk target or rules.
            return this.fetchAsset(((Resource) (Object) rule).currentAssetId)
                    .map(asset -> RequestProxy.attachRuleAsset(rule, (Assets) asset));
        }
        if ("playlist".equals(((Resource) (Object) rule).currentType)
                && !TextUtils.isEmpty(((Resource) (Object) rule).currentPlaylistId)) {
            return this.fetchPlaylist(((Resource) (Object) rule).currentPlaylistId)
                    .map(pl -> RequestProxy.attachRulePlaylist(rule, (Playlists) pl));
        }
        return Single.just(rule);
    }

    private DeviceRestV5 parseDeviceRestV5(JSONObject res) {
        return jsonParser.fromJson(res.toString(), DeviceRestV5.class);
    }

    private List parseAssetList(JSONArray res) {
        // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
        // builds Assets objects instead of generic maps.
        Type type = new TypeToken<ArrayList<Assets>>() {
        }.getType();
        return (List) this.jsonParser.fromJson(res.toString(), type);
    }

    private SingleSource recoverPlaylistFetch(String playlistId, String deviceToken, Throwable err) {
        return this.dataDomain.fetchList(playlistId, deviceToken);
    }

    private SingleSource recoverAssetFetch(String assetId, Throwable err) {
        return this.dataDomain.fetchDevice(assetId);
    }

    private DeviceRest parseDeviceRestResponse(JSONObject res) {
        return jsonParser.fromJson(res.toString(), DeviceRest.class);
    }

    private DeviceRest parseDeviceRestPayload(JSONObject res) {
        return jsonParser.fromJson(res.toString(), DeviceRest.class);
    }

    private SingleSource recoverDeviceFeature(String deviceToken, UpdateDeviceFeature feature, Throwable err) {
        return this.dataDomain.updateDeviceFeature(deviceToken, feature);
    }

    private SingleSource recoverDeviceFeatureFlag(String deviceId, boolean isEnabled, Throwable err) {
        return this.dataDomain.sendHeartBeat(deviceId, isEnabled);
    }

    private DeviceRest parseDeviceRestJson(JSONObject res) {
        return jsonParser.fromJson(res.toString(), DeviceRest.class);
    }

    private Assets parseAssets(JSONObject res) {
        return jsonParser.fromJson(res.toString(), Assets.class);
    }

    private SingleSource<Assets> recoverAssetById(String assetId, Throwable err) {
        return this.dataDomain.fetchAsset(assetId);
    }

    /**
     * The order of checks matters: split-screen is tested before app type, so a split-screen asset
     * with app type "sensor" gets its zones resolved but not its trigger rules.
     */
    private SingleSource resolveAssetPlayback(Assets asset) {
        if (asset.isSplitScreen()) {
            return this.resolveScreenZones(asset);
        }
        if ("interactiveKiosk".equals(asset.mAppType)) {
            return this.resolveKioskAssets(asset);
        }
        if ("sensor".equals(asset.mAppType) || "ai".equals(asset.mAppType)) {
            return this.resolveTriggerRules(asset);
        }
        return Single.just(asset);
    }

    private Playlists parsePlaylists(JSONObject res) {
        return jsonParser.fromJson(res.toString(), Playlists.class);
    }

    private SingleSource<Playlists> recoverAssetLookup(String playlistId, Throwable err) {
        return this.dataDomain.fetchPlaylist(playlistId);
    }

    /**
     * Mutates the rule and returns the same instance, so the rule already held in the parent
     * asset's list sees the attached asset.
     */
    private static TriggerRule attachRuleAsset(TriggerRule rule, Assets asset) {
        ((Resource) (Object) rule).asset = asset;
        return rule;
    }

    private static TriggerRule attachRulePlaylist(TriggerRule rule, Playlists playlist) {
        ((Resource) (Object) rule).playlist = playlist;
        return rule;
    }

    /**
     * Returns the asset unchanged: the collected rules are the same objects already in
     * asset.triggerRules, filled in by attachRuleAsset and attachRulePlaylist.
     */
    private static Assets keepAssets(Assets asset, List<TriggerRule> rules) {
        return asset;
    }

    private static Zone attachZoneAsset(Zone zone, Assets asset) {
        ((Resource) zone).asset = asset;
        return zone;
    }

    private static Zone attachZonePlaylist(Zone zone, Playlists playlist) {
        ((Resource) zone).playlist = playlist;
        return zone;
    }

    /**
     * Same pattern as keepAssets, for the zones filled in by attachZoneAsset and
     * attachZonePlaylist.
     */
    private static Assets keepAssetsWithList(Assets asset, List<Zone> zones) {
        return asset;
    }

    /**
     * Mirrors resolveRuleTarget for screen zones; a zone of any other type, or with a blank id, is
     * emitted as is.
     */
    private SingleSource resolveZoneTarget(Zone zone) {
        if ("asset".equals(((Resource) zone).currentType) && !TextUtils.isEmpty(((Resource) zone).currentAssetId)) {
            return this.fetchAsset(((Resource) zone).currentAssetId)
                    .map(asset -> RequestProxy.attachZoneAsset(zone, (Assets) asset));
        }
        if ("playlist".equals(((Resource) zone).currentType) && !TextUtils.isEmpty(((Resource) zone).currentPlaylistId)) {
            return this.fetchPlaylist(((Resource) zone).currentPlaylistId)
                    .map(pl -> RequestProxy.attachZonePlaylist(zone, (Playlists) pl));
        }
        return Single.just(zone);
    }

    /**
     * The second flag gates only the serial number; secret, UUID, time zone, build type and device
     * time are always set, and browser fields only when browser info is found.
     */
    private RegisterDevice buildRegisterDevice(String uuid, boolean allow_serial) {
        RegisterDevice device = new RegisterDevice();
        BrowserInfo bi = DeviceUtil.getBrowserInfo(this.context);
        if (bi != null) {
            device.browser = bi.name;
            device.browserVersion = bi.version;
        }
        device.secret = DeviceUtil.getSecret();
        device.UUID = uuid;
        device.typeBuild = this.context.getString(StringRes.type_build);
        device.timezone = DeviceUtil.getTimezone();
        device.deviceTime = DateUtil.currentTime();
        if (allow_serial) {
            String serial = DeviceUtil.getSerialNumber();
            if (!TextUtils.isEmpty(serial)) {
                device.serialNo = serial;
            }
        }
        return device;
    }

    /**
     * Stores the fetched kiosk target on the kiosk asset itself and returns that holder, so the
     * caller still emits the outer asset.
     */
    private static Assets attachKioskAsset(Assets holder, Assets actual) {
        holder.kioskAsset = actual;
        return holder;
    }

    private static Assets attachKioskPlaylist(Assets holder, Playlists actual) {
        holder.kioskPlaylist = actual;
        return holder;
    }

    /**
     * Playlist items are resolved in place, so the collected list is discarded and the original
     * playlist is returned.
     */
    private static Playlists keepPlaylists(Playlists pl, List<Assets> assets) {
        return pl;
    }

    /**
     * Builds a payload with only the volume set; every other DeviceInfo field keeps its default.
     */
    private static DeviceInfo newVolumeInfo(int vol) {
        DeviceInfo info = new DeviceInfo();
        info.volume = vol;
        return info;
    }

    private Single resolveKioskAssets(Assets asset) {
        // kioskPlayBackType chooses the kiosk target, and its id comes from the asset's own
        // currentAssetId or currentPlaylistId; with no matching type or a blank id, nothing is
        // fetched.
        if ("asset".equals(asset.kioskPlayBackType) && !TextUtils.isEmpty(asset.currentAssetId)) {
            return this.fetchAsset(asset.currentAssetId)
                    .map(kioskAsset -> RequestProxy.attachKioskAsset(asset, (Assets) kioskAsset));
        }
        if ("playlist".equals(asset.kioskPlayBackType) && !TextUtils.isEmpty(asset.currentPlaylistId)) {
            return this.fetchPlaylist(asset.currentPlaylistId)
                    .map(pl -> RequestProxy.attachKioskPlaylist(asset, (Playlists) pl));
        }
        return Single.just(asset);
    }

    private Single resolveTriggerRules(Assets asset) {
        // Reached only for the "sensor" and "ai" app types; a missing or empty rule list ends
        // resolution here.
        if (asset.triggerRules == null || asset.triggerRules.isEmpty()) {
            return Single.just(asset);
        }
        return Observable.fromIterable(asset.triggerRules)
                .concatMapSingle(this::resolveRuleTarget)
                .toList()
                .map(rules -> RequestProxy.keepAssets(asset, (List<TriggerRule>) rules));
    }

    public Single provisionDevice(String deviceId, ProvisioningCfg param) {
        return this.dataDomain.provisionDevice(deviceId, param);
    }

    public Single registerDevice(String deviceId, boolean isRestart) {
        // fromCallable defers reading device data until subscription, and an exception while
        // building the payload becomes an error of the Single instead of a throw at call time.
        return Single.fromCallable(() -> this.buildRegisterDevice(deviceId, isRestart))
                .flatMap(this.dataDomain::registerDevice);
    }

    public Single fetchAssetList(String tag, String token) {
        // Parsed with the generic list type; on error it falls back to the data domain's list
        // fetch with the same tag and token.
        return this.apiClient.fetchList(tag, token)
                .map(res -> this.parseAssetList(res))
                .onErrorResumeNext(err -> this.recoverPlaylistFetch(tag, token, err));
    }

    public Single autoPair(AutoPairData data) {
        return this.dataDomain.autoPair(data);
    }

    public Single fetchDeviceRest(String deviceToken) {
        // The API call takes no argument; the token is used only by the data-domain fallback.
        return this.apiClient.fetchDevice()
                .map(res -> this.parseDeviceRestResponse(res))
                .onErrorResumeNext(err -> this.recoverAssetFetch(deviceToken, err));
    }

    public Single fetchDeviceRestV5(String tag, String key, String secret) {
        // Key and secret go to both sources; the tag is used only on fallback.
        return this.apiClient.fetchDeviceV5(key, secret)
                .map(res -> this.parseDeviceRestV5(res))
                .onErrorResumeNext(err -> this.recoverRegistration(tag, key, secret, err));
    }

    public Single updateDeviceFeature(String deviceToken, UpdateDeviceFeature feature) {
        return this.apiClient.updateDeviceFeature(feature)
                .map(res -> this.parseDeviceRestPayload(res))
                .onErrorResumeNext(err -> this.recoverDeviceFeature(deviceToken, feature, err));
    }

    public Single loadStoredData() {
        return this.dataDomain.loadStoredData();
    }

    public Single prepareDeviceInfo(String deviceId, boolean isVolumeFixed) {
        return Single.fromCallable(() -> this.buildDeviceInfo(isVolumeFixed))
                .flatMap(di -> this.syncDeviceInfo(deviceId, di));
    }

    public Single fetchAsset(String id) {
        // The fallback covers only the fetch and parse; nested resolution runs after it, so a
        // failure inside resolveAssetPlayback is not retried against the data domain and reaches
        // the subscriber.
        return this.apiClient.fetchAsset(id)
                .map(res -> this.parseAssets(res))
                .onErrorResumeNext(err -> this.recoverAssetById(id, err))
                .flatMap(this::resolveAssetPlayback);
    }

    public Single updatePollingIntervals(String deviceToken, int pollingInterval, int heartbeatInterval) {
        // Unlike the other device updates, this payload is built when the method is called and
        // goes straight to the data domain, with no API attempt.
        DeviceInfo info = new DeviceInfo();
        info.pollingInterval = pollingInterval;
        info.heartbeatInterval = heartbeatInterval;
        return this.dataDomain.updateDeviceInfo(deviceToken, info);
    }

    private SingleSource recoverRegistration(String tag, String key, String secret, Throwable err) {
        return this.dataDomain.fetchDeviceV5(tag, key, secret);
    }

    public Single fetchDeviceRecord(String deviceId) {
        return this.dataDomain.fetchDeviceRecord(deviceId);
    }

    public Single registerEsperDevice(String deviceId, EsperInfo esperInfo) {
        return this.dataDomain.registerEsperDevice(deviceId, esperInfo);
    }

    public Single fetchHeartBeat(String deviceToken, boolean isActive) {
        // On error the same token and active flag are handed to the data domain's heartbeat call.
        return this.apiClient.sendHeartBeat(isActive)
                .map(res -> this.parseHeartBeat(res))
                .onErrorResumeNext(err -> this.recoverDeviceFeatureFlag(deviceToken, isActive, err));
    }

    public Single deleteAssetRecord(String assetId) {
        return this.dataDomain.deleteAssetRecord(assetId);
    }

    public Single fetchDeviceRestByKey(String tag, String deviceToken) {
        // Only the token reaches the API client; the tag is passed on only when the data domain is
        // used.
        return this.apiClient.fetchDeviceByKey(deviceToken)
                .map(res -> this.parseDeviceRest(res))
                .onErrorResumeNext(err -> this.recoverAssetUpdate(tag, deviceToken, err));
    }

    public Single fetchPlaylist(String playlistId) {
        // As with fetchAsset, resolution of the playlist's items comes after the fallback and so
        // is not covered by it.
        return this.apiClient.fetchPlaylist(playlistId)
                .map(res -> this.parsePlaylists(res))
                .onErrorResumeNext(err -> this.recoverAssetLookup(playlistId, err))
                .flatMap(this::resolvePlaylistAssets);
    }

    public Single setVolume(String deviceId, int volume) {
        // The DeviceInfo carries only the volume, and the request is not built until subscription.
        return Single.fromCallable(() -> newVolumeInfo(volume))
                .flatMap(vi -> this.fetchDeviceInfo(deviceId, vi));
    }
}
