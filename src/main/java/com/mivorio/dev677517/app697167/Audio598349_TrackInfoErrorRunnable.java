/*
 * Posted when reading track info for the Audio598349 activity fails. The activity serves as both
 * the dialog owner and the toast's Context, so run belongs on the UI thread.
 */
package com.mivorio.dev677517.app697167;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast instead of track info.
 */
final class Audio598349_TrackInfoErrorRunnable implements Runnable {
	final Audio598349 activity;

	Audio598349_TrackInfoErrorRunnable(Audio598349 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
