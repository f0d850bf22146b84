/*
 * Launches MainActivity against a local HTTP server and checks the start-up request chain. The app
 * registers the device, fetches its record by the credentials' access key id, then fetches the
 * background music asset named in that record. The api_url preference points the app at the server
 * before the activity is set up.
 */
package com.melrizo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchRegistersFetchesTheDeviceAndConfiguresItsMusic() throws Exception {
        App app = App.getInstance();
        String uuid = app.credentials.accessKeyId;
        StandInServer server = new StandInServer();
        // commit writes synchronously, so the URL is stored before setup issues any request.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_url", server.start()).commit();
        server.put("/api/v2/devices/" + uuid, "{\"deviceName\":\"Lobby\",\"priorityBackgroundMusic\":true,"
                + "\"feature\":{\"backgroundMusic\":true,\"backgroundMusicAssetId\":\"m1\"}}");

        Robolectric.buildActivity(MainActivity.class).setup();
        // Alternates a 50 ms sleep with draining the main looper until three requests have
        // arrived, giving up after 100 rounds (about five seconds).
        for (int i = 0; i < 100 && server.received().size() < 3; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> received = server.received();
        assertTrue(received.get(0).startsWith("POST /api/rest/devices/register {\"UUID\":\"" + uuid + "\""));
        assertEquals("GET /api/v2/devices/" + uuid, received.get(1));
        assertEquals("Lobby", app.deviceManager.getDevice().deviceName);
        // The id m1 appears only as backgroundMusicAssetId in the served record, so this third
        // request shows the record was read before the music was set up.
        assertEquals("GET /api/v2/assets/m1", received.get(2));
        server.stop();
    }
}
