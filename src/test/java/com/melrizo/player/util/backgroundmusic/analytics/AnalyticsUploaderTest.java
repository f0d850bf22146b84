/*
 * Drives AnalyticsUploader through an offline-then-online cycle. A playback logged without a
 * network lands in an active CSV file, and start finishes that file but keeps it while the
 * analytics URL has no listener. Once the URL points at a live server, the network-restored signal
 * posts the event and deletes the file. The test then checks the posted JSON and the query
 * signature, an HMAC-SHA256 over the body extended with the key id and expiry.
 */
package com.melrizo.player.util.backgroundmusic.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import app.backgroundmusic.BackgroundMusicDevice;
import backgroundmusic.PlaybackState;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrizo.player.App;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsUploaderTest {
    private final App app = App.getInstance();
    private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final NetworkInfo network = cm.getActiveNetworkInfo();
    private final StandInServer server = new StandInServer();
    private final File dir = new File(app.getFilesDir(), "tunebox_analytics");
    private AnalyticsUploader uploader;

    @After
    public void tearDown() {
        uploader.stop();
        server.stop();
    }

    /**
     * Polls every 50 ms for up to about five seconds, then asserts, so a timeout fails with the
     * condition still false.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void analyticsUrl(String url) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("analytics_url", url).commit();
    }

    @Test
    public void offlineEventsAreStoredThenPostedSignedAndDeletedOnlyOncePosted() throws Exception {
        String url = server.start();
        StandInServer down = new StandInServer();
        // Starting then stopping a second server gives a URL with nothing listening, so upload
        // attempts fail.
        analyticsUrl(down.start());
        down.stop();
        uploader = new AnalyticsUploader(app, new BackgroundMusicDevice(true, "pl-1", false, false, true, 3000L, false, true, "st-1", "Station", "acc-1", "mm-1", null, false));
        uploader.setApiToken("token-1");
        uploader.setPlaylistName("Morning");
        PlaybackState.Track track = new PlaybackState.Track();
        track.trackName = "Song, \"live\"";
        track.trackDuration = 183_000;

        // With no active network the event can only be written to disk.
        shadowOf(cm).setActiveNetworkInfo(null);
        uploader.logPlayback(track, 0, 61_000, "completed", "online");
        await(() -> dir.list((d, n) -> n.endsWith("-active.csv")).length == 1);

        shadowOf(cm).setActiveNetworkInfo(network);
        uploader.start();
        await(() -> dir.list((d, n) -> n.endsWith("-finished.csv")).length == 1);
        // The extra wait lets a failing upload attempt complete. The file must remain afterwards,
        // so a failed post leaves it in place.
        Thread.sleep(500);
        assertEquals(1, dir.list((d, n) -> n.endsWith("-finished.csv")).length);

        analyticsUrl(url);
        // The URL is switched to the live server before the restored-network signal, which uploads
        // the pending finished file.
        uploader.onNetworkRestored();
        await(() -> dir.list().length == 0);
        List<String> received = server.received();
        assertEquals(1, received.size());
        String request = received.get(0);
        // A recorded request reads "POST /path?query body". The first space after index 5 ends the
        // path and query, and the JSON body follows it.
        String body = request.substring(request.indexOf(' ', 5) + 1);
        JsonObject event = JsonParser.parseString(body).getAsJsonObject();
        assertEquals("Song, \"live\"", event.get("trackName").getAsString());
        assertEquals("Morning", event.get("stationPlaylistName").getAsString());
        assertFalse(body.contains("token-1"));
        // The track duration of 183000 ms is sent as 183 seconds.
        assertEquals(183, event.get("trackDuration").getAsLong());
        assertEquals(33.33, event.get("completionPercentage").getAsDouble(), 0.0);

        String query = request.substring(request.indexOf('?') + 1, request.indexOf(' ', 5));
        String expires = query.replaceAll(".*Expires=(\\d+).*", "$1");
        assertTrue(query.startsWith("AccessKeyId=" + app.credentials.accessKeyId + "&Expires="));
        // The signed text is the body with its closing brace replaced by AccessKeyId and Expires
        // fields. This binds the body to the key id and expiry carried in the query.
        String signed = body.substring(0, body.length() - 1) + ",\"AccessKeyId\":\"" + app.credentials.accessKeyId + "\",\"Expires\":\"" + expires + "\"}";
        Mac mac = Mac.getInstance("HmacSHA256");
        // Keyed with the credentials' secret access key as UTF-8 bytes. The expected signature is
        // the lower-case hex of the MAC.
        mac.init(new SecretKeySpec(app.credentials.secretAccessKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        assertTrue(query.endsWith("&Signature=" + hex));
    }
}
