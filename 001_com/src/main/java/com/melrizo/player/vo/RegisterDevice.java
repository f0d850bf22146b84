package com.melrizo.player.vo;

/**
 * What a device sends when it registers.
 */
public class RegisterDevice {
    public String UUID;
    public String secret;
    public String browser;
    public String browserVersion;
    public String typeBuild;
    public String timezone;
    public String deviceTime;
    public String serialNo;
}
