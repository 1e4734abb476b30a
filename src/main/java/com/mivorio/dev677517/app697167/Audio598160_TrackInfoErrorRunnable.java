/*
 * Posted when reading track info for the Audio598160 screen fails. It holds only the activity,
 * which serves as the dialog owner and as the Context for the toast.
 */
package com.mivorio.dev677517.app697167;

import android.widget.Toast;

// Runnable that reports that the track info could not be fetched.
final class Audio598160_TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast is shown.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio598160 outer;

    Audio598160_TrackInfoErrorRunnable(Audio598160 activity)
    {

        super();

        outer = activity;

    }
}
