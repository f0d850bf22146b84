package com.melrizo.player.vo;

import java.util.List;

/**
 * A playlist of assets.
 */
public class Playlists {
    public List<Assets> assets;
}
