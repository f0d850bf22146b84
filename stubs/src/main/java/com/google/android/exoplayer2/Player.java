// Stand-in for the audio player's interface (the device's player); see ExoPlayer for what it does.
package com.google.android.exoplayer2;

/**
 * The player as its users see it: listeners and the repeat mode.
 */
public interface Player {
    /** Adds a listener; it is told on the main looper when the media ends or fails. */
    void addListener(Listener listener);

    /** Sets the repeat mode; 0 is off. */
    void setRepeatMode(int repeatMode);

    /**
     * What a player tells its listeners. Both default to doing nothing.
     */
    interface Listener {
        default void onMediaEnded() {
        }

        default void onPlayerError(Exception error) {
        }
    }
}
