package com.melrizo.player.vo;

/**
 * Something that points at an asset or a playlist, and holds it once fetched.
 */
public class Resource {
    public String currentType;
    public String currentAssetId;
    public String currentPlaylistId;
    public Assets asset;
    public Playlists playlist;
}
