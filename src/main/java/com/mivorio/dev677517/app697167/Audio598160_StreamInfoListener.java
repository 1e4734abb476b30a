/*
 * Carries a stream metadata download back to the Audio598160 screen for the one item it was built
 * with. Success goes to the static showTrackInfoDialog helper, and some failures leave their URL
 * in the activity's lastBadHtml field.
 */
package com.mivorio.dev677517.app697167;

// Listener that receives the result of a track metadata lookup.
final class Audio598160_StreamInfoListener
    implements DownloadListener
{

    @Override
    public final void onTrackLoaded(TrackMetadata metadata) {
        // Shows the dialog for this item with the fetched metadata.
        Audio598160.showTrackInfoDialog(outer, item, metadata);
    }

    @Override
    public final void onError(String url, int statusCode) {
        // Only codes -3 and -1 keep the url; every other status code is ignored.
        if (statusCode == -3 || statusCode == -1) {
            outer.lastBadHtml = url;
        }
    }

    final Audio598160 outer;
    final AudioItem item;

    Audio598160_StreamInfoListener(Audio598160 activity, AudioItem audioItem)
    {

        super();

        outer = activity;

        item = audioItem;

    }
}
