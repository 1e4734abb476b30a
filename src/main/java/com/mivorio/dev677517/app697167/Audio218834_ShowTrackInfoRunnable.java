/*
 * Fills the activity's track-info fields for one item without any metadata lookup, then shows
 * dialog 2. It removes dialog 3, drops the pending task and calls postTrackInfo before it writes
 * the fields. It takes title and description from the item.
 */
package com.mivorio.dev677517.app697167;

final class Audio218834_ShowTrackInfoRunnable implements Runnable {
   final AudioItem item;
   final Audio218834 activity;

   Audio218834_ShowTrackInfoRunnable(Audio218834 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.clearTrackInfoTask();
      this.activity.postTrackInfo();
      this.activity.trackInfoTitle = this.item.title;
      // Only the item's own title and description are known here. The other four fields are
      // emptied so that no text from an earlier track is left.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.resetTrackInfoScroll();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
