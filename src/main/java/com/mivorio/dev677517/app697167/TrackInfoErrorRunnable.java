/*
 * Removes dialog 3 from the given Audio598348 and shows a long toast saying track information
 * could not be fetched.
 */
package com.mivorio.dev677517.app697167;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	private final Audio598348 outer;

	TrackInfoErrorRunnable(Audio598348 audio)
	{
		this.outer = audio;
	}

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
