/*
 * Turns a playlist fetched from the OptiSound v2 route into a BackgroundMusicAsset. It copies the
 * playlist's name and update time, then turns each kept track into a song whose path is the track
 * URL and whose meta and metadata carry the track's details.
 */
package app.backgroundmusic;

import com.melrizo.player.vo.BackgroundMusicAsset;
import com.melrizo.player.vo.OptiSoundV2Playlist;

import java.util.ArrayList;

/**
 * Maps an OptiSound v2 playlist to the asset the manager plays.
 */
public class PlaylistMapper {

    /**
     * Explicit tracks are dropped unless allowExplicit. The asset id is left for the caller.
     */
    public static BackgroundMusicAsset toAsset(OptiSoundV2Playlist playlist, boolean allowExplicit) {
        BackgroundMusicAsset asset = new BackgroundMusicAsset();
        asset.playlistName = playlist.name;
        asset.lastUpdated = playlist.lastUpdated;
        asset.songs = new ArrayList<>();
        for (OptiSoundV2Playlist.Track track : playlist.tracks) {
            // With allowExplicit false, three tracks whose second is explicit give two songs, the
            // first and third, in their order; an empty or all-explicit playlist gives an empty
            // songs list.
            if (track.explicit && !allowExplicit) {
                continue;
            }
            BackgroundMusicAsset.Item song = new BackgroundMusicAsset.Item();
            song.path = track.url;
            song.trackAssetId = track.assetId;
            song.meta = new BackgroundMusicAsset.Meta();
            song.meta.title = track.title;
            song.meta.artist = track.artist;
            song.meta.album = track.album;
            song.meta.source = track.source;
            song.meta.massiveMusicTrackId = track.massiveMusicTrackId;
            song.meta.massiveMusicReleaseId = track.massiveMusicReleaseId;
            song.metadata = new BackgroundMusicAsset.Metadata();
            song.metadata.length = track.duration;
            asset.songs.add(song);
        }
        return asset;
    }
}
