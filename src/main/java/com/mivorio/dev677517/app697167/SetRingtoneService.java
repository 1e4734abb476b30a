/*
 * onHandleIntent runs on the IntentService worker thread. It reads the item, folder and sound type
 * from the intent, calls setSound, and turns any IOException or RuntimeException into the error
 * outcome. setSound builds the MediaStore row and inserts it to get a content URI. It then streams
 * the bytes into that URI, and only after that sets it as the default for the type. The toast is
 * posted to the main looper rather than shown from the worker thread.
 */
package com.mivorio.dev677517.app697167;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track's sound to shared storage, adds it to MediaStore as a ringtone, notification or
 * alarm sound and makes it the default for that type. The outcome goes out as RINGTONE_SET or
 * ERROR, and the service tells the user itself, since the screens' receivers ignore both.
 */
public class SetRingtoneService extends IntentService {

    static final String PREFIX = "com.mivorio.dev677517.app697167.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /** A live stream has no fixed file, so it cannot become a sound. */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // Stays false for a missing item, a live stream and any failure; all of these end as
        // BROADCAST_ERROR.
        boolean done = false;
        if (item != null && !item.type.isLiveStream()) {
            try {
                // Without a RINGTONE_TYPE extra the type is TYPE_RINGTONE; the folder is used only
                // to find an asset.
                setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                        intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
                done = true;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Every category of the intent must appear in a receiver's filter, so listeners have to
        // add CATEGORY_DEFAULT to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        final int message = done ? R.string.ringtone_set : R.string.ringtone_not_set;
        // Shown from the main looper, since this method runs on the worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** The sound comes from the APK, the cache, or else its URL. */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        // Notification and alarm get their own public folders. Every other type, unknown values
        // included, falls back to ringtones, and the same three-way choice picks the IS_ flag
        // below.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Guessed from the file extension; an unknown extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM
                : MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        // From Android Q on, MediaStore places the file by RELATIVE_PATH. Older versions take an
        // absolute DATA path in the public folder, which is created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
        }
        ContentResolver resolver = getContentResolver();
        // The row is inserted before any bytes are written; the returned content URI is both where
        // the copy goes and what becomes the default.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Assets are never looked up in the cache; a null cache path means the file is read from
        // item.uri over the network.
        String cached = item.isAsset() ? null : AudioService.getCachedFile(item);
        try (InputStream in = item.isAsset() ? getAssets().open(AudioService.getAssetPath(folder, item.uri))
                : cached != null ? new FileInputStream(cached) : new URL(item.uri).openStream();
             OutputStream out = resolver.openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read reports no more data; try-with-resources closes
            // both streams even when a read throws.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // Reached only when the copy finished without an exception, so a failed copy never becomes
        // the default sound.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
