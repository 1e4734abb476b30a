/*
 * Closes Audio218835's progress dialog and shows its track-info dialog using only the AudioItem,
 * with artist, album, year and stream status left blank. The pending lookup and the loader are
 * dropped before any field is written, and infoReady is set only after the album art is in place.
 */
package com.mivorio.dev677517.app697167;

final class Audio218835_ShowTrackInfoRunnable implements Runnable {
      final Audio218835 activity;
      final AudioItem item;

      Audio218835_ShowTrackInfoRunnable(Audio218835 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public final void run() {
         this.activity.removeDialog(3);
         this.activity.clearTrackInfoTask();
         this.activity.stopTrackLoader();
         this.activity.trackInfoTitle = this.item.title;
         this.activity.artist = "";
         this.activity.album = "";
         this.activity.trackInfoYear = "";
         this.activity.trackInfoShoutcast = "";
         this.activity.trackInfoDescription = this.item.description;
         this.activity.setAlbumArtImage();
         this.activity.infoReady = true;
         this.activity.showDialog(2);
      }
   }
