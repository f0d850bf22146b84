package com.melrizo.player.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Threads of the app.
 */
public class ThreadUtil {

    /** Runs the task on the main thread, after what is already queued there. */
    public static void runOnMainThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
