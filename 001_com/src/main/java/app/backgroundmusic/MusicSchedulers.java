package app.backgroundmusic;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Where the music's work runs: io for requests, downloads and builds, main for the players.
 */
public class MusicSchedulers {

    public static Scheduler io() {
        return Schedulers.io();
    }

    /** Android's main looper. */
    public static Scheduler main() {
        return Schedulers.from(new Handler(Looper.getMainLooper())::post);
    }
}
