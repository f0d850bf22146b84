package i6;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Stand-in for the app's short-named schedulers; hands on to RxJava 3's Schedulers.
 */
public class a_2 {
    /** The io scheduler. */
    public static Scheduler c() {
        return Schedulers.io();
    }
}
