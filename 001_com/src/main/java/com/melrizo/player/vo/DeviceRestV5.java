package com.melrizo.player.vo;

/**
 * The device record as the v5 route returns it.
 */
public class DeviceRestV5 extends DeviceRest {
}
