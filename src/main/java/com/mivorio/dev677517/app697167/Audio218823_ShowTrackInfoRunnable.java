/*
 * Opens the track-info dialog for one item without reading any tags. The item's title and uri fill
 * the title and path fields, the other text fields are blanked, and dialog 2 replaces dialog 3.
 * The Audio218823 instance and the item are fixed when this runnable is built.
 */
package com.mivorio.dev677517.app697167;

final class Audio218823_ShowTrackInfoRunnable implements Runnable {
    final Audio218823 audio;
    final AudioItem item;

    Audio218823_ShowTrackInfoRunnable(Audio218823 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Sets the same fields as a null result in the track-info listener, but refreshes the
        // display before those fields are set.
        audio.removeDialog(3);
        Audio218823.clearTrackInfoTask(audio);
        Audio218823.refreshDisplay(audio);
        // Both values come from the item given to the constructor, so a late run still shows that
        // item even if another one was chosen since.
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackPath = item.uri;
        audio.formatTrackInfo();
        audio.trackInfoRequested = true;
        audio.showDialog(2);
    }
}
