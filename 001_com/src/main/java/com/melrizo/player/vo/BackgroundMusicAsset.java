package com.melrizo.player.vo;

import java.util.List;

/**
 * A background music asset: a list of songs. A v2 playlist is mapped to one of these.
 */
public class BackgroundMusicAsset {
    public String assetId;
    public String lastUpdated;
    public String playlistName;
    public List<Item> songs;

    /**
     * One song: where it is, and what is known of it.
     */
    public static class Item {
        public String path;
        public String trackAssetId;
        public Meta meta;
        public Metadata metadata;
    }

    /**
     * What a song is, as the playback analytics report it.
     */
    public static class Meta {
        public String title;
        public String artist;
        public String album;
        public String source;
        public String massiveMusicTrackId;
        public String massiveMusicReleaseId;
    }

    /**
     * The song's file: its length in milliseconds.
     */
    public static class Metadata {
        public double length;
    }
}
