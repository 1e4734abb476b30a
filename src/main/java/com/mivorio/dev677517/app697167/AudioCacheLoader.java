/*
 * An IntentService that turns each load request into one local broadcast whose action ends with
 * the result word. On success the map goes into AudioCacheService's registry under the file name,
 * so AudioCacheSaver and AudioService.getCachedFile find it by that name later.
 */
package com.mivorio.dev677517.app697167;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the internal file FILENAME and registers its map with AudioCacheService under that
 * name before answering LOADED. Otherwise answers FILE_NOT_FOUND or ERROR. Every answer carries
 * the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.FILENAME");
		String result;
		// The stream is closed by try-with-resources whichever way the read ends.
		try (InputStream in = openFileInput(filename)) {
			AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(in));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent i = new Intent("com.mivorio.dev677517.app697167.AudioCacheLoader.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every request extra lets a receiver match the answer to its request by FILENAME.
		i.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
