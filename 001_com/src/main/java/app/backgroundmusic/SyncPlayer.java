package app.backgroundmusic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.backgroundmusic.PlaylistState.PlaylistItem;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.melrizo.player.App;

import media.MediaSourceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every screen with the same playlist on the same song at the same place. The playlist
 * repeats, in order, from the start of the wall clock, so the item and the offset into it are the
 * wall clock modulo the total duration. They are worked out at start, on resume and when each
 * item's time is up, whether or not its media has ended by then.
 */
public class SyncPlayer extends BackgroundMusicPlayer {
    private final List<PlaylistItem> items;
    private final long totalDuration;
    private final MediaSourceFactory mediaSourceFactory = new MediaSourceFactory(App.getInstance().fileCache);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable next = this::sync;
    private ExoPlayer player;

    public SyncPlayer(Context context, PlaylistState playlist) {
        super(context);
        this.items = new ArrayList<>(playlist.items);
        this.totalDuration = playlist.totalDuration;
    }

    /**
     * The item index and the offset into it, in ms, at the given wall clock time.
     */
    static long[] locate(List<PlaylistItem> items, long totalDuration, long now) {
        long offset = now % totalDuration;
        int index = 0;
        while (offset >= items.get(index).trackDuration) {
            offset -= items.get(index).trackDuration;
            index++;
        }
        return new long[]{index, offset};
    }

    private void sync() {
        long[] at = locate(items, totalDuration, System.currentTimeMillis());
        PlaylistItem item = items.get((int) at[0]);
        if (player == null) {
            // The item's time, not the media's end, moves the player on.
            player = createExoPlayer(context, new Player.Listener() {
            });
        }
        player.setMedia(mediaSourceFactory.createMediaSource(item.getMediaItem()));
        player.prepare();
        player.seekTo(at[1]);
        player.play();
        handler.postDelayed(next, item.trackDuration - at[1]);
    }

    /** The manager sends a sync playlist only whole; a longer list comes as a new playlist. */
    @Override
    public void addItem(PlaylistItem item) {
    }

    @Override
    public void pause() {
        handler.removeCallbacks(next);
        player.pause();
    }

    @Override
    public void start() {
        sync();
    }

    @Override
    public void resume() {
        sync();
    }

    @Override
    public void stop() {
        handler.removeCallbacks(next);
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
