package app.backgroundmusic;

import android.net.Uri;
import android.text.TextUtils;

import backgroundmusic.PlaybackState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One built playlist: its items in order, the playback settings it was built with and the time
 * its build started, which tells its items apart from those of other builds.
 */
public class PlaylistState {
    private final BackgroundMusicDevice settings;
    public final long createdAt;
    public final List<PlaylistItem> items;
    public long totalDuration;
    public boolean hasErrors;
    public final boolean shuffle;
    public final boolean crossFade;
    public final long crossFadeDuration;
    public final boolean isV2;

    public PlaylistState(BackgroundMusicDevice settings, long createdAt, List<PlaylistItem> items, long totalDuration) {
        this(settings, createdAt, items, totalDuration, false);
    }

    /**
     * The items are copied, so a builder that goes on adding to its own list leaves this one as it
     * was.
     */
    public PlaylistState(BackgroundMusicDevice settings, long createdAt, List<PlaylistItem> items, long totalDuration, boolean hasErrors) {
        this.settings = settings;
        this.createdAt = createdAt;
        this.items = new ArrayList<>(items);
        this.totalDuration = totalDuration;
        this.hasErrors = hasErrors;
        this.shuffle = settings.shuffle;
        this.crossFade = settings.crossFade;
        this.crossFadeDuration = settings.crossFadeDuration;
        this.isV2 = settings.isV2;
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }

    public void addItem(PlaylistItem item) {
        items.add(item);
        totalDuration += item.trackDuration;
    }

    /**
     * True when the playback settings or the sequence of media differ. The build time does not
     * count, so a rebuild with the same songs, or an early list that grew to the final one, is the
     * same playlist.
     */
    public boolean differsFrom(PlaylistState other) {
        if (!settings.equals(other.settings) || items.size() != other.items.size()) {
            return true;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).getMediaItem().equals(other.items.get(i).getMediaItem())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A song of the playlist. Its trackDuration is in milliseconds, 0 when unknown.
     */
    public abstract static class PlaylistItem extends PlaybackState.Track {
        /** Plays from a file in the cache. */
        public boolean isOffline;

        PlaylistItem(long duration) {
            trackDuration = duration;
        }

        /** The media to play. */
        public abstract Uri getMediaItem();

        /** The artist, for shuffling; null when not known. */
        public String getArtistKey() {
            return TextUtils.isEmpty(artistName) ? null : artistName;
        }

        /** The artist's album, for shuffling; null when not known. */
        public String getAlbumKey() {
            return TextUtils.isEmpty(trackAlbum) ? null : artistName + "/" + trackAlbum;
        }
    }

    /**
     * A song downloaded into the cache.
     */
    public static class CachedItem extends PlaylistItem {
        private final File file;

        public CachedItem(long duration, File file) {
            super(duration);
            this.file = file;
            isOffline = true;
        }

        @Override
        public Uri getMediaItem() {
            return Uri.fromFile(file);
        }
    }

    /**
     * A song played from its URL.
     */
    public static class StreamItem extends PlaylistItem {
        private final String url;

        public StreamItem(long duration, String url) {
            super(duration);
            this.url = url;
        }

        @Override
        public Uri getMediaItem() {
            return Uri.parse(url);
        }
    }

    /**
     * A song whose download did not finish or was skipped: it plays from its URL, or from the
     * cache once it is there.
     */
    public static class DownloadItem extends StreamItem {
        public DownloadItem(long duration, String url, String source) {
            super(duration, url);
            trackSource = source;
        }
    }
}
