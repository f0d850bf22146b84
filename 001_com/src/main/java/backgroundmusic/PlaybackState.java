package backgroundmusic;

/**
 * What the background music is playing.
 */
public class PlaybackState {

    /**
     * One track as the playback analytics report it. The duration is in milliseconds.
     */
    public static class Track {
        public String trackName;
        public String artistName;
        public String trackAlbum;
        public String trackSource;
        public String trackAssetId;
        public String massiveMusicTrackId;
        public String massiveMusicReleaseId;
        public long trackDuration;
    }
}
