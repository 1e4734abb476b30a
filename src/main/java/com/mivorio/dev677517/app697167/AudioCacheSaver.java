/*
 * An IntentService that saves one registered map per request, in the order requests arrive. The
 * static startForeground is shared with AudioCacheUpdater, so both run as foreground services
 * under the same notification id. A name with no registered map is answered with ERROR and its
 * file is left untouched.
 */
package com.mivorio.dev677517.app697167;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the internal file of that
 * name. Answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService must enter the foreground on API 26 and above.
	 * It uses the channel AudioCacheService creates, and leaves the foreground when it stops.
	 */
	static void startForeground(Service service) {
		// Below API 26 nothing is done, and the service runs as a plain background service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			service.startForeground(R.id.audio_cache_file_notification,
					new NotificationCompat.Builder(service, "audio_cache")
							.setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Called in onCreate so the service is in the foreground once per instance, before the
		// first intent is handled.
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.FILENAME");
		// Stays ERROR unless the write completes.
		String result = "ERROR";
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		if (map != null) {
			// MODE_PRIVATE replaces any earlier contents of the file.
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				map.writeTo(out);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent i = new Intent("com.mivorio.dev677517.app697167.AudioCacheSaver.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike the loader and updater, only FILENAME is passed back.
		i.putExtra("com.mivorio.dev677517.app697167.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
