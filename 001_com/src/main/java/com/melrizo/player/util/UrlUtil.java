package com.melrizo.player.util;

import java.util.Locale;

/**
 * URLs of the app's media.
 */
public class UrlUtil {

    /**
     * A live stream rather than a file: an HLS or M3U/PLS playlist, or an RTSP/RTMP address.
     * It cannot be downloaded whole.
     */
    public static boolean isStreamUrl(String url) {
        return url.toLowerCase(Locale.ROOT).matches("(rtsp|rtmp)://.*|[^?#]*\\.(m3u8?|pls)([?#].*)?");
    }
}
