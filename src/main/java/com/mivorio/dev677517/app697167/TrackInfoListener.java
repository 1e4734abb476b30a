/*
 * Called once per read, from onPostExecute, so on the main thread.
 */
package com.mivorio.dev677517.app697167;

/**
 * Receives the tags a TrackInfoReader read, or null when the file has none or cannot be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
