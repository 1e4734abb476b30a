/*
 * Fills the Audio598160 screen's track-info fields from a single AudioItem, with no fetched tags,
 * and replaces dialog 3 with dialog 2. The activity and item are fixed when the runnable is built,
 * and run touches dialogs, so it belongs on the UI thread.
 */
package com.mivorio.dev677517.app697167;

// Runnable that shows the track info dialog with only the item's own title and description.
final class Audio598160_ShowTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Audio598160.resetTrackInfo(outer);
        // Runs before the fields are set here. Only the item's title and description are shown,
        // and every metadata field stays blank.
        Audio598160.clearTrackInfoFields(outer);

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio598160.updateTrackInfoViews(outer);
        // Set only after the fields are written and the views updated, just before dialog 2 opens.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio598160 outer;
    final AudioItem item;

    Audio598160_ShowTrackInfoRunnable(Audio598160 activity, AudioItem audioItem)
    {

        super();

        outer = activity;

        item = audioItem;

    }
}
