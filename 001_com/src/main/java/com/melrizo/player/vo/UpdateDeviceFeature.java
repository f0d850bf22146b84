package com.melrizo.player.vo;

/**
 * A change of a device's features.
 */
public class UpdateDeviceFeature {
    public FeatureRest feature;
}
