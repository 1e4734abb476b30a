package com.mivorio.dev677517.app697167;

import android.widget.Toast;

final class Audio218835$19 implements Runnable {
      final Audio218835 this$0;

      Audio218835$19(Audio218835 activity) {
         this.this$0 = activity;
      }

      @Override
      public final void run() {
         this.this$0.removeDialog(3);
         // Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG). No fields are reset.
         Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
      }
   }
