// Stand-in for the audio player: no decoding and no sound; it keeps the player's state and prints what a listener would hear.
package com.google.android.exoplayer2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.audio.AudioAttributes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The player: it keeps the media it was given, its play/pause state, volume and position, which
 * advances with the main looper's clock while playing. A local WAV file's length comes from its
 * header; other media has no known length and plays until stopped; a missing file is a player
 * error. Listeners hear of the end and of errors on the main looper. Each player prints, with its
 * number, what it plays, pauses, fades and stops.
 */
public class ExoPlayer implements Player {
    /** A length that is not known. */
    public static final long UNKNOWN = -1L;

    private static int count;

    private final int number = ++count;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.Listener> listeners = new ArrayList<>();
    private Uri media;
    private long length = UNKNOWN;
    private long position;
    private long playingSince;
    private boolean playing;
    private boolean failed;
    private float volume = 1f;
    private int fading;

    /**
     * Builds a player.
     */
    public static class Builder {
        public Builder(Context context) {
        }

        public ExoPlayer build() {
            return new ExoPlayer();
        }
    }

    /** The audio attributes and whether to take audio focus: there is no audio to route here. */
    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
    }

    @Override
    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    /** Only repeat off (0) is played: the media stops at its end. */
    @Override
    public void setRepeatMode(int repeatMode) {
    }

    /** Takes new media; whatever played before stops. */
    public void setMedia(Uri uri) {
        stop();
        media = uri;
        length = UNKNOWN;
        position = 0L;
        failed = false;
    }

    /** Reads the media's length; a missing local file fails the player. */
    public void prepare() {
        if (!"file".equals(media.getScheme())) {
            return;
        }
        try {
            length = wavLength(new File(media.getPath()));
        } catch (IOException e) {
            failed = true;
            print("error, no such file:");
            // A player takes a moment to open its media, so the error comes a little later.
            handler.postDelayed(() -> listeners.forEach(l -> l.onPlayerError(e)), 10L);
        }
    }

    public void seekTo(long positionMs) {
        position = positionMs;
    }

    public void play() {
        if (playing || failed || media == null) {
            return;
        }
        playing = true;
        playingSince = SystemClock.uptimeMillis();
        print("play from " + seconds(position) + (length == UNKNOWN ? " (length unknown)" : " of " + seconds(length)));
        if (length != UNKNOWN) {
            handler.postDelayed(this::onEnd, Math.max(0L, length - position));
        }
    }

    public void pause() {
        if (playing) {
            position = getCurrentPosition();
            playing = false;
            handler.removeCallbacksAndMessages(null);
            print("pause at " + seconds(position));
        }
    }

    public void stop() {
        if (playing) {
            position = getCurrentPosition();
            playing = false;
            print("stop at " + seconds(position));
        }
        handler.removeCallbacksAndMessages(null);
    }

    public void release() {
        stop();
        listeners.clear();
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Prints where an audible fade starts: while playing, a step between silence and full volume
     * that turns direction.
     */
    public void setVolume(float value) {
        int direction = Float.compare(value, volume);
        boolean partial = value > 0f && value < 1f;
        if (playing && partial && direction != 0 && direction != fading) {
            print("fade " + (direction < 0 ? "out" : "in"));
        }
        fading = partial ? direction : 0;
        volume = value;
    }

    public float getVolume() {
        return volume;
    }

    public long getCurrentPosition() {
        long now = playing ? position + SystemClock.uptimeMillis() - playingSince : position;
        return length == UNKNOWN ? now : Math.min(now, length);
    }

    /** The media's length in ms, or UNKNOWN. */
    public long getDuration() {
        return length;
    }

    private void onEnd() {
        position = length;
        playing = false;
        print("end");
        new ArrayList<>(listeners).forEach(Player.Listener::onMediaEnded);
    }

    private void print(String what) {
        System.out.println("player " + number + ": " + what + " " + (media == null ? "" : media.getLastPathSegment()));
    }

    private static String seconds(long ms) {
        return String.format(Locale.ROOT, "%.3f s", ms / 1000.0);
    }

    /** A WAV file's length from its "fmt " and "data" chunks; UNKNOWN for anything else. */
    private static long wavLength(File file) throws IOException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        byte[] head = new byte[(int) Math.min(file.length(), 4096L)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.readFully(head);
        }
        ByteBuffer buffer = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        if (head.length < 12 || !new String(head, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
            return UNKNOWN;
        }
        long byteRate = 0L;
        int p = 12;
        while (p + 8 <= head.length) {
            String chunk = new String(head, p, 4, StandardCharsets.US_ASCII);
            long size = buffer.getInt(p + 4) & 0xFFFFFFFFL;
            if (chunk.equals("fmt ")) {
                byteRate = buffer.getInt(p + 16);
            } else if (chunk.equals("data") && byteRate > 0) {
                return size * 1000L / byteRate;
            }
            // Chunks are padded to an even size.
            p += 8 + (int) Math.min(size + (size & 1), head.length);
        }
        return UNKNOWN;
    }
}
