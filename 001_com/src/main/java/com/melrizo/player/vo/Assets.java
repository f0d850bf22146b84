package com.melrizo.player.vo;

import java.util.List;

/**
 * A content asset. A split-screen asset holds zones, an interactive kiosk points at an asset or a
 * playlist, and sensor and ai assets hold trigger rules.
 */
public class Assets {
    public String mAppType;
    public boolean splitScreen;
    public List<Zone> screenZones;
    public String kioskPlayBackType;
    public String currentAssetId;
    public String currentPlaylistId;
    public Assets kioskAsset;
    public Playlists kioskPlaylist;
    public List<TriggerRule> triggerRules;

    public boolean isSplitScreen() {
        return splitScreen;
    }
}
