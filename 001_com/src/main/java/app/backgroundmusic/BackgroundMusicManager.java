/*
 * Runs background-music playback for one device. updateDevice turns device data into settings, and
 * the inherited AssetPoller fetches the asset through fetchAsset, either a legacy asset or the
 * first OptiSound v2 playlist. An hourly timer also refreshes v2 playlists. Each asset change
 * rebuilds a PlaylistState on the io scheduler. buildPlaylist downloads or references each song,
 * can post an early three-item playlist and then stream further items in, and finally emits the
 * full playlist to the main scheduler. storePlaylist either keeps the running player or replaces
 * currentPlaylist and picks a sync, cross-fading or single player. reset clears all shared state.
 */
package app.backgroundmusic;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.disposables.Disposable;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import app.backgroundmusic.PlaylistState.PlaylistItem;

import cache.FileCache;

import com.melrizo.player.App;
import com.melrizo.player.util.AssetPoller;
import com.melrizo.player.util.FileUtil;
import com.melrizo.player.util.ThreadUtil;
import com.melrizo.player.util.UrlUtil;
import com.melrizo.player.util.backgroundmusic.analytics.AnalyticsUploader;
import com.melrizo.player.vo.BackgroundMusicAsset;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.DeviceConfig;
import com.melrizo.player.vo.OptiSoundV2Playlist;

import data.LocalRepository;

import download.DownloadResult;
import download.DownloadTask;
import download.FileDownloadTask;
import download.StreamDownloadTask;

import media.MediaSourceFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BackgroundMusicManager extends AssetPoller {
    private final Context context;
    private final LocalRepository asyncHandler;
    private final FileCache fileCache;
    private final MediaSourceFactory mediaSourceFactory;

    /**
     * The asset the last build started from; onAssetChanged and onAssetUpdated compare new assets
     * against it to skip needless rebuilds.
     */
    private BackgroundMusicAsset currentAsset;
    private AnalyticsUploader analyticsTracker;
    private BackgroundMusicDevice currentDevice;
    /**
     * The build in progress; disposing it makes emitter.isDisposed() true, so buildPlaylist stops
     * at its next check.
     */
    private Disposable playbackSubscription;
    private BackgroundMusicPlayer activePlayer;
    /**
     * The last stored playlist; its createdAt ties items streamed in later to the build that
     * produced them.
     */
    private PlaylistState currentPlaylist;

    /**
     * While true, storePlaylist stores new playlists without starting a player, and
     * setPaused(false) starts one from currentPlaylist.
     */
    private boolean paused;
    /**
     * The hourly v2 refresh, kept apart from the AssetPoller schedule.
     */
    private Disposable pollSubscription;

    public BackgroundMusicManager(Context context, LocalRepository asyncHandler) {
        this.context = context;
        this.asyncHandler = asyncHandler;
        this.fileCache = App.getInstance().fileCache;
        this.mediaSourceFactory = new MediaSourceFactory(fileCache);
    }

    public void updateDevice(Device device, boolean priorityBgMusic) {
        // Null settings mean the feature is off, priority is off or there is no usable id, and
        // reset then tears everything down.
        BackgroundMusicDevice settings = BackgroundMusicDevice.fromDevice(device, priorityBgMusic);
        if (settings != null) {
            onDeviceChanged(settings);
        } else {
            reset();
        }
    }

    public boolean isConfigured() {
        return currentDevice != null;
    }

    protected void onAssetChanged(BackgroundMusicAsset asset) {
        // Assets for an id other than the current device's are ignored, which also covers results
        // that arrive after a device change.
        if (currentDevice == null || !currentDevice.assetId.equals(asset.assetId)) {
            return;
        }

        // A rebuild is needed when no asset was loaded yet, or when the id or lastUpdated text
        // differs.
        boolean changed = currentAsset == null || !currentAsset.assetId.equals(asset.assetId) || !TextUtils.equals(currentAsset.lastUpdated, asset.lastUpdated);

        // For v2 an unchanged lastUpdated still counts as a change when the song count moved. For
        // example, 10 songs before and 12 now triggers a rebuild.
        if (!changed && currentDevice.isV2 && currentAsset != null && asset.songs != null) {
            int oldSize = currentAsset.songs != null ? currentAsset.songs.size() : 0;
            changed = oldSize != asset.songs.size();
        }

        if (changed) {
            currentAsset = asset;
            subscribeToAssetUpdates(currentDevice, asset);
        }
    }

    public void onActiveChanged(boolean isActive) {
        // On becoming active, a build whose last result had download errors is retried; the
        // analytics tracker is told the network is back.
        if (isActive && currentDevice != null && currentAsset != null &&
                currentPlaylist != null && currentPlaylist.hasErrors) {
            subscribeToAssetUpdates(currentDevice, currentAsset);
        }
        if (isActive && analyticsTracker != null) {
            analyticsTracker.onNetworkRestored();
        }
    }

    @Override
    protected Single fetchAsset(String assetId) {
        // v2 maps the first playlist using allowExplicit, which is read here so a later settings
        // change cannot alter a request already in flight. It stamps the requested id on the
        // result and saves it. Legacy assets are fetched directly, get the id and are saved the
        // same way.
        if (currentDevice != null && currentDevice.isV2) {
            boolean allowExplicit = currentDevice.allowExplicit;
            return BackgroundMusicApi.getOptiSoundPlaylists(assetId)
                    .map(resp -> parseOptiSoundV2Playlist(allowExplicit, resp))
                    .map(v -> setAssetId(assetId, v))
                    .flatMap(asyncHandler::saveBackgroundMusicAsset);
        }
        return BackgroundMusicApi.getAsset(assetId)
                .map(v -> assignAssetId(assetId, v))
                .flatMap(asyncHandler::saveBackgroundMusicAsset);
    }

    @Override
    protected void onFetched(Object o) {
        // Fetched results go through the same id and change checks as any other asset update.
        onAssetChanged((BackgroundMusicAsset) o);
    }

    private static BackgroundMusicAsset parseOptiSoundV2Playlist(boolean allowExplicit, List<OptiSoundV2Playlist> resp) {
        // An empty response becomes an error so the Single fails instead of producing nothing;
        // only the first playlist in the list is used.
        if (resp == null || resp.isEmpty()) {
            throw new RuntimeException("Empty OptiSound v2 playlist response");
        }
        return PlaylistMapper.toAsset(resp.get(0), allowExplicit);
    }

    private static BackgroundMusicAsset setAssetId(String assetId, BackgroundMusicAsset asset) {
        asset.assetId = assetId;
        return asset;
    }

    private void subscribeToAssetUpdates(BackgroundMusicDevice settings, BackgroundMusicAsset asset) {
        // Disposing the previous build first stops it at its next isDisposed check and drops its
        // result. The new build runs on the io scheduler, and handlePlaylist runs on the main one.
        if (playbackSubscription != null) {
            playbackSubscription.dispose();
        }
        playbackSubscription = createPlaylistObservable(settings, asset)
                .subscribeOn(MusicSchedulers.io())
                .observeOn(MusicSchedulers.main())
                .subscribe(p -> handlePlaylist(asset, p));
    }

    private Single<PlaylistState> createPlaylistObservable(BackgroundMusicDevice settings, BackgroundMusicAsset asset) {
        return Single.create(emitter -> buildPlaylist(asset, settings, emitter));
    }

    private void buildPlaylist(BackgroundMusicAsset asset, BackgroundMusicDevice settings, SingleEmitter<PlaylistState> emitter) {
        // The build's timestamp doubles as its id. Items streamed in later carry it, so
        // onItemPrepared can drop items from an outdated build.
        long id = System.currentTimeMillis();
        List<PlaylistItem> itemList = new ArrayList<>();
        boolean hadErrors = false;
        long totalLength = 0L;

        if (asset.songs != null && !asset.songs.isEmpty()) {
            List<BackgroundMusicAsset.Item> songList = asset.songs;
            int songCount = songList.size();
            Boolean moreToDownload = null;
            for (int i = 0; i < songCount; i++) {
                // Checked before each song so the loop stops as soon as emitter.isDisposed() is true.
                if (emitter.isDisposed()) break;
                BackgroundMusicAsset.Item song = songList.get(i);
                String path = song.path;
                // Songs without a path are skipped entirely and add nothing to the count or the
                // total length.
                if (TextUtils.isEmpty(path)) {
                    continue;
                }
                String source = song.meta != null ? song.meta.source : null;
                long duration = 0L;
                PlaylistItem playlistItem = null;
                // A download is tried only when streaming is off and the metadata has a positive
                // length. The duration is measured from the file only for sync play and is 0
                // otherwise.
                if (!settings.enableStream && song.metadata != null && song.metadata.length > 0) {
                    DownloadResult response = downloadSong(path, emitter, source);
                    // One failed download marks the whole playlist as having errors, which later
                    // drives the retries in onActiveChanged and onDeviceChanged.
                    if (!hadErrors && response.hasError()) {
                        hadErrors = true;
                    }
                    if (response.file != null) {
                        duration = settings.syncPlay ? readDurationMillis(response.file) : 0L;
                        playlistItem = new PlaylistState.CachedItem(duration, response.file);
                    }
                }
                // This is the fallback when no download was tried or it gave no file. The metadata
                // length becomes the duration, and the URL type decides between a stream item and
                // a download-only item.
                if (playlistItem == null) {
                    if (song.metadata != null && song.metadata.length > 0) {
                        duration = (long) song.metadata.length;
                    }
                    // Create streaming or download-only item based on URL type
                    if (UrlUtil.isStreamUrl(path)) {
                        playlistItem = new PlaylistState.StreamItem(duration, path);
                    } else {
                        playlistItem = new PlaylistState.DownloadItem(duration, path, source);
                    }
                }
                // Populate v2 metadata fields if available
                if (song.meta != null) {
                    playlistItem.artistName = song.meta.artist;
                    playlistItem.trackAlbum = song.meta.album;
                    playlistItem.trackSource = song.meta.source;
                    playlistItem.trackName = song.meta.title;
                    playlistItem.massiveMusicTrackId = song.meta.massiveMusicTrackId;
                    playlistItem.massiveMusicReleaseId = song.meta.massiveMusicReleaseId;
                }
                // trackAssetId is set for every item, whether or not meta exists.
                playlistItem.trackAssetId = song.trackAssetId;
                // startPlayer picks SyncPlayer only when this sum is positive, and songs without
                // metadata add 0.
                totalLength += duration;
                itemList.add(playlistItem);

                // Once three songs are ready and more still need downloading, hand out the playlist early
                int loaded = itemList.size();
                // moreToDownload is computed once, when the third item exists, by checking the
                // songs after index i. Example: with 10 songs, the third item at i=2 and any of
                // songs 3 to 9 not cached, the first three go out as a playlist. From the fourth
                // item on, each one is posted alone unless syncPlay is set. When everything is
                // cached, nothing is sent early.
                if (loaded >= 3 && !emitter.isDisposed()) {
                    if (moreToDownload == null) {
                        moreToDownload = hasUncachedSongs(songList, i + 1);
                    }
                    if (moreToDownload) {
                        // Only the exact third item triggers the early playlist, so it is posted
                        // at most once per build.
                        if (loaded == 3) {
                            final PlaylistState playlist = new PlaylistState(settings, id, itemList, totalLength);
                            ThreadUtil.runOnMainThread(() -> onPlaylistReady(asset, playlist));
                        } else if (!settings.syncPlay) {
                            final PlaylistItem readyItem = playlistItem;
                            ThreadUtil.runOnMainThread(() -> handleItemReady(asset, id, readyItem));
                        }
                    }
                }
            }
        }
        // A disposed build emits nothing, so the replacing build is the only one whose final
        // playlist reaches handlePlaylist.
        if (!emitter.isDisposed()) {
            emitter.onSuccess(new PlaylistState(settings, id, itemList, totalLength, hadErrors));
        }
    }

    private void onAssetUpdated(BackgroundMusicAsset asset) {
        // This handles results from the hourly refresh and acts only for a v2 device that already
        // has an asset loaded.
        if (currentDevice == null || !currentDevice.isV2 || currentAsset == null) {
            return;
        }
        // The parsed asset gets the current device's id so the assetId check in storePlaylist
        // accepts the playlist built from it.
        asset.assetId = currentDevice.assetId;
        if (songsChanged(currentAsset, asset)) {
            currentAsset = asset;
            subscribeToAssetUpdates(currentDevice, asset);
        }
    }

    private void startPolling() {
        stopPolling();
        // It stops any earlier timer first, so each call delays the next refresh by a full hour;
        // the first tick comes one hour after the call.
        pollSubscription = Observable.interval(1, 1, TimeUnit.HOURS)
                .subscribeOn(MusicSchedulers.io())
                .subscribe(this::onPollTick);
    }

    private void onPollTick(Long unused) {
        // The tick runs on the io scheduler; the fetch below delivers its result on the main one.
        if (currentDevice != null && currentDevice.isV2) {
            fetchPlaylist();
        }
    }

    private void fetchPlaylist() {
        if (currentDevice == null || !currentDevice.isV2) {
            return;
        }
        boolean allowExplicit = currentDevice.allowExplicit;
        BackgroundMusicApi.getOptiSoundPlaylists(currentDevice.assetId)
                .map(resp -> parsePlaylistResponse(allowExplicit, resp))
                .subscribeOn(MusicSchedulers.io())
                .observeOn(MusicSchedulers.main())
                .subscribe(this::onAssetUpdated, BackgroundMusicManager::ignoreError);
    }

    /**
     * Swallowing the error keeps a failed refresh from reaching RxJava's global error handler; the
     * next tick simply tries again.
     */
    private static void ignoreError(Throwable throwable) {
    }

    private static BackgroundMusicAsset parsePlaylistResponse(boolean allowExplicit, List<OptiSoundV2Playlist> resp) {
        if (resp == null || resp.isEmpty()) {
            throw new RuntimeException("Empty playlist response");
        }
        return PlaylistMapper.toAsset(resp.get(0), allowExplicit);
    }

    private boolean songsChanged(BackgroundMusicAsset a, BackgroundMusicAsset b) {
        // Songs are compared by path in order. A null list on either side, a count change or a
        // reorder counts as a change, but metadata-only edits do not.
        if (a.songs == null || b.songs == null) {
            return true;
        }
        if (a.songs.size() != b.songs.size()) {
            return true;
        }
        for (int i = 0; i < a.songs.size(); i++) {
            if (!TextUtils.equals(a.songs.get(i).path, b.songs.get(i).path)) {
                return true;
            }
        }
        return false;
    }

    private void stopPolling() {
        if (pollSubscription != null) {
            pollSubscription.dispose();
            pollSubscription = null;
        }
    }

    private void onDeviceChanged(BackgroundMusicDevice device) {
        // Any settings change cancels a pause, so the playlist built next starts playing.
        paused = false;

        // Only the asset id decides whether the new settings continue with the current asset.
        boolean sameAsset = currentDevice != null && currentDevice.assetId != null && currentDevice.assetId.equals(device.assetId);

        if (sameAsset) {
            // This compares references, and fromDevice builds a new object on every call. Settings
            // passed in by updateDevice therefore take this branch even when their values are
            // unchanged.
            if (device != currentDevice) {
                currentDevice = device;
                // With activePlayer null, storePlaylist cannot keep the old player, so sync play
                // always restarts from the rebuilt playlist.
                if (device.syncPlay) {
                    stopPlayer();
                }

                if (currentAsset != null) {
                    subscribeToAssetUpdates(device, currentAsset);
                }
            } else if (currentAsset != null && currentPlaylist != null &&
                    currentPlaylist.hasErrors) {
                subscribeToAssetUpdates(device, currentAsset);
            }
        } else {
            currentDevice = device;

            // The poller is stopped so it restarts below with the new asset id.
            if (isRunning()) {
                stop();
            }
            if (device.syncPlay) {
                stopPlayer();
            }
            // For legacy v1 playlists, resolve asset from cache immediately
            if (!device.isV2) {
                BackgroundMusicAsset cached = findCachedAsset(device.assetId);
                if (cached != null) {
                    currentAsset = cached;
                    subscribeToAssetUpdates(device, cached);
                }
            }
        }

        // Always ensure polling is active
        if (!isRunning()) {
            // This runs whenever the poller is stopped, including right after a new asset stopped
            // it above.
            DeviceConfig config = asyncHandler.getDeviceConfig();
            start(new AssetPoller.Config(
                    config.backgroundMusicAppPollingInterval,
                    config.backgroundMusicAppEnsurePollingInterval,
                    device.assetId
            ));
        }

        // Analytics exist only for v2; an existing tracker just receives the new settings.
        if (device.isV2 && analyticsTracker == null) {
            analyticsTracker = new AnalyticsUploader(context, device);
        } else if (device.isV2 && analyticsTracker != null) {
            analyticsTracker.setSettings(device);
        }

        if (device.isV2) {
            // Each v2 settings change restarts the hourly refresh.
            startPolling();
        }
    }

    private BackgroundMusicAsset findCachedAsset(String assetId) {
        // The repository holds a single asset, and it is used only when its id matches.
        BackgroundMusicAsset cached = asyncHandler.getBackgroundMusicAsset();
        if (cached != null && assetId.equals(cached.assetId)) {
            return cached;
        }
        return null;
    }

    private static BackgroundMusicAsset assignAssetId(String assetId, BackgroundMusicAsset asset) {
        asset.assetId = assetId;
        return asset;
    }

    private void startPlayer(PlaylistState playlist) {
        // syncPlay is read before stopPlayer, and from currentDevice rather than the playlist.
        boolean sync = currentDevice != null && currentDevice.syncPlay;
        stopPlayer();
        // An empty playlist leaves activePlayer null after stopPlayer, so nothing plays until the
        // next build.
        if (playlist.hasItems()) {
            // Sync play also needs a positive total duration, which buildPlaylist only measures
            // when syncPlay is set. Otherwise crossFade selects PlaylistPlayer, and everything
            // else gets SinglePlayer.
            if (sync && playlist.totalDuration > 0L) {
                activePlayer = new SyncPlayer(context, playlist);
            } else if (playlist.crossFade) {
                activePlayer = new PlaylistPlayer(context, mediaSourceFactory, playlist);
            } else {
                activePlayer = new SinglePlayer(context, playlist);
            }

            // Analytics are attached before start, and only for v2 playlists, so the first track
            // can be reported.
            if (analyticsTracker != null && playlist.isV2) {
                activePlayer.setAnalytics(analyticsTracker);
                if (currentAsset != null) {
                    analyticsTracker.setPlaylistName(currentAsset.playlistName);
                }
            }

            activePlayer.start();
        }
    }

    private void handlePlaylist(BackgroundMusicAsset asset, PlaylistState playlist) {
        storePlaylist(asset, playlist);
    }

    private void onPlaylistReady(BackgroundMusicAsset asset, PlaylistState playlist) {
        // This receives the early three-item playlist that buildPlaylist posts from the io thread.
        storePlaylist(asset, playlist);
    }

    private void storePlaylist(BackgroundMusicAsset asset, PlaylistState playlist) {
        // Results for an asset that is no longer current are dropped.
        if (currentDevice == null || !currentDevice.assetId.equals(asset.assetId)) {
            return;
        }
        // When a player runs and differsFrom finds no difference, only the error flag is taken
        // over, so the final playlist after an early one does not restart playback. Otherwise the
        // new playlist replaces the old one and starts unless paused.
        if (activePlayer != null && currentPlaylist != null && !currentPlaylist.differsFrom(playlist)) {
            currentPlaylist.hasErrors = playlist.hasErrors;
        } else {
            currentPlaylist = playlist;
            if (!paused) {
                startPlayer(playlist);
            }
        }
    }

    private void handleItemReady(BackgroundMusicAsset asset, long generationId, PlaylistItem item) {
        onItemPrepared(asset, generationId, item);
    }

    private void onItemPrepared(BackgroundMusicAsset asset, long generationId, PlaylistItem item) {
        // Items from an outdated build are dropped. The asset id must still match, and the id
        // captured in buildPlaylist must equal currentPlaylist.createdAt.
        if (currentDevice == null || !currentDevice.assetId.equals(asset.assetId)) {
            return;
        }
        if (currentPlaylist == null || currentPlaylist.createdAt != generationId) {
            return;
        }
        // The item is added to both the stored playlist and the running player, so a later restart
        // from currentPlaylist keeps it.
        currentPlaylist.addItem(item);
        if (activePlayer != null) {
            activePlayer.addItem(item);
        }
    }

    private long readDurationMillis(File path) {
        // Any failure, including a missing duration tag that makes parseLong throw, yields 0; the
        // finally block releases the retriever on both paths.
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            try {
                retriever.setDataSource(context, Uri.fromFile(path));
                return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } finally {
                retriever.release();
            }
        } catch (Exception ignored) {
        }
        return 0L;
    }

    private DownloadResult downloadSong(final String path, SingleEmitter<?> emitter, String source) {
        // There are at most 3 attempts, and only while the result asks for a retry. The loop also
        // stops early once emitter.isDisposed() is true.
        int maxRetries = 3;
        DownloadResult result;

        int attempts = 0;
        do {
            attempts++;

            // Stream URLs get a stream task; other URLs get a caching file task tagged with the
            // song's source.
            DownloadTask loader = UrlUtil.isStreamUrl(path) ?
                    new StreamDownloadTask.Builder(path, emitter).build() : new FileDownloadTask.Builder(path, emitter).setCacheEnabled(true).setSource(source).build();
            result = loader.execute();
            if (emitter.isDisposed()) {
                break;
            }
        } while (result.shouldRetry() && attempts < maxRetries);
        return result;
    }

    public void setPaused(boolean val) {
        // Resuming with no player means a playlist arrived while paused, and storePlaylist skipped
        // starting it; it is started here.
        paused = val;
        if (paused) {
            if (activePlayer != null) {
                activePlayer.pause();
            }
        } else if (activePlayer != null) {
            activePlayer.resume();
        } else if (currentPlaylist != null) {
            startPlayer(currentPlaylist);
        }
    }

    public void restart() {
        // Stopping the player first makes storePlaylist start a fresh player with the rebuilt
        // playlist instead of keeping the current one.
        if (currentDevice != null && currentAsset != null) {
            stopPlayer();
            subscribeToAssetUpdates(currentDevice, currentAsset);
        }
    }

    public void reset() {
        // The settings are cleared first, so callbacks still posted to the main thread fail their
        // currentDevice checks. The tracker is started and stopped once before being dropped.
        currentAsset = null;
        currentDevice = null;
        currentPlaylist = null;
        paused = false;

        if (playbackSubscription != null) {
            playbackSubscription.dispose();
            playbackSubscription = null;
        }

        stopPolling();

        if (isRunning()) {
            stop();
        }

        stopPlayer();

        if (analyticsTracker != null) {
            analyticsTracker.start();
            analyticsTracker.stop();
            analyticsTracker = null;
        }
    }

    /**
     * Returns true when any song from index from onward has a non-empty path with no file in the
     * cache. Empty paths are skipped, and from at or past the end gives false.
     */
    private boolean hasUncachedSongs(List<BackgroundMusicAsset.Item> items, int from) {
        int count = items.size();
        if (from < count) {
            for (int i = from; i < count; i++) {
                String fileUrl = items.get(i).path;

                if (!TextUtils.isEmpty(fileUrl)) {
                    File f = fileCache.getFile(FileUtil.getCacheKey(fileUrl));

                    if (f == null) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private void stopPlayer() {
        if (activePlayer != null) {
            activePlayer.stop();
            activePlayer = null;
        }
    }
}
