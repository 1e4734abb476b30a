/*
 * Fills the audio object's track info fields from one AudioItem and opens dialog 2. Dialog 3 is
 * removed and the pending task cleared first, then the fields are written and the ready flag is
 * raised before showDialog.
 */
package com.mivorio.dev677517.app697167;

final class Audio218825_ShowTrackInfoRunnable implements Runnable {
   final Audio218825 audio;
   final AudioItem item;

   Audio218825_ShowTrackInfoRunnable(Audio218825 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.clearTrackInfoTask();
      this.audio.postTrackInfo();
      this.audio.trackTitle = this.item.title;
      // Artist, album, genre and comment are blanked because only the item's own title and
      // description are known here.
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackGenre = "";
      this.audio.trackComment = "";
      this.audio.trackDescription = this.item.description;
      this.audio.resetTrackInfoScroll();
      this.audio.trackInfoReady = true;
      this.audio.showDialog(2);
   }
}
