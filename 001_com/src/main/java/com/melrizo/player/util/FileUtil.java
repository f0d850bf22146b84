package com.melrizo.player.util;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Files of the app.
 */
public class FileUtil {

    /**
     * The name a URL's file has in the cache: a hash of the whole URL, then the URL's file name
     * for whoever reads the folder.
     */
    public static String getCacheKey(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) + "-" +
                (name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
    }
}
