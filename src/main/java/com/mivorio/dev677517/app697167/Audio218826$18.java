package com.mivorio.dev677517.app697167;

final class Audio218826$18 implements Runnable {
   final Audio218826 audio;
   final AudioItem item;

   Audio218826$18(Audio218826 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio218826.access$5300(this.audio);
      Audio218826.access$5500(this.audio);
      this.audio.trackTitle = this.item.title;
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackGenre = "";
      this.audio.trackComment = "";
      this.audio.trackDescription = this.item.description;
      Audio218826.access$5100(this.audio);
      this.audio.trackInfoReady = true;
      this.audio.showDialog(2);
   }
}
