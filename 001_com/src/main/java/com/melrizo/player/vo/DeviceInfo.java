package com.melrizo.player.vo;

/**
 * What the device reports about itself. Fields left null are not sent, so a partial update
 * carries only its own fields.
 */
public class DeviceInfo {
    public String localAppVersion;
    public String timezone;
    public String serialNo;
    public Boolean isVolumeFixed;
    public Boolean isPowerDisable;
    public Long usedStorage;
    public Long availableStorage;
    public Long totalMem;
    public String typeBuild;
    public String browser;
    public String browserVersion;
    public String deviceTime;
    public String macAddress;
    public Integer volume;
    public Integer pollingInterval;
    public Integer heartbeatInterval;
}
