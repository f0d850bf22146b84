// Stand-in for the audio player's audio attributes; they only travel to the player stand-in.
package com.google.android.exoplayer2.audio;

/**
 * How the audio is meant: its usage and content type.
 */
public class AudioAttributes {
    public final int usage;
    public final int contentType;

    AudioAttributes(int usage, int contentType) {
        this.usage = usage;
        this.contentType = contentType;
    }

    /**
     * Builds the attributes.
     */
    public static class Builder {
        private int usage;
        private int contentType;

        public Builder setUsage(int usage) {
            this.usage = usage;
            return this;
        }

        public Builder setContentType(int contentType) {
            this.contentType = contentType;
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes(usage, contentType);
        }
    }
}
