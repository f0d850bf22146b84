package com.melrizo.player.vo;

/**
 * One zone of a split-screen asset.
 */
public class Zone extends Resource {
}
