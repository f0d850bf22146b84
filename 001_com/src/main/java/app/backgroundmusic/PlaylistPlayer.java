/*
 * Plays a copied queue of playlist items, in order or shuffled, alternating two TrackPlayers so
 * the next track can fade in while the previous one ends. TrackPlayer callbacks move through the
 * queue with advance, which wraps to the start and reshuffles at the end. Events from a player
 * that is no longer current are ignored. Items added during playback are inserted at a random spot
 * when shuffling and appended otherwise. Each track that ends is reported to analytics when an
 * uploader is set.
 */
package app.backgroundmusic;

import android.content.Context;

import app.backgroundmusic.PlaylistState.PlaylistItem;

import media.MediaSourceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PlaylistPlayer extends BackgroundMusicPlayer implements TrackPlayer.Listener {
    private final MediaSourceFactory queueSource;
    private final List queue;
    private final boolean shuffle;
    private final boolean reportEnabled;
    private final long crossFadeDuration;
    /**
     * The position of the current item in queue; start and releasePlayers reset it to 0.
     */
    private int index = 0;
    private Random random;
    private TrackPlayer currentTrackPlayer;
    private TrackPlayer nextTrackPlayer;
    /**
     * Set whenever a track starts; reportTrackEnd measures the played time from it.
     */
    private long trackStartTime;

    public PlaylistPlayer(Context context, MediaSourceFactory mediaSourceFactory, PlaylistState playlist) {
        super(context);
        this.queueSource = mediaSourceFactory;
        this.shuffle = playlist.shuffle;
        this.reportEnabled = playlist.isV2;
        this.crossFadeDuration = playlist.crossFadeDuration;
        // A copy, so shuffling and insertions do not change the PlaylistState's own list.
        this.queue = new ArrayList(playlist.items);
    }

    @Override
    public void onTrackEnd(TrackPlayer player) {
        // Only the current player's end moves on; the outgoing player finishing its fade is
        // ignored.
        if (player == currentTrackPlayer) {
            reportTrackEnd("completed");
            advance(false);
        }
    }

    @Override
    public void onTrackStart(TrackPlayer player) {
    }

    @Override
    public void onTrackAutoEnd(TrackPlayer player) {
        if (player == currentTrackPlayer) {
            reportTrackEnd("completed");
            // Unlike onTrackEnd and onTrackError, this advances with cross-fade.
            advance(true);
        }
    }

    private void shuffleQueue() {
        ShuffleUtil.shuffle(queue,
                i -> ((PlaylistItem) i).getArtistKey(),
                i -> ((PlaylistItem) i).getAlbumKey());
    }

    private PlaylistItem currentItem() {
        if (index >= 0 && index < queue.size()) {
            return (PlaylistItem) queue.get(index);
        }
        return null;
    }

    /**
     * This must run before index changes, since it reports currentItem(). Plays shorter than 3000
     * ms are not logged; for example, a track skipped after 2500 ms is dropped.
     */
    private void reportTrackEnd(String playbackType) {
        if (analytics == null) {
            return;
        }

        PlaylistItem item = currentItem();
        if (item == null) {
            return;
        }

        long endTime = System.currentTimeMillis();
        long duration = endTime - trackStartTime;

        if (duration < 3000L) {
            return;
        }

        String source = item.isOffline ? "offline" : "online";
        analytics.logPlayback(item, trackStartTime, duration, playbackType, source);
    }

    @Override
    public void addItem(PlaylistItem item) {
        // The insert position ranges over 0 to size inclusive, and index follows the playing item.
        // Example: with size 5 and index 2, an insert at 1 moves the current item to 3, so index
        // becomes 3.
        if (shuffle) {
            if (random == null) {
                random = new Random();
            }
            int bound = queue.size();
            int idx = random.nextInt(bound + 1);
            PlaylistItem currentItem = currentItem();
            queue.add(idx, item);

            // Recalculate index after insertion
            if (currentItem != null) {
                int newIndex = queue.indexOf(currentItem);
                if (newIndex >= 0) {
                    index = newIndex;
                }
            }
        } else {
            queue.add(item);
        }
    }

    private void playItem(PlaylistItem item, boolean crossFade) {
        // The slots swap, so the outgoing track's player stays as nextTrackPlayer. Trace: the
        // first call creates A, the second creates B and keeps A as next, and the third reuses A,
        // so at most two exist.
        TrackPlayer tmp = nextTrackPlayer;
        nextTrackPlayer = currentTrackPlayer;
        currentTrackPlayer = tmp;
        if (currentTrackPlayer == null) {
            currentTrackPlayer = new TrackPlayer(context, queueSource, crossFadeDuration, this);
        }
        trackStartTime = System.currentTimeMillis();
        currentTrackPlayer.play(item.getMediaItem(), crossFade);
    }

    private void advance(boolean crossFade) {
        index++;
        PlaylistItem item;
        // Past the end, playback wraps to the first item, with a fresh shuffle when shuffle is on.
        if (index < 0 || index >= queue.size()) {
            index = 0;
            if (shuffle) {
                shuffleQueue();
            }
            item = (PlaylistItem) queue.get(index);
        } else {
            item = (PlaylistItem) queue.get(index);
        }
        playItem(item, crossFade);
    }

    @Override
    public void pause() {
        // Both players are paused, so a track still fading out stops too.
        if (nextTrackPlayer != null) {
            nextTrackPlayer.pausePlayback();
        }
        if (currentTrackPlayer != null) {
            currentTrackPlayer.pause();
        }
    }

    @Override
    public void start() {
        // Starting always begins from a fresh state: old players are released, the queue is
        // reshuffled if needed, and the first item plays without cross-fade.
        releasePlayers();
        if (shuffle) {
            shuffleQueue();
        }
        index = 0;
        trackStartTime = System.currentTimeMillis();
        playItem((PlaylistItem) queue.get(index), false);
    }

    @Override
    public void resume() {
        if (currentTrackPlayer != null) {
            currentTrackPlayer.resume();
        }
    }

    @Override
    public void stop() {
        // Reporting comes before release because releasePlayers resets index to 0, which would
        // change the item reported.
        reportTrackEnd("stopped");
        releasePlayers();
    }

    private void releasePlayers() {
        random = null;
        index = 0;
        if (currentTrackPlayer != null) {
            currentTrackPlayer.release();
            currentTrackPlayer = null;
        }
        if (nextTrackPlayer != null) {
            nextTrackPlayer.release();
            nextTrackPlayer = null;
        }
    }

    @Override
    public void onTrackError(TrackPlayer player) {
        // An error is reported as such, and playback skips to the next item without cross-fade.
        if (player == currentTrackPlayer) {
            reportTrackEnd("error");
            advance(false);
        }
    }
}
