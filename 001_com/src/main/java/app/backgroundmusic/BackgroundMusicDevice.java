/*
 * Holds one device's background-music settings in final fields, so any change to the settings
 * means building a new instance. fromDevice builds it from a Device and its feature flags. It
 * picks the enabled OptiSound v2 playlist settings first and the legacy asset settings second. It
 * returns null when priority is off, data is missing, or the chosen kind has no id. equals and
 * hashCode look at the same subset of fields.
 */
package app.backgroundmusic;

import android.text.TextUtils;

import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.FeatureRest;

import java.util.Objects;

public class BackgroundMusicDevice {
    /**
     * Copied from device.priorityBackgroundMusic(), not from the priorityBgMusic argument of
     * fromDevice.
     */
    public final boolean priorityBackgroundMusic;
    /**
     * For v2 settings this holds the playlist id, so the manager's assetId checks and fetches work
     * the same way for both kinds.
     */
    public final String assetId;
    /**
     * fromDevice always sets this to false for v2 settings, whatever device.syncPlay says.
     */
    public final boolean syncPlay;
    public final boolean shuffle;
    public final boolean crossFade;
    /**
     * fromDevice sets 3000 for both kinds.
     */
    public final long crossFadeDuration;
    /**
     * Boxed, but both constructors take a primitive boolean, so it is never null and unboxing it
     * cannot fail.
     */
    public final Boolean enableStream;

    // OptiSound v2 fields
    public final boolean isV2;
    /**
     * Only the v2 path of fromDevice fills these; the legacy constructor leaves the strings null
     * and allowExplicit false.
     */
    public final String stationId;
    public final String stationName;
    public final String accountId;
    public final String massiveMusicUserId;
    public final String lastUpdateDate;
    public final boolean allowExplicit;

    public BackgroundMusicDevice(boolean priorityBackgroundMusic, String assetId, boolean syncPlay, boolean shuffle, boolean crossFade, long crossFadeDuration, boolean enableStream) {
        // Legacy settings: isV2 is false, every v2 string is null and allowExplicit is false.
        this(priorityBackgroundMusic, assetId, syncPlay, shuffle, crossFade, crossFadeDuration, enableStream, false, null, null, null, null, null, false);
    }

    public BackgroundMusicDevice(boolean priorityBackgroundMusic, String assetId, boolean syncPlay, boolean shuffle, boolean crossFade, long crossFadeDuration, boolean enableStream, boolean isV2, String stationId, String stationName, String accountId, String massiveMusicUserId, String lastUpdateDate, boolean allowExplicit) {
        this.priorityBackgroundMusic = priorityBackgroundMusic;
        this.assetId = assetId;
        this.syncPlay = syncPlay;
        this.shuffle = shuffle;
        this.crossFade = crossFade;
        this.crossFadeDuration = crossFadeDuration;
        this.enableStream = enableStream;
        this.isV2 = isV2;
        this.stationId = stationId;
        this.stationName = stationName;
        this.accountId = accountId;
        this.massiveMusicUserId = massiveMusicUserId;
        this.lastUpdateDate = lastUpdateDate;
        this.allowExplicit = allowExplicit;
    }

    static BackgroundMusicDevice fromDevice(Device device, boolean priorityBgMusic) {
        // Without the priority flag, a device or its feature object, no settings exist and the
        // caller gets null.
        if (priorityBgMusic && device != null && device.feature != null) {
            // An enabled v2 feature takes precedence: when its playlistId is empty the method
            // returns null below rather than falling back to the legacy settings.
            if (device.feature.optisoundV2 != null && device.feature.optisoundV2.enabled) {
                if (!TextUtils.isEmpty(device.feature.optisoundV2.playlistId)) {
                    boolean enableStream = device.feature.backgroundMusicEnableStream;
                    // The playlistId becomes assetId, and syncPlay is fixed to false.
                    return new BackgroundMusicDevice(
                            device.priorityBackgroundMusic(),
                            device.feature.optisoundV2.playlistId,
                            false,
                            device.feature.optisoundV2.shuffle,
                            device.feature.optisoundV2.crossFade,
                            3000L,
                            enableStream,
                            true, // isV2
                            device.feature.optisoundV2.stationId,
                            device.feature.optisoundV2.stationName,
                            device.feature.optisoundV2.accountId,
                            device.feature.optisoundV2.massiveMusicUserId,
                            device.feature.optisoundV2.lastUpdateDate,
                            device.feature.optisoundV2.allowExplicit
                    );
                }
                return null;
            }

            // Legacy playback needs both the backgroundMusic flag and a non-empty asset id;
            // otherwise it falls through to null.
            if (device.feature.backgroundMusic && !TextUtils.isEmpty(device.feature.backgroundMusicAssetId)) {
                boolean syncPlay = device.syncPlay;
                FeatureRest feature = device.feature;
                String assetId = feature.backgroundMusicAssetId;
                boolean shuffle = feature.backgroundMusicShuffle;
                boolean crossFade = feature.backgroundMusicCrossFade;
                boolean stream = feature.backgroundMusicEnableStream;
                return new BackgroundMusicDevice(device.priorityBackgroundMusic(),
                        assetId,
                        syncPlay,
                        shuffle,
                        crossFade,
                        3000L,
                        stream);
            }
        }

        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BackgroundMusicDevice that = (BackgroundMusicDevice) o;
        // Only the playback fields, assetId and lastUpdateDate count here. Two settings that
        // differ only in enableStream, the station or account fields, or allowExplicit are equal.
        return priorityBackgroundMusic == that.priorityBackgroundMusic && syncPlay == that.syncPlay && shuffle == that.shuffle && crossFade == that.crossFade && crossFadeDuration == that.crossFadeDuration && isV2 == that.isV2 && Objects.equals(assetId, that.assetId) && Objects.equals(lastUpdateDate, that.lastUpdateDate);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal objects get equal hashes.
        return Objects.hash(priorityBackgroundMusic, assetId, syncPlay, shuffle, crossFade, crossFadeDuration, isV2, lastUpdateDate);
    }

    @Override
    public String toString() {
        // Leaves out stationName, the account and user ids, lastUpdateDate, enableStream and
        // allowExplicit.
        return "BackgroundMusicDevice{priorityBackgroundMusic=" + priorityBackgroundMusic + ", assetId='" + assetId + "', syncPlay=" + syncPlay + ", shuffle=" + shuffle + ", crossFade=" + crossFade + ", crossFadeDuration=" + crossFadeDuration + ", isV2=" + isV2 + ", stationId='" + stationId + "'}";
    }
}
