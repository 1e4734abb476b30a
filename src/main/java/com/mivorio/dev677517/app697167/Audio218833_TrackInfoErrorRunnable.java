/*
 * Failure path for an Audio218833 lookup. It leaves showingTrackInfo and the trackInfo fields as
 * they were, and only replaces dialog 3 with a long toast.
 */
package com.mivorio.dev677517.app697167;

import android.widget.Toast;

// Shows an error when the track info could not be retrieved
final class Audio218833_TrackInfoErrorRunnable implements Runnable {

	final Audio218833 activity;


	Audio218833_TrackInfoErrorRunnable(Audio218833 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dialog 3 is removed first, so it does not stay open after the failure.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
