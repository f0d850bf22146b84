/*
 * Holds one playback record and converts it three ways: Gson JSON for posting, a CSV row for the
 * file store, and back from a stored CSV row. The constructor fills device and environment fields;
 * callers then set identity and track fields, call setTimes, and call computeCompletion last
 * because it reads what setTimes and the track duration fill in. csvHeader, toCsvRow and
 * fromCsvLine share one 31-column order, so a column added to one must go at the same position in
 * all three.
 */
package com.melrizo.player.util.backgroundmusic.analytics;

import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import com.google.gson.Gson;

public class PlaybackEvent {
    private static final Gson jsonSerializer = new Gson();
    /**
     * Instants are written in UTC with a literal 'Z'; the static block sets the zone once on this
     * shared instance.
     */
    private static final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    static {
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    // Device identification
    public String deviceId;
    public String accountId;
    public String deviceName;
    public String massiveMusicUserId;

    // Track info
    public String trackName;
    public String artistName;
    public String trackAlbum;
    /**
     * Whole seconds; 0 means unknown and disables completion.
     */
    public long trackDuration;
    public String trackSource;
    public String trackAssetId;
    public String massiveMusicTrackId;
    public String massiveMusicReleaseId;

    // Station / playlist context
    public String stationAssetId;
    public String stationName;
    public String stationPlaylistId;
    public String stationPlaylistName;

    // Playback details
    public String playbackStartTime;
    public String playbackEndTime;
    public long durationPlayed;
    public String endReason;

    // Context
    public final String playbackType = "station";
    public String playMode;
    /**
     * The final constant fields go to JSON and CSV but are never read back; a parsed event gets
     * the same values from its initializers.
     */
    public final String clientPlatform = "acmeplay";
    public final String clientVersion = "v2";
    public final String deviceOs = "android";
    public String deviceOsVersion;
    public String deviceModel;
    public String deviceManufacturer;
    public String appVersion;
    public String timezone;

    // Computed
    public Double completionPercentage;

    /**
     * Fills fields from the device running this code; fromCsvLine overwrites them with the stored
     * values.
     */
    public PlaybackEvent() {
        deviceOsVersion = String.valueOf(Build.VERSION.SDK_INT);
        deviceModel = Build.MODEL;
        deviceManufacturer = Build.MANUFACTURER;
        appVersion = "5.19.28";
        timezone = TimeZone.getDefault().getID();
    }

    /**
     * End time is start plus duration; durationPlayed truncates, so 90,500 ms gives 90.
     */
    public void setTimes(long startMs, long durationMs) {
        playbackStartTime = isoFormat.format(new Date(startMs));
        playbackEndTime = isoFormat.format(new Date(startMs + durationMs));
        durationPlayed = durationMs / 1000; // convert to seconds
    }

    /**
     * Gives the played share of the track, capped at 100 and rounded to two places: 107 of 215 s
     * gives 49.767 and then 49.77, and 250 of 215 gives 100.0. Either value at zero leaves null,
     * which writes an empty CSV column and, under Gson's defaults, no JSON field.
     */
    public void computeCompletion() {
        if (durationPlayed > 0 && trackDuration > 0) {
            double pct = (double) durationPlayed / (double) trackDuration * 100.0;
            if (pct > 100.0) pct = 100.0;
            completionPercentage = Math.round(pct * 100.0) / 100.0;
        } else {
            completionPercentage = null;
        }
    }

    /**
     * Null becomes empty; a value holding a comma, quote or newline is quoted with inner quotes
     * doubled, so a "b", c becomes "a ""b"", c". Null and empty both write as empty, and
     * fromCsvLine reads empty back as null.
     */
    private static String escapeCsv(String value) {
        if (value == null) return "";
        if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    public static String csvHeader() {
        return "deviceId,accountId,playbackStartTime,playbackEndTime,durationPlayed,endReason," +
            "deviceName,massiveMusicTrackId,massiveMusicReleaseId,trackName,artistName,trackAlbum," +
            "trackDuration,massiveMusicUserId,trackSource,trackAssetId,stationAssetId,stationName," +
            "stationPlaylistId,stationPlaylistName,playbackType,playMode,clientPlatform,clientVersion," +
            "deviceOs,deviceOsVersion,deviceModel,deviceManufacturer,appVersion,timezone,completionPercentage";
    }

    /**
     * Numbers are written unescaped; the order must match csvHeader.
     */
    public String toCsvRow() {
        return String.join(",",
            escapeCsv(deviceId),
            escapeCsv(accountId),
            escapeCsv(playbackStartTime),
            escapeCsv(playbackEndTime),
            String.valueOf(durationPlayed),
            escapeCsv(endReason),
            escapeCsv(deviceName),
            escapeCsv(massiveMusicTrackId),
            escapeCsv(massiveMusicReleaseId),
            escapeCsv(trackName),
            escapeCsv(artistName),
            escapeCsv(trackAlbum),
            String.valueOf(trackDuration),
            escapeCsv(massiveMusicUserId),
            escapeCsv(trackSource),
            escapeCsv(trackAssetId),
            escapeCsv(stationAssetId),
            escapeCsv(stationName),
            escapeCsv(stationPlaylistId),
            escapeCsv(stationPlaylistName),
            escapeCsv(playbackType),
            escapeCsv(playMode),
            escapeCsv(clientPlatform),
            escapeCsv(clientVersion),
            escapeCsv(deviceOs),
            escapeCsv(deviceOsVersion),
            escapeCsv(deviceModel),
            escapeCsv(deviceManufacturer),
            escapeCsv(appVersion),
            escapeCsv(timezone),
            completionPercentage != null ? String.valueOf(completionPercentage) : ""
        );
    }

    /**
     * Gson skips static fields, so the JSON holds only instance fields, the constant ones
     * included.
     */
    public String toJson() {
        return jsonSerializer.toJson(this);
    }

    /**
     * Returns null when fewer than 30 columns parse, and the uploader skips such rows; the 31st
     * column, completion, is optional and is kept as stored rather than recomputed. Unparseable
     * numbers become 0, and an unparseable completion stays null instead of failing the row.
     */
    public static PlaybackEvent fromCsvLine(String line) {
        String[] parts = splitCsvLine(line);
        if (parts.length < 30) return null;

        PlaybackEvent event = new PlaybackEvent();
        event.deviceId = emptyToNull(parts[0]);
        event.accountId = emptyToNull(parts[1]);
        event.playbackStartTime = emptyToNull(parts[2]);
        event.playbackEndTime = emptyToNull(parts[3]);
        event.durationPlayed = parseLongOrZero(parts[4]);
        event.endReason = emptyToNull(parts[5]);
        event.deviceName = emptyToNull(parts[6]);
        event.massiveMusicTrackId = emptyToNull(parts[7]);
        event.massiveMusicReleaseId = emptyToNull(parts[8]);
        event.trackName = emptyToNull(parts[9]);
        event.artistName = emptyToNull(parts[10]);
        event.trackAlbum = emptyToNull(parts[11]);
        event.trackDuration = parseLongOrZero(parts[12]);
        event.massiveMusicUserId = emptyToNull(parts[13]);
        event.trackSource = emptyToNull(parts[14]);
        event.trackAssetId = emptyToNull(parts[15]);
        event.stationAssetId = emptyToNull(parts[16]);
        event.stationName = emptyToNull(parts[17]);
        event.stationPlaylistId = emptyToNull(parts[18]);
        event.stationPlaylistName = emptyToNull(parts[19]);
        // parts[20] = playbackType (always "station")
        event.playMode = emptyToNull(parts[21]);
        // parts[22] = clientPlatform (always "acmeplay")
        // parts[23] = clientVersion (always "v2")
        // parts[24] = deviceOs (always "android")
        event.deviceOsVersion = emptyToNull(parts[25]);
        event.deviceModel = emptyToNull(parts[26]);
        event.deviceManufacturer = emptyToNull(parts[27]);
        event.appVersion = emptyToNull(parts[28]);
        event.timezone = emptyToNull(parts[29]);
        if (parts.length > 30) {
            String pct = emptyToNull(parts[30]);
            if (pct != null) {
                try { event.completionPercentage = Double.parseDouble(pct); } catch (Exception ignored) {}
            }
        }
        return event;
    }

    private static String emptyToNull(String s) {
        return (s == null || s.isEmpty()) ? null : s;
    }

    private static long parseLongOrZero(String s) {
        try { return Long.parseLong(s); } catch (Exception e) { return 0; }
    }

    /**
     * Splits on commas outside quotes; inside quotes a doubled quote yields one quote, and outside
     * quotes a quote opens a quoted run even mid-field. The last field is always added, so an
     * empty line gives one field; for example, a,"b,""c""",d splits into a, b,"c" and d.
     */
    private static String[] splitCsvLine(String line) {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (inQuotes) {
                if (c == '"') {
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        current.append('"');
                        i++;
                    } else {
                        inQuotes = false;
                    }
                } else {
                    current.append(c);
                }
            } else {
                if (c == '"') {
                    inQuotes = true;
                } else if (c == ',') {
                    result.add(current.toString());
                    current.setLength(0);
                } else {
                    current.append(c);
                }
            }
        }
        result.add(current.toString());
        return result.toArray(new String[0]);
    }
}
