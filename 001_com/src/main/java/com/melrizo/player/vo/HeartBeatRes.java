package com.melrizo.player.vo;

/**
 * The answer to a heartbeat.
 */
public class HeartBeatRes {
    public boolean isActive;
}
