/*
 * Error counterpart of the Audio218829 track-info helpers. It changes no trackInfo field and no
 * flag, only the dialog and a toast.
 */
package com.mivorio.dev677517.app697167;

import android.widget.Toast;

final class Audio218829_TrackInfoErrorRunnable implements Runnable {
  final Audio218829 owner;

  Audio218829_TrackInfoErrorRunnable(Audio218829 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    // Closes dialog 3 and shows a long toast instead of dialog 2.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
