/*
 * Runs as an AsyncTask. doInBackground picks the data source from the type and form of its first
 * parameter, reads five tags, and onPostExecute hands the result to the listener on the main
 * thread. A failure and a file with no tags both reach the listener as null, so they look the same
 * to it.
 */
package com.mivorio.dev677517.app697167;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an asset (an AssetFileDescriptor), a cached file (its path) or a remote file
 * (its URL) with MediaMetadataRetriever.
 */
class TrackInfoReader extends AsyncTask<Object, Void, TrackInfo> {
    private final TrackInfoListener listener;

    TrackInfoReader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The caller hands the asset descriptor over; it is closed here once the retriever has
            // its data source.
            if (params[0] instanceof AssetFileDescriptor) {
                AssetFileDescriptor fd = (AssetFileDescriptor) params[0];
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (((String) params[0]).contains("://")) {
                retriever.setDataSource((String) params[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource((String) params[0]);
            }
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // A result with all five tags null is replaced by null, the same value a failure
            // gives.
            if (info.title == null && info.artist == null && info.album == null && info.year == null
                    && info.genre == null) {
                return null;
            }
            return info;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                // release runs on every path, including the early returns of null.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
