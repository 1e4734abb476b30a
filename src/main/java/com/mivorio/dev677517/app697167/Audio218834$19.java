package com.mivorio.dev677517.app697167;

import android.widget.Toast;

final class Audio218834$19 implements Runnable {
   final Audio218834 this$0;

   Audio218834$19(Audio218834 activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed first so it does not stay open after the failure.
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
