/*
 * A download callback tied to one Audio218823 and one AudioItem. Loaded metadata is passed on,
 * together with that item, to applyTrackMetadata, and an error can leave the failing url in
 * lastErrorMessage.
 */
package com.mivorio.dev677517.app697167;

final class Audio218823_StreamInfoListener implements DownloadListener {
    final Audio218823 audio;
    final AudioItem item;

    Audio218823_StreamInfoListener(Audio218823 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata trackMetadata) {
        audio.applyTrackMetadata(item, trackMetadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the url. All other codes are dropped without any
        // effect.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastErrorMessage = url;
        }
    }
}
