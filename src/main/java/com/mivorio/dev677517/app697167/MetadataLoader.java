/*
 * Runs in the background to fetch a stream server's status line and parse it into a TrackMetadata,
 * then delivers it on the UI thread. For a URL it requests /7.html with ten-second timeouts, drops
 * the HTML tags and reads seven comma-separated fields; any failure returns null, and
 * onPostExecute reports the URL and errorCode before passing the result on.
 */
package com.mivorio.dev677517.app697167;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast v1 status page (/7.html on the stream's server) for a stream URL:
 * "current listeners,status,peak,max,unique,bitrate,song title". An asset has no server, so it
 * gets TrackMetadata.empty().
 */
class MetadataLoader extends AsyncTask<Object, Void, TrackMetadata> {
    private final DownloadListener listener;
    private String url;
    private int errorCode;

    MetadataLoader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(Object... params) {
        // The descriptor is only closed here, so the caller must not use it after executing the
        // loader.
        if (params[0] instanceof AssetFileDescriptor) {
            try {
                ((AssetFileDescriptor) params[0]).close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return TrackMetadata.empty();
        }
        url = (String) params[0];
        // errorCode marks how far the request got: it stays -1 for connection, HTTP and read
        // failures and becomes -3 once the page is read, so a bad page counts as not a status
        // page.
        errorCode = -1;
        try {
            // Resolving an absolute path keeps the stream's scheme, host and port but drops its
            // path: a stream at /stream on port 8000 is queried at /7.html on port 8000.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // The server sends the stream itself instead of the page to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                StringBuilder page = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    page.append(line);
                }
                errorCode = -3;
                // The limit of 7 keeps commas in the song title inside the last field, and
                // stripping tags first removes the HTML wrapper. Fewer than seven fields, or a
                // non-numeric count, gives null.
                String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
                if (fields.length < 7) {
                    return null;
                }
                return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
            } finally {
                connection.disconnect();
            }
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            listener.onError(url, errorCode);
        }
        listener.onTrackLoaded(metadata);
    }
}
