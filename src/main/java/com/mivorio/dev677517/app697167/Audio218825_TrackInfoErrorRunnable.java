/*
 * Reports a failed track info lookup: dialog 3 is removed from the audio object and a long toast
 * with the unable_to_get_track_info text is shown.
 */
package com.mivorio.dev677517.app697167;

import android.widget.Toast;

final class Audio218825_TrackInfoErrorRunnable implements Runnable {
   final Audio218825 audio;

   Audio218825_TrackInfoErrorRunnable(Audio218825 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Dialog 3 is removed first.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
