/*
 * Drives BackgroundMusicManager end to end under Robolectric. A local HTTP server answers the CMS
 * and analytics routes and serves WAV songs. System.out is captured so that the lines the player
 * prints, such as play from, fade out, pause at, end, error and stop at, can be matched by regex.
 * The main looper is advanced by hand with idle to move playback time. Each test builds its device
 * from a JSON feature snippet, puts the asset or playlist on the server, then waits on the output
 * with waitFor.
 */
package app.backgroundmusic;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.melrizo.player.vo.Device;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import data.LocalRepository;

import io.reactivex.rxjava3.exceptions.OnErrorNotImplementedException;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** Background music through BackgroundMusicManager, against the server stand-in; the player stand-in's output tells what played. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundMusicManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Context context = RuntimeEnvironment.getApplication();
    final StandInServer server = new StandInServer();
    /**
     * Collects everything printed once setUp redirects System.out; every waitFor and count reads
     * it.
     */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * The real stdout, kept so tearDown can restore it and then echo the captured output into the
     * test log.
     */
    final PrintStream stdout = System.out;
    /**
     * Feature JSON, in single quotes as q expects, for the legacy asset a1, which asset()
     * publishes at /api/v2/assets/a1.
     */
    final String legacy = "'backgroundMusic':true,'backgroundMusicAssetId':'a1'";
    String url;
    /**
     * A second server made by serve and stopped in tearDown; only the last one made is kept.
     */
    HttpServer other;
    BackgroundMusicManager m;

    @Before public void setUp() throws IOException {
        url = server.start();
        // Both settings point at the local server, so CMS and analytics requests show up in
        // server.received().
        setting("api_url", url);
        setting("analytics_url", url);
        // Autoflush, so each printed line reaches out at once and waitFor can see it.
        System.setOut(new PrintStream(out, true));
        m = new BackgroundMusicManager(context, new LocalRepository(context));
    }

    @After public void tearDown() {
        m.reset();
        // Undoes the error handler and scheduler hooks that some tests install.
        RxJavaPlugins.reset();
        System.setOut(stdout);
        System.out.print(out);
        server.stop();
        if (other != null) other.stop(0);
    }

    @Test public void legacyAssetIsDownloadedSavedAndPlayedOneAfterAnother() throws Exception {
        asset(song("s1", 4000), song("s2", 4000));
        m.updateDevice(device(legacy), true);
        // The s1 play line must start at 0 of a 4 s song; idle(4000) then moves the looper past
        // its end.
        waitFor("play from 0.000 s of 4.000 s .*-s1.wav");
        idle(4000);
        waitFor("end .*-s1.wav\n.*play .*-s2.wav");
        // On a new start the saved asset plays at once, though the CMS is gone.
        m.reset();
        // Nothing serves the CMS on port 1, so the asset can only come from what LocalRepository
        // saved.
        setting("api_url", "http://127.0.0.1:1");
        m = new BackgroundMusicManager(context, new LocalRepository(context));
        m.updateDevice(device(legacy), true);
        // (?s) lets .* cross lines: after the earlier s2 line, s1 must play again.
        waitFor("(?s)s2.wav.*play .*-s1.wav");
    }

    @Test public void v2PlaylistPlaysWithoutExplicitTracksAndReportsToAnalytics() throws Exception {
        song("s1", 8000);
        // s2 is explicit and never seeded, and the last assert checks that it was not even
        // requested. The playlist route answers a one-element array whose name, Lobby, must come
        // back in the analytics log.
        server.put("/api/v2/optisound/playlists/p1", q("[{'name':'Lobby','tracks':[" + track("s1", false) + "," + track("s2", true) + "]}]"));
        m.updateDevice(device("'optisoundV2':{'enabled':true,'playlistId':'p1','accountId':'acc'}"), true);
        waitFor("play .*-s1.wav");
        // Lets 3.1 s of real time pass before the restart; the analytics POST is then awaited in
        // the server's request log.
        Thread.sleep(3100);
        m.restart();
        waitFor(() -> String.join("\n", server.received()), "POST /api/analytics/log.*\"stationPlaylistName\":\"Lobby\"");
        assertFalse(server.received().toString().contains("s2.wav"));
    }

    @Test public void controlsPauseResumeRestartAndReset() throws Exception {
        List<Throwable> unhandled = new CopyOnWriteArrayList<>();
        // Collects errors that reached a subscriber with no error handler. The test ends by
        // requiring none, so neither the fetch of a0, which is never put on the server, nor the
        // early restart may surface here.
        RxJavaPlugins.setErrorHandler(e -> { if (e instanceof OnErrorNotImplementedException) unhandled.add(e); });
        // A restart before any asset has arrived has nothing to build.
        m.updateDevice(device("'backgroundMusic':true,'backgroundMusicAssetId':'a0'"), true);
        m.restart();
        asset(song("s1", 8000));
        m.updateDevice(device(legacy), true);
        waitFor("play .*-s1.wav");
        assertTrue(m.isConfigured());
        m.setPaused(true);
        idle(3000);
        // [23]\\. accepts a pause position from 2.000 to 3.999 s, printed after the fade-out line.
        waitFor("fade out .*\n.*pause at [23]\\.");
        m.setPaused(false);
        waitFor("play from [23]\\..*\n.*fade in");
        m.restart();
        waitFor("(?s)fade in.*play from 0.000");
        // A Device with no feature must stop playback, and $ requires the stop to be the last line
        // printed.
        m.updateDevice(new Device(), true);
        waitFor("stop at .*s1.wav\n$");
        assertFalse(m.isConfigured());
        assertEquals(List.of(), unhandled);
    }

    @Test public void pauseJustBeforeTheCrossfadePointStartsNoOtherTrack() throws Exception {
        asset(song("s1", 8000), song("s2", 8000));
        m.updateDevice(device(legacy + ",'backgroundMusicCrossFade':true"), true);
        waitFor("play .*-s1.wav");
        idle(3000);
        m.setPaused(true);
        idle(5000);
        // The pause must land at 5.x s of s1 and be the last line, and s2 must not have started
        // although crossfade is on.
        waitFor("pause at 5\\..*-s1.wav\n$");
        assertEquals(0, count("play .*-s2.wav"));
        m.setPaused(false);
        // On resume, s1 goes on from 5.x s, and s2 later starts from 0.
        waitFor("pause at 5\\..*\n.*play from 5\\.[^\n]*-s1.wav\n(?s).*play from 0.000 .*-s2.wav");
    }

    @Test public void playlistPlayerCrossfadesAndSkipsAFailingTrack() throws Exception {
        asset(song("s1", 8000), song("s2", 8000), song("s3", 8000));
        m.updateDevice(device(legacy + ",'backgroundMusicCrossFade':true"), true);
        waitFor("play .*-s1.wav");
        // Deleting s2's cached file makes its turn fail; the player must log an error and go on to
        // s3 from 0.
        for (File f : new File(context.getCacheDir(), "music").listFiles()) if (f.getName().endsWith("s2.wav")) f.delete();
        idle(5100);
        waitFor("(?s)error.*-s2.wav.*play from 0.000 .*-s3.wav");
        idle(8000);
        // After s3 the list wraps: s1 starts again from 0 and fades in while s3 fades out and
        // ends.
        waitFor("(?s)play from 0.000 [^\n]*-s1.wav\n[^\n]*fade in.*fade out[^\n]*-s3.wav.*end[^\n]*-s3.wav");
    }

    @Test public void playbackStartsWithThreeSongsAndLaterSongsJoin() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // Holds the s4 request open until gate opens, so playback must begin while s4 is still
        // downloading.
        String slow = serve(ex -> {
            try { gate.await(); } catch (InterruptedException e) { }
            answer(ex, 200, wav(4000));
        });
        asset(song("s1", 4000), song("s2", 4000), song("s3", 4000), item(slow + "/s4.wav", 4000));
        m.updateDevice(device(legacy), true);
        waitFor("play .*-s1.wav");
        gate.countDown();
        // Four files in the music cache mean s4 has arrived too.
        waitFor(() -> String.valueOf(new File(context.getCacheDir(), "music").list().length), "4");
        for (String s : new String[]{"s2", "s3", "s4"}) {
            idle(4000);
            waitFor("play .*-" + s + ".wav");
        }
        // s2, s3 and s4 follow in order and s1 played once, so the late s4 did not restart the
        // list.
        assertEquals(1, count("play [^\n]*s1.wav"));
    }

    @Test public void failedDownloadsAreRetriedOnlyOnServerErrorsAndAgainWhenActive() throws Exception {
        AtomicInteger tries = new AtomicInteger();
        // Answers 503 with no body to every request and counts the requests.
        String failing = serve(ex -> {
            tries.incrementAndGet();
            answer(ex, 503, new byte[0]);
        });
        asset(song("s1", 4000), item(failing + "/s2.wav", 4000), item(url + "/songs/gone.wav", 4000));
        m.updateDevice(device(legacy), true);
        waitFor("play .*-s1.wav");
        // The 503 song is tried three times in all; gone.wav has no seeded file, fails without a
        // server error and is asked for once.
        assertEquals(3, tries.get());
        assertEquals(1, server.received().stream().filter(r -> r.contains("gone.wav")).count());
        // Becoming active tries both failed songs again: the 503 song three more times, to 6, and
        // gone.wav once more.
        m.onActiveChanged(true);
        waitFor(() -> tries.get() + " tries", "6 tries");
        assertEquals(2, server.received().stream().filter(r -> r.contains("gone.wav")).count());
    }

    @Test public void v2RefreshReplacesThePlaylistOnlyWhenItsSongsChanged() throws Exception {
        TestScheduler clock = new TestScheduler();
        // Timers on the computation scheduler now fire only when the test advances clock, so each
        // refresh happens on demand.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        song("s1", 4000);
        song("s2", 4000);
        server.put("/api/v2/optisound/playlists/p1", q("[{'tracks':[" + track("s1", false) + "]}]"));
        m.updateDevice(device("'optisoundV2':{'enabled':true,'playlistId':'p1'}"), true);
        waitFor("play .*-s1.wav");
        clock.advanceTimeBy(1, TimeUnit.HOURS);
        // After the first hour the playlist is fetched a second time; its songs are the same, so
        // s1 keeps playing.
        waitFor(() -> String.join("\n", server.received()), "(?s)(playlists/p1.*){2}");
        server.put("/api/v2/optisound/playlists/p1", q("[{'tracks':[" + track("s2", false) + "]}]"));
        clock.advanceTimeBy(1, TimeUnit.HOURS);
        waitFor("play .*-s2.wav");
        // The changed playlist plays s2, and s1 has played once, so the unchanged refresh did not
        // restart it.
        assertEquals(1, count("play [^\n]*s1.wav"));
    }

    @Test public void syncPlayerPlaysTheItemAndOffsetOfTheWallClock() throws Exception {
        // Items of 300, 400 and 500 ms make a 1200 ms cycle, which assertInSync maps the wall
        // clock onto.
        asset(item(url + "/s1.wav", 300), item(url + "/s2.wav", 400), item(url + "/s3.wav", 500));
        long t0 = System.currentTimeMillis();
        Device device = device(legacy + ",'backgroundMusicEnableStream':true");
        device.syncPlay = true;
        m.updateDevice(device, true);
        waitFor("play from");
        long remaining = assertInSync(t0, System.currentTimeMillis());
        // Sleeps real time and advances the looper by the same amount, so the next item should
        // start where the wall clock now is.
        Thread.sleep(remaining);
        t0 = System.currentTimeMillis();
        idle(remaining);
        assertInSync(t0, System.currentTimeMillis());
    }

    /** Whether the last play is where the wall clock puts it, between t0 and t1; gives the time left of its item. */
    long assertInSync(long t0, long t1) {
        // The leading greedy .* makes the match the last play line: group 1 is its offset in
        // seconds, group 2 the song number.
        Matcher p = Pattern.compile("(?s).*play from ([0-9.]+) s .*?s(\\d).wav").matcher(out.toString());
        assertTrue(p.find());
        int item = Integer.parseInt(p.group(2)) - 1;
        long offset = Math.round(Double.parseDouble(p.group(1)) * 1000);
        long place = new long[]{0, 300, 700}[item] + offset;
        // Example: s2 at 0.150 s gives a place of 300 + 150 = 450; with t0 % 1200 = 440 and t1 -
        // t0 = 20, floorMod(10, 1200) = 10 ≤ 21 passes. The +1 allows a millisecond of rounding.
        assertTrue(place + " in " + t0 % 1200 + ".." + t1 % 1200, Math.floorMod(place - t0, 1200) <= t1 - t0 + 1);
        // The time left of the item: for the example above, 400 - 150 = 250 ms.
        return new long[]{300, 400, 500}[item] - offset;
    }

    int count(String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(out.toString());
        int n = 0;
        while (matcher.find()) n++;
        return n;
    }

    void waitFor(String regex) throws InterruptedException {
        waitFor(out::toString, regex);
    }

    void waitFor(Supplier<String> text, String regex) throws InterruptedException {
        Pattern p = Pattern.compile(regex);
        // Polls up to 500 times every 20 ms, about 10 s, idling the main looper each round so
        // posted player work runs.
        for (int i = 0; i < 500 && !p.matcher(text.get()).find(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(regex + " in:\n" + text.get(), p.matcher(text.get()).find());
    }

    void idle(long ms) {
        // Advances the main looper's clock and runs whatever falls due, without real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void setting(String key, String value) {
        // commit writes synchronously, so a manager built next reads the setting.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    static String q(String json) {
        // Lets tests write JSON with single quotes.
        return json.replace('\'', '"');
    }

    static Device device(String feature) {
        return new Gson().fromJson(q("{'feature':{" + feature + "}}"), Device.class);
    }

    void asset(String... items) {
        server.put("/api/v2/assets/a1", q("{'lastUpdated':'1','songs':[" + String.join(",", items) + "]}"));
    }

    static String item(String path, int ms) {
        return "{'path':'" + path + "','metadata':{'length':" + ms + "}}";
    }

    /** A WAV file of ms milliseconds on the server stand-in, as an asset's item. */
    String song(String name, int ms) throws IOException {
        File f = new File(tmp.getRoot(), "songs/" + name + ".wav");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), wav(ms));
        // Reseeds the server from the whole temp root each time a song is added.
        server.seed(tmp.getRoot());
        return item(url + "/songs/" + name + ".wav", ms);
    }

    String track(String name, boolean explicit) {
        return "{'url':'" + url + "/songs/" + name + ".wav','duration':8000,'explicit':" + explicit + ",'artist':'A'}";
    }

    /** 8-bit mono at 1000 samples a second: one byte a millisecond. */
    static byte[] wav(int ms) {
        ByteBuffer b = ByteBuffer.allocate(44 + ms).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte RIFF/WAVE header: PCM format 1, one channel, 1000 samples and 1000 bytes a
        // second, block align 1, 8 bits. The RIFF size is 36 plus the data size.
        b.put("RIFF".getBytes()).putInt(36 + ms).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(1000).putInt(1000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(ms);
        return b.array();
    }

    String serve(HttpHandler handler) throws IOException {
        // Port 0 takes a free port, which is read back for the URL.
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", handler);
        other.start();
        return "http://127.0.0.1:" + other.getAddress().getPort();
    }

    static void answer(com.sun.net.httpserver.HttpExchange ex, int code, byte[] body) throws IOException {
        // A length of -1 tells HttpServer that no body follows, which is what an empty body needs.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
