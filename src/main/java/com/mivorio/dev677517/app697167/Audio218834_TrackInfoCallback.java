/*
 * Receives tags read from one item's audio and shows them in dialog 2. It removes dialog 3, drops
 * the finished task, copies artist, album and year from the result, and takes title and
 * description from the item. It then sets showingTrackInfo, calls postTrackInfo and shows the
 * dialog.
 */
package com.mivorio.dev677517.app697167;

final class Audio218834_TrackInfoCallback implements TrackInfoListener {
   final AudioItem item;
   final Audio218834 activity;

   Audio218834_TrackInfoCallback(Audio218834 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before any field is written, the same first step the show runnable
      // takes.
      this.activity.removeDialog(3);
      this.activity.clearTrackInfoTask();
      this.activity.trackInfoTitle = this.item.title;
      // A null info still shows the dialog, with artist, album and year blank.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // Shoutcast is always cleared. Title and description always come from the item, never from
      // the loaded info.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.resetTrackInfoScroll();
      this.activity.showingTrackInfo = true;
      // Here postTrackInfo runs after the fields are filled. Audio218834_ShowTrackInfoRunnable
      // calls it before filling them.
      this.activity.postTrackInfo();
      this.activity.showDialog(2);
   }
}
