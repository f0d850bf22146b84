// Stand-in for the audio player's audio attributes; they only travel to the player stand-in.
package com.google.android.exoplayer2.audio;

/**
 * How the audio is meant: its usage and content type.
 */
public class a_2 {
    public final int usage;
    public final int contentType;

    a_2(int usage, int contentType) {
        this.usage = usage;
        this.contentType = contentType;
    }

    /**
     * Builds the attributes.
     */
    public static class e {
        private int usage;
        private int contentType;

        public e f(int usage) {
            this.usage = usage;
            return this;
        }

        public e c(int contentType) {
            this.contentType = contentType;
            return this;
        }

        public a_2 a() {
            return new a_2(usage, contentType);
        }
    }
}
