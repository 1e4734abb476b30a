/*
 * An IntentService that records a finished download in a cache file even when no screen holds that
 * file's map. A registered map is changed in place, so its users and listeners see the change at
 * once. A map read from disk, or a new one, is used only to write the file. Runs in the foreground
 * through AudioCacheSaver.startForeground.
 */
package com.mivorio.dev677517.app697167;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev677517.app697167.CacheItem.CacheItemState;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: marks KEY as downloaded in the cache file AUDIO_CACHE_FILENAME (its registered
 * map, else the file's contents, else a new map) and saves that file. Its file is at PATH, the
 * name every map gives KEY. Answers SAVED or ERROR with every extra of the request.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			// Falls back in order: the registered map, then the file's contents, then a new map.
			if (map == null) {
				try (InputStream in = openFileInput(filename)) {
					map = AudioCacheMap.readFrom(in);
				} catch (FileNotFoundException e) {
					// A missing file is not an error, so the first finished download creates the
					// file.
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// The flag is set before the state, so a listener that hears DOWNLOADED already sees
			// isDownloaded true. If the state was already DOWNLOADED, no listener is called.
			map.setFlag(key, true);
			map.setState(key, CacheItemState.DOWNLOADED);
			// A read or write failure skips SAVED and answers ERROR. Data that cannot be read
			// leaves the file as it was.
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				map.writeTo(out);
			}
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent i = new Intent("com.mivorio.dev677517.app697167.AudioCacheUpdater.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
