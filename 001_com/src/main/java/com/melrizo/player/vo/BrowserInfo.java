package com.melrizo.player.vo;

/**
 * The WebView package the device shows web content with.
 */
public class BrowserInfo {
    public String name;
    public String version;
}
