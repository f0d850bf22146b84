/*
 * Exercises RequestProxy against a local HTTP server whose URL goes into the api_url preference
 * before each test. Each proxy call returns a single-valued source that get blocks on. sent then
 * reads back the JSON body of the latest matching request to check what was transmitted. The tests
 * cover registration with and without the serial and the device record fetched from the v2 path or
 * else the rest path. They also cover the snapshot and volume patches and an asset fetch that
 * resolves nested assets and playlists.
 */
package com.melrizo.player.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import api.ApiClient;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrizo.player.App;
import com.melrizo.player.data.remote.RestDataDomain;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DeviceRest;
import com.melrizo.player.vo.EsperInfo;
import com.melrizo.player.vo.Playlists;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RequestProxyTest {
    private final StandInServer server = new StandInServer();
    private final App app = App.getInstance();
    private final String uuid = app.credentials.accessKeyId;
    /**
     * Uses the app as context, so its default resources apply. The device-control test builds its
     * own proxy with other resources.
     */
    private final RequestProxy proxy = new RequestProxy(app, new RestDataDomain(), new ApiClient());

    @Before
    public void setUp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_url", server.start()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The proxy's results are taken as plain Objects, hence the unchecked cast. blockingGet waits
     * for the value and rethrows any error, failing the test.
     */
    @SuppressWarnings("unchecked")
    private static <T> T get(Object source) {
        return Single.wrap((SingleSource<T>) source).blockingGet();
    }

    /** The body of the last request that starts with the given method and path. */
    private JsonObject sent(String request) {
        List<String> received = server.received();
        // Walking backwards picks the most recent match, so after a second registration its body
        // is read, not the first one.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).startsWith(request + " ")) {
                // Skips the method, path and the one separating space. What remains is the JSON
                // body.
                return JsonParser.parseString(received.get(i).substring(request.length() + 1)).getAsJsonObject();
            }
        }
        throw new AssertionError("not sent: " + request);
    }

    @Test
    public void registersWithTheSerialOnlyWhenAskedAndProvisions() {
        // The serial is set before the first call, so its absence from that body shows the false
        // argument withholds it.
        ShadowBuild.setSerial("SER-1");
        get(proxy.registerDevice(uuid, false));
        JsonObject registration = sent("POST /api/rest/devices/register");
        assertEquals(uuid, registration.get("UUID").getAsString());
        assertEquals(app.credentials.secretAccessKey, registration.get("secret").getAsString());
        assertEquals("android", registration.get("typeBuild").getAsString());
        assertFalse(registration.has("serialNo"));

        get(proxy.registerDevice(uuid, true));
        assertEquals("SER-1", sent("POST /api/rest/devices/register").get("serialNo").getAsString());

        EsperInfo esper = new EsperInfo();
        esper.esperDeviceId = "e-1";
        get(proxy.registerEsperDevice("d1", esper));
        // Reads what the server holds at the d1 registration path, which here can only have come
        // from the call above.
        assertEquals("e-1", JsonParser.parseString(server.get("/api/rest/devices/d1/esper")).getAsJsonObject().get("esperDeviceId").getAsString());
    }

    @Test
    public void fetchesTheDeviceRecordDirectlyElseThroughTheFallback() {
        // Only the rest path has a record at first, so the first fetch must come from there. Once
        // the v2 path has one, the second fetch returns it instead.
        server.put("/api/rest/devices/" + uuid, "{\"deviceName\":\"rest\"}");
        assertEquals("rest", ((DeviceRest) get(proxy.fetchDeviceRest(uuid))).deviceName);
        server.put("/api/v2/devices/" + uuid, "{\"deviceName\":\"direct\"}");
        assertEquals("direct", ((DeviceRest) get(proxy.fetchDeviceRest(uuid))).deviceName);
    }

    @Test
    public void sendsTheSnapshotAndPartialUpdatesWithFallback() {
        server.put("/api/v2/devices/" + uuid, "{\"deviceName\":\"screen\"}");
        // The call patches a device snapshot to the v2 path and yields the record served there.
        // The true argument shows up as isPowerDisable.
        assertEquals("screen", ((DeviceRest) get(proxy.prepareDeviceInfo(uuid, true))).deviceName);
        JsonObject snapshot = sent("PATCH /api/v2/devices/" + uuid);
        assertTrue(snapshot.get("isVolumeFixed").getAsBoolean());
        assertTrue(snapshot.get("isPowerDisable").getAsBoolean());
        // No serial is sent because the default resources lack has_device_control, unlike the next
        // test.
        assertFalse(snapshot.has("serialNo"));
        assertTrue(snapshot.has("totalMem") && snapshot.has("availableStorage") && snapshot.has("deviceTime"));

        // With an empty array at the v2 path, the volume update is patched to the rest path, and
        // its body holds only the volume field.
        server.put("/api/v2/devices/" + uuid, "[]");
        get(proxy.setVolume(uuid, 7));
        assertEquals("{\"volume\":7}", sent("PATCH /api/rest/devices/" + uuid).toString());
    }

    @Test
    public void serialIsSentWhenTheBuildHasDeviceControl() {
        ShadowBuild.setSerial("SER-2");
        // These resources report has_device_control as true and leave every other boolean to the
        // app's own values. The wrapper context hands them to a separate proxy.
        Resources controlled = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id == resources.BoolRes.has_device_control || super.getBoolean(id);
            }
        };
        RequestProxy withControl = new RequestProxy(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return controlled;
            }
        }, new RestDataDomain(), new ApiClient());
        get(withControl.prepareDeviceInfo(uuid, false));
        JsonObject snapshot = sent("PATCH /api/v2/devices/" + uuid);
        assertEquals("SER-2", snapshot.get("serialNo").getAsString());
        // The false argument gives isPowerDisable false, mirroring the true case in the snapshot
        // test.
        assertFalse(snapshot.get("isPowerDisable").getAsBoolean());
    }

    @Test
    public void fetchAssetResolvesNestedContentOneLevelEach() {
        // a1 has three trigger rules: asset a2, playlist p1, and an asset rule with no id, whose
        // asset stays null.
        server.put("/api/rest/assets/a1", "{\"mAppType\":\"sensor\",\"triggerRules\":[{\"currentType\":\"asset\",\"currentAssetId\":\"a2\"},{\"currentType\":\"playlist\",\"currentPlaylistId\":\"p1\"},{\"currentType\":\"asset\"}]}");
        server.put("/api/v2/assets/a2", "{\"splitScreen\":true,\"screenZones\":[{\"currentType\":\"asset\",\"currentAssetId\":\"a3\"}]}");
        server.put("/api/v2/assets/a3", "{\"splitScreen\":true,\"screenZones\":[]}");
        // p1 holds a kiosk asset whose playlist is p2 and an ai asset whose trigger rule points at
        // a9.
        server.put("/api/v2/playlists/p1", "{\"assets\":[{\"mAppType\":\"interactiveKiosk\",\"kioskPlayBackType\":\"playlist\",\"currentPlaylistId\":\"p2\"},{\"mAppType\":\"ai\",\"triggerRules\":[{\"currentType\":\"asset\",\"currentAssetId\":\"a9\"}]}]}");
        server.put("/api/v2/playlists/p2", "{\"assets\":[]}");

        Assets asset = get(proxy.fetchAsset("a1"));
        Assets zoned = asset.triggerRules.get(0).asset;
        assertTrue(zoned.screenZones.get(0).asset.isSplitScreen());
        Playlists playlist = asset.triggerRules.get(1).playlist;
        assertTrue(playlist.assets.get(0).kioskPlaylist.assets.isEmpty());
        assertNull(playlist.assets.get(1).triggerRules.get(0).asset);
        assertNull(asset.triggerRules.get(2).asset);
        List<String> received = server.received();
        // Six requests and none naming a9 show that the zone asset a3 and the kiosk playlist p2
        // are fetched. The rule inside p1's ai asset is left unresolved, so its asset is null.
        assertEquals(received.toString(), 6, received.size());
        assertFalse(received.toString().contains("a9"));
    }
}
