package app.backgroundmusic;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import media.MediaSourceFactory;

/**
 * Plays one track at a time on one player, fading its volume in and out. When a track of known
 * length comes within the crossfade duration of its end, it tells its listener (onTrackAutoEnd)
 * and fades out, so that another TrackPlayer can fade the next track in meanwhile.
 */
public class TrackPlayer implements Player.Listener {
    /** How often, in ms, the volume steps during a fade and the position is checked. */
    private static final long TICK_MS = 100L;

    private final MediaSourceFactory mediaSourceFactory;
    private final long crossFadeDuration;
    private final Listener listener;
    private final ExoPlayer player;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private float targetVolume;
    private Runnable afterFade;
    private boolean autoEnded;

    public TrackPlayer(Context context, MediaSourceFactory mediaSourceFactory, long crossFadeDuration, Listener listener) {
        this.mediaSourceFactory = mediaSourceFactory;
        this.crossFadeDuration = crossFadeDuration;
        this.listener = listener;
        this.player = BackgroundMusicPlayer.createExoPlayer(context, this);
    }

    /**
     * With crossFade the track starts silent and fades in; otherwise it starts at full volume.
     */
    public void play(Uri mediaItem, boolean crossFade) {
        autoEnded = false;
        player.setMedia(mediaSourceFactory.createMediaSource(mediaItem));
        player.prepare();
        player.setVolume(crossFade ? 0f : 1f);
        player.play();
        fadeTo(1f, null);
        listener.onTrackStart(this);
    }

    /** Fades out, then pauses. */
    public void pause() {
        fadeTo(0f, player::pause);
    }

    /** Pauses at once. */
    public void pausePlayback() {
        handler.removeCallbacks(tick);
        player.pause();
    }

    /** Plays on from where it paused, fading in. */
    public void resume() {
        player.play();
        fadeTo(1f, null);
    }

    public void release() {
        handler.removeCallbacks(tick);
        player.release();
    }

    @Override
    public void onMediaEnded() {
        handler.removeCallbacks(tick);
        listener.onTrackEnd(this);
    }

    @Override
    public void onPlayerError(Exception error) {
        handler.removeCallbacks(tick);
        listener.onTrackError(this);
    }

    private void fadeTo(float volume, Runnable then) {
        targetVolume = volume;
        afterFade = then;
        handler.removeCallbacks(tick);
        tick();
    }

    /**
     * One step of the fade, then the check for the crossfade point, which a track fading out to
     * pause, or paused, does not reach. A track shorter than two crossfades plays to its end
     * instead. It keeps ticking while the player plays.
     */
    private void tick() {
        float step = crossFadeDuration > 0L ? (float) TICK_MS / crossFadeDuration : 1f;
        float volume = player.getVolume();
        volume = volume < targetVolume ? Math.min(targetVolume, volume + step) : Math.max(targetVolume, volume - step);
        player.setVolume(volume);
        if (volume == targetVolume && afterFade != null) {
            Runnable then = afterFade;
            afterFade = null;
            then.run();
        }
        long duration = player.getDuration();
        if (!autoEnded && afterFade == null && player.isPlaying() && crossFadeDuration > 0L && duration >= 2 * crossFadeDuration &&
                player.getCurrentPosition() >= duration - crossFadeDuration) {
            autoEnded = true;
            targetVolume = 0f;
            listener.onTrackAutoEnd(this);
        }
        // The listener may have started a fade, and with it the next tick, already.
        handler.removeCallbacks(tick);
        if (player.isPlaying()) {
            handler.postDelayed(tick, TICK_MS);
        }
    }

    /**
     * Hears what the track does. Each call names the TrackPlayer it comes from.
     */
    public interface Listener {
        void onTrackStart(TrackPlayer player);

        void onTrackEnd(TrackPlayer player);

        void onTrackAutoEnd(TrackPlayer player);

        void onTrackError(TrackPlayer player);
    }
}
