package com.melrizo.player.vo;

/**
 * A device's provisioning settings.
 */
public class ProvisioningCfg {
    public String config;
}
