/*
 * Posted by Audio218835 when a track-info lookup fails: it takes down progress dialog 3 and shows
 * the failure toast.
 */
package com.mivorio.dev677517.app697167;

import android.widget.Toast;

final class Audio218835_TrackInfoErrorRunnable implements Runnable {
      final Audio218835 activity;

      Audio218835_TrackInfoErrorRunnable(Audio218835 activity) {
         this.activity = activity;
      }

      @Override
      public final void run() {
         this.activity.removeDialog(3);
         // Closes dialog 3 and shows a long toast. No fields are reset.
         Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
   }
