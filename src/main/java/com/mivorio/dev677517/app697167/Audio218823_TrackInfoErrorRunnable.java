/*
 * Reports a failed track-info lookup on the activity it holds. Running it ends the wait shown by
 * dialog 3 and tells the user through a long toast that no info could be had.
 */
package com.mivorio.dev677517.app697167;

import android.widget.Toast;

final class Audio218823_TrackInfoErrorRunnable implements Runnable {
    final Audio218823 audio;

    Audio218823_TrackInfoErrorRunnable(Audio218823 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Only dismisses dialog 3 and shows a toast. No track fields change.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
