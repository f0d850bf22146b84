package com.melrizo.player.util;

import android.os.Handler;
import android.os.Looper;

import app.backgroundmusic.MusicSchedulers;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Fetches one asset at once and then every pollingInterval seconds, off the main thread, and
 * delivers each result on the main thread. A failed fetch is tried again after
 * ensurePollingInterval seconds.
 */
public abstract class AssetPoller {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = this::poll;
    private Config config;
    private Disposable fetch;

    public void start(Config config) {
        stop();
        this.config = config;
        poll();
    }

    public void stop() {
        handler.removeCallbacks(poll);
        if (fetch != null) {
            fetch.dispose();
            fetch = null;
        }
        config = null;
    }

    public boolean isRunning() {
        return config != null;
    }

    protected abstract Single fetchAsset(String assetId);

    protected abstract void onFetched(Object o);

    /**
     * The next poll is set before the result is handed on, so onFetched may stop the poller.
     */
    private void poll() {
        Config polled = config;
        fetch = fetchAsset(polled.assetId)
                .subscribeOn(MusicSchedulers.io())
                .observeOn(MusicSchedulers.main())
                .subscribe(o -> {
                    handler.postDelayed(poll, polled.pollingInterval * 1000L);
                    onFetched(o);
                }, e -> handler.postDelayed(poll, polled.ensurePollingInterval * 1000L));
    }

    /**
     * The intervals are in seconds.
     */
    public static class Config {
        public final long pollingInterval;
        public final long ensurePollingInterval;
        public final String assetId;

        public Config(long pollingInterval, long ensurePollingInterval, String assetId) {
            this.pollingInterval = pollingInterval;
            this.ensurePollingInterval = ensurePollingInterval;
            this.assetId = assetId;
        }
    }
}
