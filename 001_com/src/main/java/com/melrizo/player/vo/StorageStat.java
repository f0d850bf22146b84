package com.melrizo.player.vo;

/**
 * Used and available bytes of the app's storage.
 */
public class StorageStat {
    public long used;
    public long available;
}
