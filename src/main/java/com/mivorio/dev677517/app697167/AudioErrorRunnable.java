/*
 * A Runnable that closes dialog 3 on the given Audio218827 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev677517.app697167;

import android.widget.Toast;

final class AudioErrorRunnable implements Runnable {
	final Audio218827 outer;
	
	AudioErrorRunnable(Audio218827 audio) {
		outer = audio;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
