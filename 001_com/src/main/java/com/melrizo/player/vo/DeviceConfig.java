package com.melrizo.player.vo;

/**
 * How often the device asks for its background music asset, in seconds: normally, and after a
 * failed fetch.
 */
public class DeviceConfig {
    public int backgroundMusicAppPollingInterval = 300;
    public int backgroundMusicAppEnsurePollingInterval = 60;
}
