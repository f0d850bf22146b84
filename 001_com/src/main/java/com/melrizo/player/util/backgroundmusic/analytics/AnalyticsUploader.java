/*
 * Sends playback events as JSON to an HTTP analytics endpoint with a signature in the query
 * string, falling back to the file store when a send cannot happen. logPlayback builds an event
 * from the track, settings and device manager, then on an RxJava io thread posts it when connected
 * or appends it to the active file. Interval timers created in the constructor rotate the active
 * file every two minutes and upload finished files every five; start() and onNetworkRestored() add
 * one-off uploads, and stop() disposes all of it. start() does not recreate the timers.
 */
package com.melrizo.player.util.backgroundmusic.analytics;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import app.backgroundmusic.BackgroundMusicDevice;
import backgroundmusic.PlaybackState;

import com.melrizo.player.App;
import com.melrizo.player.util.ConnectivityUtil;
import com.melrizo.player.util.SignatureUtil;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.DeviceRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.gson.Gson;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AnalyticsUploader {
    private static final Gson jsonSerializer = new Gson();
    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

    private final AnalyticsFileStore store;
    private final OkHttpClient httpClient;
    private final Context context;
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    private Disposable uploadTimer;
    private Disposable rotateTimer;
    private String apiToken;
    private String playlistName;
    private BackgroundMusicDevice settings;
    /**
     * Set for one run of uploadPendingFiles and reset in finally, so an exception during upload
     * cannot leave it true.
     */
    private boolean uploading;

    public AnalyticsUploader(Context context, BackgroundMusicDevice settings) {
        this.context = context;
        this.settings = settings;
        this.store = new AnalyticsFileStore(context);

        httpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build();

        // Timers run from construction; the first rotation comes two minutes in and the first
        // upload five.
        scheduleTimers();
    }

    private void scheduleTimers() {
        // Rotate active file every 2 minutes
        rotateTimer = Observable.interval(2, 2, TimeUnit.MINUTES)
            .subscribeOn(Schedulers.io())
            .subscribe(tick -> {
                store.finishActiveFile();
            });

        // Periodic upload every 5 minutes
        uploadTimer = Observable.interval(5, 5, TimeUnit.MINUTES)
            .subscribeOn(Schedulers.io())
            .subscribe(tick -> uploadPendingFiles());
    }

    /**
     * synchronized, so uploads from the timer, start() and onNetworkRestored() never overlap;
     * offline it does nothing. Expired files are purged before listing, and a file is deleted only
     * after every event in it was accepted.
     */
    private synchronized void uploadPendingFiles() {
        if (uploading) return;
        if (!ConnectivityUtil.isConnected()) return;
        uploading = true;
        try {
            // Delete expired files (>7 days)
            store.deleteExpiredFiles();

            List<File> files = store.listFinishedFiles();
            for (File file : files) {
                if (uploadFile(file)) {
                    store.deleteFile(file);
                }
            }
        } finally {
            uploading = false;
        }
    }

    /**
     * Returns true only when every data row was posted; the header, blank lines and rows that fail
     * to parse are skipped. The first failed post returns false, so the file is kept and retried
     * whole later, which resends rows posted before the failure.
     */
    private boolean uploadFile(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            boolean firstLine = true;
            while ((line = reader.readLine()) != null) {
                // Skip CSV header
                if (firstLine) {
                    firstLine = false;
                    continue;
                }
                if (line.trim().isEmpty()) continue;

                PlaybackEvent event = PlaybackEvent.fromCsvLine(line);
                if (event == null) continue;

                if (!postEvent(event)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            Log.e("TuneboxAnalytics", "Failed to upload file: " + file.getName(), e);
            return false;
        }
    }

    /**
     * Blocks the calling thread, so here it runs only on RxJava background threads, with 15 s
     * connect, read and write timeouts. Any exception or non-2xx status yields false, which sends
     * the event to the store or keeps its file.
     */
    private boolean postEvent(PlaybackEvent event) {
        try {
            String json = event.toJson();

            // Build signed URL: /api/analytics/log
            String url = buildSignedUrl(json);

            Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON_TYPE, json))
                .build();

            try (Response response = httpClient.newCall(request).execute()) {
                return response.isSuccessful();
            }
        } catch (Exception e) {
            Log.e("TuneboxAnalytics", "Failed to send analytics event", e);
            return false;
        }
    }

    /**
     * The signature covers the event JSON with its closing brace cut off and AccessKeyId and
     * Expires fields appended, which relies on Gson's object output ending in '}'; the posted body
     * stays the plain JSON. Expires is now plus 300,000 ms, e.g. 1,000,000 gives 1300000. Key,
     * expiry and signature are added to the query string without URL encoding.
     */
    private String buildSignedUrl(String eventJson) {
        String base = baseUrl() + "/api/analytics/log";

        String accessKeyId = App.getInstance().credentials.accessKeyId;
        String secretAccessKey = App.getInstance().credentials.secretAccessKey;
        long expires = new Date().getTime() + 5 * 60 * 1000;
        String expiresStr = String.valueOf(expires);

        // Add auth fields to body JSON before signing
        String bodyWithAuth = eventJson.substring(0, eventJson.length() - 1)
            + ",\"AccessKeyId\":\"" + accessKeyId + "\""
            + ",\"Expires\":\"" + expiresStr + "\"}";

        String signature = SignatureUtil.sign(bodyWithAuth, secretAccessKey);

        return base
            + "?AccessKeyId=" + accessKeyId
            + "&Expires=" + expiresStr
            + "&Signature=" + signature;
    }

    private String baseUrl() {
        // Read on each call from the default shared preferences key 'analytics_url', with a
        // built-in fallback.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("analytics_url", "https://analytics.tunebox.example");
    }

    /**
     * Log a playback event. Sends it if online, otherwise stores it to file.
     */
    public void logPlayback(PlaybackState.Track track,
                            long startTimeMs, long durationMs,
                            String endReason, String playMode) {
        // Without an account id the event is dropped rather than stored.
        if (settings == null || settings.accountId == null) {
            Log.w("TuneboxAnalytics", "Skipping analytics: no accountId");
            return;
        }

        PlaybackEvent event = new PlaybackEvent();

        DeviceRequest deviceRequest = App.getInstance().deviceManager.getDeviceRequest();
        if (deviceRequest != null) event.deviceId = deviceRequest.UUID;
        Device device = App.getInstance().deviceManager.getDevice();
        if (device != null) event.deviceName = device.deviceName;

        event.accountId = settings.accountId;
        event.massiveMusicUserId = settings.massiveMusicUserId;

        // Track info
        event.trackName = track.trackName;
        event.artistName = track.artistName;
        event.trackAlbum = track.trackAlbum;
        event.trackSource = track.trackSource;
        event.trackAssetId = track.trackAssetId;
        event.massiveMusicTrackId = track.massiveMusicTrackId;
        event.massiveMusicReleaseId = track.massiveMusicReleaseId;
        // Converts milliseconds to whole seconds, e.g. 215,000 becomes 215; a non-positive value
        // leaves 0 and later a null completion. computeCompletion below needs this and setTimes to
        // have run first.
        if (track.trackDuration > 0) {
            event.trackDuration = track.trackDuration / 1000;
        }

        // Station / playlist
        event.stationAssetId = settings.stationId;
        event.stationName = settings.stationName;
        event.stationPlaylistId = settings.assetId;
        event.stationPlaylistName = playlistName;

        // Timing
        event.setTimes(startTimeMs, durationMs);
        event.endReason = endReason;
        event.playMode = playMode;

        // Calculate completion percentage
        event.computeCompletion();

        // If sendOrStore throws, the error handler appends the event, so a failure in sending
        // still stores it; the success handler ignores the result.
        subscriptions.add(
            Observable.fromCallable(() -> sendOrStore(event))
                .subscribeOn(Schedulers.io())
                .subscribe(b -> onStoreDone(b), e -> storeAfterFailure(event, e))
        );
    }

    /**
     * Runs one upload pass on an io thread; errors are only logged.
     */
    public void onNetworkRestored() {
        subscriptions.add(
            Observable.fromCallable(this::runUploadOnRestore)
                .subscribeOn(Schedulers.io())
                .subscribe(b -> onRestoreDone(b), e -> logRestoreError(e))
        );
    }

    public void setApiToken(String token) {
        apiToken = token;
    }

    public void setPlaylistName(String name) {
        playlistName = name;
    }

    public void setSettings(BackgroundMusicDevice settings) {
        this.settings = settings;
    }

    /**
     * clear() disposes pending send and upload tasks but leaves the composite usable for later
     * ones; the timers are disposed and nulled.
     */
    public void stop() {
        subscriptions.clear();
        if (rotateTimer != null) {
            rotateTimer.dispose();
            rotateTimer = null;
        }
        if (uploadTimer != null) {
            uploadTimer.dispose();
            uploadTimer = null;
        }
    }

    public void start() {
        // Renames any active file left from before so its rows join this upload; the upload runs
        // only when connected.
        store.finishActiveFile(); // finish any previous active file
        if (ConnectivityUtil.isConnected()) {
            subscriptions.add(
                Observable.fromCallable(this::runUpload)
                    .subscribeOn(Schedulers.io())
                    .subscribe(b -> onUploadDone(b), e -> ignoreError(e))
            );
        }
    }

    private static void ignoreError(Throwable e) {
    }

    private Boolean runUpload() {
        uploadPendingFiles();
        return true;
    }

    private static void onUploadDone(Boolean b) {
    }

    /**
     * Returns true when posted and false when written to the store; a post that fails while
     * connected is stored too.
     */
    private Boolean sendOrStore(PlaybackEvent event) {
        // Send directly when online, otherwise store to file
        if (ConnectivityUtil.isConnected() && postEvent(event)) {
            return true;
        }
        store.appendEvent(event);
        return false;
    }

    private static void onStoreDone(Boolean b) {
    }

    private void storeAfterFailure(PlaybackEvent event, Throwable e) {
        Log.e("TuneboxAnalytics", "Failed to log event", e);
        store.appendEvent(event);
    }

    private Boolean runUploadOnRestore() {
        uploadPendingFiles();
        return true;
    }

    private static void onRestoreDone(Boolean b) {
    }

    private static void logRestoreError(Throwable e) {
        Log.e("TuneboxAnalytics", "Failed to upload on network restore", e);
    }
}
