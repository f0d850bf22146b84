package com.melrizo.player.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.melrizo.player.App;
import com.melrizo.player.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.StandInServer;

/**
 * The app's start under Robolectric (see README): the server stand-in seeded from the folder in
 * -Dseed, the device's settings pointed at it, MainActivity launched and the main looper run in
 * real time for -Dseconds; then it prints what the server received. With -Doffline, the device has no
 * network for that many seconds first, and the run prints the stored analytics files when it
 * comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.RunApp.class)
public class Start {
    static final StandInServer server = new StandInServer();

    /** The app, with its settings pointed at the server stand-in before it starts. */
    public static class RunApp extends App {
        @Override
        public void onCreate() {
            try {
                String url = server.start();
                server.seed(new File(System.getProperty("seed", "sample")));
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString("api_url", url)
                        .putString("analytics_url", url)
                        .putString("uuid", System.getProperty("uuid", "demo-device"))
                        .commit();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    @Test
    public void run() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        long start = System.currentTimeMillis();
        long online = start + 1000L * Long.getLong("offline", 0);
        if (online > start) {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        long end = start + 1000L * Long.getLong("seconds", 20);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            if (online > start && System.currentTimeMillis() >= online) {
                online = start;
                shadowOf(cm).setActiveNetworkInfo(network);
                System.out.println("== The network is back; stored analytics ==");
                for (File f : new File(App.getInstance().getFilesDir(), "tunebox_analytics").listFiles()) {
                    System.out.println(f.getName());
                    Files.readAllLines(f.toPath()).forEach(System.out::println);
                }
            }
        }
        System.out.println("== The server received ==");
        server.received().forEach(System.out::println);
        server.stop();
    }
}
