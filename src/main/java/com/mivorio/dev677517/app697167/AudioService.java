package com.mivorio.dev677517.app697167;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {

    /**
     * Called by the PlaylistManagers on their worker thread with a playlist just loaded FRESH,
     * before the LOADED broadcast.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * Called by the PlaylistManagers on their worker thread with the playlist as it was before
     * expansion: the list with its id is being replaced.
     */
    public static void onPlaylistExpanded(Playlist source) {
    }

    /** Player state, also kept in Playlist.playerState and saved by name: never rename. */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
