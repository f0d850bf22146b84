package app.backgroundmusic;

import android.content.Context;

import com.melrizo.player.App;

import media.MediaSourceFactory;

/**
 * Plays the queue one track after another, without crossfade: the next track starts when the
 * current one has ended. Shuffling, added items and analytics are as in PlaylistPlayer.
 */
public class SinglePlayer extends PlaylistPlayer {

    public SinglePlayer(Context context, PlaylistState playlist) {
        super(context, new MediaSourceFactory(App.getInstance().fileCache), playlist);
    }

    /**
     * At the crossfade point the track does not fade out: it plays on at full volume to its end,
     * and onTrackEnd moves on.
     */
    @Override
    public void onTrackAutoEnd(TrackPlayer player) {
        player.resume();
    }
}
