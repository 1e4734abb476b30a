/*
 * Reports a failed track-info lookup. Its run removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info text. It holds only the activity and no other state.
 */
package com.mivorio.dev677517.app697167;

import android.widget.Toast;

final class Audio218834_TrackInfoErrorRunnable implements Runnable {
   final Audio218834 activity;

   Audio218834_TrackInfoErrorRunnable(Audio218834 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed first so it does not stay open after the failure.
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
