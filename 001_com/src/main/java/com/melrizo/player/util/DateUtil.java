package com.melrizo.player.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times as the device reports and shows them.
 */
public class DateUtil {
    /** The device's local time now, ISO 8601 with its offset. */
    public static String currentTime() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date());
    }

    /** A time of day for a label. */
    public static String formatTime(long millis) {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(millis));
    }
}
