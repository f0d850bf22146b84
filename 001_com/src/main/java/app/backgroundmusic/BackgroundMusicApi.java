package app.backgroundmusic;

import api.ApiClient;

import com.google.gson.reflect.TypeToken;
import com.melrizo.player.vo.BackgroundMusicAsset;
import com.melrizo.player.vo.OptiSoundV2Playlist;

import io.reactivex.rxjava3.core.Single;

import java.util.List;

import com.google.gson.Gson;

/**
 * The CMS's background music routes, at the api_url setting.
 */
public class BackgroundMusicApi {
    private static final Gson jsonParser = new Gson();

    public static Single<BackgroundMusicAsset> getAsset(String assetId) {
        return ApiClient.request("GET", "/api/v2/assets/" + assetId, null)
                .map(body -> jsonParser.fromJson(body, BackgroundMusicAsset.class));
    }

    /** The route answers with a list of playlists; the manager plays the first. */
    public static Single<List<OptiSoundV2Playlist>> getOptiSoundPlaylists(String playlistId) {
        return ApiClient.request("GET", "/api/v2/optisound/playlists/" + playlistId, null)
                .map(body -> jsonParser.<List<OptiSoundV2Playlist>>fromJson(body, new TypeToken<List<OptiSoundV2Playlist>>() {
                }.getType()));
    }
}
