/*
 * Failure path of a track-info lookup on Audio218828. Unlike the success paths, it does not touch
 * showingTrackInfo or any trackInfo field, so whatever they held before remains.
 */
package com.mivorio.dev677517.app697167;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the track details dialog.
 */
final class Audio218828_TrackInfoErrorRunnable implements Runnable {

    final Audio218828 outer;

    Audio218828_TrackInfoErrorRunnable(Audio218828 parent) {

        this.outer = parent;
    }

    @Override
    public final void run() {

        this.outer.removeDialog(3);

        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
