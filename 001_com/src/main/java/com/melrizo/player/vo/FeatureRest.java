/*
 * Gson fills these public fields by name from the device JSON, so each field name must match its
 * key. A key the JSON leaves out keeps a boolean false and a string or object null.
 */
package com.melrizo.player.vo;

/**
 * A device's feature settings: the legacy background music asset and the OptiSound v2 playlist.
 */
public class FeatureRest {
    public boolean backgroundMusic;
    public String backgroundMusicAssetId;
    public boolean backgroundMusicShuffle;
    public boolean backgroundMusicCrossFade;
    public boolean backgroundMusicEnableStream;
    public OptisoundV2 optisoundV2;

    /**
     * Null when the JSON has no optisoundV2 object. The tests set enabled and playlistId, and the
     * playlist is then asked for under /api/v2/optisound/playlists/ followed by that id.
     */
    public static class OptisoundV2 {
        public boolean enabled;
        public String playlistId;
        public boolean shuffle;
        public boolean crossFade;
        public String stationId;
        public String stationName;
        public String accountId;
        public String massiveMusicUserId;
        public String lastUpdateDate;
        public boolean allowExplicit;
    }
}
