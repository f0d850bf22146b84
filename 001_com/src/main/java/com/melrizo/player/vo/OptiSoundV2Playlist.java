package com.melrizo.player.vo;

import java.util.List;

/**
 * An OptiSound v2 playlist as the CMS returns it.
 */
public class OptiSoundV2Playlist {
    public String name;
    public String lastUpdated;
    public List<Track> tracks;

    /**
     * One track of the playlist; its duration is in milliseconds.
     */
    public static class Track {
        public String assetId;
        public String url;
        public String title;
        public String artist;
        public String album;
        public String source;
        public long duration;
        public boolean explicit;
        public String massiveMusicTrackId;
        public String massiveMusicReleaseId;
    }
}
