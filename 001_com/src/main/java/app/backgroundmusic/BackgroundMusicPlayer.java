/*
 * Base for the players BackgroundMusicManager chooses between. It holds the Context and an
 * optional analytics uploader, and it declares the start, pause, resume, stop and addItem calls
 * the manager makes. createExoPlayer is a shared factory for an ExoPlayer with fixed audio
 * attributes, a fixed repeat mode and the given listener.
 */
package app.backgroundmusic;

import android.content.Context;

import app.backgroundmusic.PlaylistState.PlaylistItem;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.melrizo.player.util.backgroundmusic.analytics.AnalyticsUploader;

public abstract class BackgroundMusicPlayer {
    protected final Context context;
    /**
     * The manager sets this before start, and only for v2 playlists; it stays null otherwise.
     */
    protected AnalyticsUploader analytics;

    public BackgroundMusicPlayer(Context context) {
        this.context = context;
    }

    public static ExoPlayer createExoPlayer(Context context, Player.Listener listener) {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(1)
                .setContentType(2)
                .build();
        ExoPlayer player = new ExoPlayer.Builder(context).build();
        // The false argument tells ExoPlayer not to handle audio focus itself.
        player.setAudioAttributes(audioAttributes, false);
        player.addListener(listener);
        player.setRepeatMode(0);
        return player;
    }

    public void setAnalytics(AnalyticsUploader tracker) {
        this.analytics = tracker;
    }

    public abstract void addItem(PlaylistItem item);

    public abstract void pause();

    public abstract void start();

    public abstract void resume();

    public abstract void stop();
}
