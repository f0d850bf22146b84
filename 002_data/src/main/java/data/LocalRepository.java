package data;

import android.content.Context;
import android.content.SharedPreferences;

import com.melrizo.player.vo.BackgroundMusicAsset;
import com.melrizo.player.vo.DeviceConfig;

import io.reactivex.rxjava3.core.Single;

import com.google.gson.Gson;

/**
 * What the device keeps across restarts: the last background music asset, as JSON in its own
 * SharedPreferences.
 */
public class LocalRepository {
    private static final String BACKGROUND_MUSIC_ASSET = "backgroundMusicAsset";

    private final Gson jsonParser = new Gson();
    private final SharedPreferences preferences;

    public LocalRepository(Context context) {
        this.preferences = context.getSharedPreferences("local_repository", Context.MODE_PRIVATE);
    }

    /** Saves the asset, in place of the one before, when subscribed; emits the asset. */
    public Single<BackgroundMusicAsset> saveBackgroundMusicAsset(BackgroundMusicAsset asset) {
        return Single.fromCallable(() -> {
            preferences.edit().putString(BACKGROUND_MUSIC_ASSET, jsonParser.toJson(asset)).commit();
            return asset;
        });
    }

    /** The saved asset, or null. */
    public BackgroundMusicAsset getBackgroundMusicAsset() {
        String json = preferences.getString(BACKGROUND_MUSIC_ASSET, null);
        return json == null ? null : jsonParser.fromJson(json, BackgroundMusicAsset.class);
    }

    /** The polling intervals; nothing sets them yet, so they are the defaults. */
    public DeviceConfig getDeviceConfig() {
        return new DeviceConfig();
    }
}
