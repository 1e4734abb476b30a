/*
 * Holds only the owner; unlike the success runnable, it leaves the owner's track fields and
 * infoLoaded as they were.
 */
package com.mivorio.dev677517.app697167;

import android.widget.Toast;

/**
 * On failure it removes dialog 3 and shows a toast. Dialog 2 is not shown.
 */
final class Audio598353_TrackInfoErrorRunnable implements Runnable {
	 Audio598353_TrackInfoErrorRunnable(Audio598353 activity) {
		 owner = activity;
	 }

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio598353 owner;
}
