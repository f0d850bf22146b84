package com.melrizo.player.vo;

/**
 * A device's record as the CMS keeps it.
 */
public class Device {
    public String deviceName;
    public boolean syncPlay;
    public boolean priorityBackgroundMusic;
    public FeatureRest feature;

    public boolean priorityBackgroundMusic() {
        return priorityBackgroundMusic;
    }
}
