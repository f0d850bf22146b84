package com.melrizo.player.vo;

/**
 * Names the device in its requests.
 */
public class DeviceRequest {
    public final String UUID;

    public DeviceRequest(String uuid) {
        this.UUID = uuid;
    }
}
