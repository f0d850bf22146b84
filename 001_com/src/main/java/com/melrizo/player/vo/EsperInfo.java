package com.melrizo.player.vo;

/**
 * The device-management id of a managed device.
 */
public class EsperInfo {
    public String esperDeviceId;
}
