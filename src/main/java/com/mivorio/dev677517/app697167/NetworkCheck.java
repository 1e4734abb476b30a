/*
 * Static helpers that answer from the current external storage state and the active network.
 */
package com.mivorio.dev677517.app697167;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Device checks of the cache code: isStorageReady() tells whether the external storage that holds
 * cached files is usable, isOnline() whether downloads can run now.
 */
public class NetworkCheck {

	/**
	 * Application context, set when the app starts. Without it isOnline() answers true.
	 */
	static Context appContext;

	public static boolean isStorageReady() {
		// Only MEDIA_MOUNTED counts; read-only, removed or shared storage all give false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isOnline() {
		if (appContext == null)
			return true;
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or no active network both mean offline.
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
