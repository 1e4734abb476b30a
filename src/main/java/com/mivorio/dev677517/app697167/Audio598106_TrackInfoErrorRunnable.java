/*
 * Posted by Audio598106 when a track-info lookup cannot produce a result: it drops progress dialog
 * 3 and shows a long failure toast.
 */
package com.mivorio.dev677517.app697167;

import android.widget.Toast;

final class Audio598106_TrackInfoErrorRunnable implements Runnable {
	final Audio598106 owner;

	Audio598106_TrackInfoErrorRunnable(Audio598106 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first so it does not stay up behind the toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
