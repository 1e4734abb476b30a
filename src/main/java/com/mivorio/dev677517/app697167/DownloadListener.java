/*
 * Callback pair that a MetadataLoader calls on the UI thread; onError does nothing by default, so
 * a listener may implement onTrackLoaded alone.
 */
package com.mivorio.dev677517.app697167;

/**
 * Receives the result of a MetadataLoader. On failure onError comes first with the requested URL
 * and the code (-1 I/O or HTTP error, -3 the page is not a status page), then onTrackLoaded with
 * null. A cancelled loader calls neither.
 */
interface DownloadListener {
    void onTrackLoaded(TrackMetadata metadata);

    default void onError(String url, int code) {
    }
}
