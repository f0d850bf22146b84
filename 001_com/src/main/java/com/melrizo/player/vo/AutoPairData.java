package com.melrizo.player.vo;

/**
 * What a device sends to pair itself.
 */
public class AutoPairData {
    public String code;
}
