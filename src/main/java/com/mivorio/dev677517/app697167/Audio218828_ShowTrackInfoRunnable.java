/*
 * Switches the owning Audio218828 from dialog 3 to dialog 2 without any lookup result. It runs the
 * same steps as Audio218828_TrackInfoCallback given a null TrackInfo, except that postTrackInfo is
 * called straight after the task is cleared rather than just before the dialog opens.
 */
package com.mivorio.dev677517.app697167;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
 * fields are blanked.
 */
final class Audio218828_ShowTrackInfoRunnable implements Runnable {

    final Audio218828 outer;
    final AudioItem item;

    Audio218828_ShowTrackInfoRunnable(Audio218828 parent, AudioItem audioItem) {

        this.outer = parent;
        this.item = audioItem;
    }

    @Override
    public final void run() {

        this.outer.removeDialog(3);

        // The running task is dropped before any field is written, so the fields are never filled
        // while the owner still counts a lookup as pending.
        this.outer.clearTrackInfoTask();
        this.outer.postTrackInfo();

        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        this.outer.resetTrackInfoScroll();

        // Set before showDialog so dialog 2 sees the flag as true.
        this.outer.showingTrackInfo = true;

        this.outer.showDialog(2);
    }
}
