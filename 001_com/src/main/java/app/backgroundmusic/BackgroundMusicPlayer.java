package app.backgroundmusic;

import android.content.Context;

import app.backgroundmusic.PlaylistState.PlaylistItem;

import com.google.android.exoplayer2.k;
import com.google.android.exoplayer2.z0;
import com.melrizo.player.util.backgroundmusic.analytics.AnalyticsUploader;

/**
 * Base class for the playback strategies chosen in BackgroundMusicManager.startPlayer.
 */
public abstract class BackgroundMusicPlayer {
    protected final Context context;
    protected AnalyticsUploader analytics;

    public BackgroundMusicPlayer(Context context) {
        this.context = context;
    }

    /**
     * Builds a player with the given listener already attached. The caller owns the returned
     * player.
     */
    public static k createExoPlayer(Context context, z0.d listener) {
        com.google.android.exoplayer2.audio.a_2 audioAttributes = new com.google.android.exoplayer2.audio.a_2.e()
                .f(1)
                .c(2)
                .a();
        k player = new k.b(context).g();
        player.s0(audioAttributes, false);
        ((z0) player).O(listener);
        ((z0) player).a0(0);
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
