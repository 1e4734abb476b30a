package com.mivorio.dev677517.app697167;

import android.widget.Toast;

// Shows an error when the track info could not be retrieved
final class Audio218833$19 implements Runnable {

	final Audio218833 this$0;


	Audio218833$19(Audio218833 this$0) {
		super();
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, so it does not stay open
		// after the failure.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
