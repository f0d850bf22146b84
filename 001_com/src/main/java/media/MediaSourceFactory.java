package media;

import android.net.Uri;

import cache.FileCache;

import com.melrizo.player.util.FileUtil;

import java.io.File;

/**
 * Turns an item's media into what the player plays: a song whose URL is in the cache plays from
 * its cached file, anything else as it is.
 */
public class MediaSourceFactory {
    private final FileCache fileCache;

    public MediaSourceFactory(FileCache fileCache) {
        this.fileCache = fileCache;
    }

    public Uri createMediaSource(Uri mediaItem) {
        if (mediaItem.getScheme() != null && mediaItem.getScheme().startsWith("http")) {
            File cached = fileCache.getFile(FileUtil.getCacheKey(mediaItem.toString()));
            if (cached != null) {
                return Uri.fromFile(cached);
            }
        }
        return mediaItem;
    }
}
