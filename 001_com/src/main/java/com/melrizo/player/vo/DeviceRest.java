package com.melrizo.player.vo;

/**
 * The device record as the CMS returns it.
 */
public class DeviceRest extends Device {
}
