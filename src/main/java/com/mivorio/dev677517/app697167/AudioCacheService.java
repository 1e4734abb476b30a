/*
 * Keeps a map from audio source URIs to cached files for one named cache file, starts downloads
 * into it, and relays every outcome as a local broadcast. Callers bind to it or send action
 * intents. Downloads go to FileDownloader, whose broadcasts come back to FileDownloaderReceiver;
 * that receiver updates item state, the pending set, and a counter that keeps the service in the
 * foreground. When the counter reaches zero, unsaved changes are saved and the notification is
 * removed. Saving and loading run through AudioCacheSaver and AudioCacheLoader, with savingFile
 * and loadingFile blocking a duplicate request for the same name. The static cacheMaps registry
 * hands maps around by file name, and lastChangeTime against lastSaveTime marks unsaved work.
 */
package com.mivorio.dev677517.app697167;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.mivorio.dev677517.app697167.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheBinding {

	/**
	 * Process-wide registry from cache file name to map, static so it outlives one service
	 * instance; it stays null until the first putCacheMap call, so every reader must allow for
	 * null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps = null;
	
	/**
	 * Name of the cache file that currentCache belongs to, empty until setCurrentFile or
	 * switchCache sets it; download intents carry it as AUDIO_CACHE_FILENAME so each result can be
	 * matched back to this file.
	 */
	private String currentFile = "";
	
	private String queuedFile = ""; // queued for loading when current save completes

	/**
	 * Passed as the first constructor argument of every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() { return 1024; }

	private FileDownloaderReceiver downloaderReceiver = null;

	private AudioCacheSaverReceiver saverReceiver = null;

	/**
	 * File whose save is in flight. startSaver refuses a second save of the same name, and saver
	 * results are ignored unless their FILENAME equals it; an empty string means no save is
	 * running.
	 */
	private String savingFile = null;

	private AudioCacheLoaderReceiver loaderReceiver = null;

	private AudioCacheUpdaterReceiver updaterReceiver = null;

	/**
	 * File whose plain load is in flight; startLoading will not resend a load for this name, and
	 * loader CANCELLED, FILE_NOT_FOUND and ERROR results act only when their name matches it.
	 */
	private String loadingFile = null;

	/**
	 * Both hold System.currentTimeMillis values and start at zero, so nothing counts as unsaved
	 * before the first change. The comparison in hasUnsavedChanges is strict, so a change stamped
	 * in the same millisecond as a save counts as saved.
	 */
	private long lastSaveTime;
	private long lastChangeTime;

	/**
	 * Turns a map's delete result into a DELETED broadcast on success, or into an ERROR broadcast
	 * whose message names the path that could not be removed.
	 */
	private AudioCacheMap.CacheDeleteCallback cacheDeleteListener = new AudioCacheMap.CacheDeleteCallback() {
		@Override
		public void onDeleteResult(String sourceKey, String targetPath, boolean success) {
			if (success) {
				broadcastDeleted(sourceKey, targetPath);
			}
			else {
				broadcastErrorMessage(sourceKey,
						getString(R.string.unable_to_delete_file, targetPath));
			}
		}
	};

	/**
	 * Field initializers run in textual order, so cacheDeleteListener above is already set when
	 * passed here; the status listener is attached later, in onCreate.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);

	/**
	 * Every state change in the map it is attached to counts as an unsaved change, is rebroadcast
	 * as STATUS_CHANGE with the state name and the source, and is also passed to statusListener
	 * when one is set.
	 */
	private CacheStatusListener cacheStatusListener = new CacheStatusListener() {

		@Override
		public void onStatusChanged(String source, CacheItemState newState) {
			lastChangeTime = System.currentTimeMillis();
			Intent i = new Intent();
			i.setAction("com.mivorio.dev677517.app697167.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.mivorio.dev677517.app697167.extra.STATUS", newState.name());
			i.putExtra("com.mivorio.dev677517.app697167.extra.FILE", source);
			broadcastManager.sendBroadcast(i);
			if (statusListener != null)
				statusListener.onStatusChanged(source, newState);
		}
	};
	
	/**
	 * Number of downloads holding the foreground notification. Only showForegroundNotification
	 * increments it, and the receivers decrement it on completion, cancel or error; it is clamped
	 * at zero, and reaching zero triggers a save and stopForeground.
	 */
	private int activeDownloadCount = 0;

	/**
	 * URIs whose downloads have started. Every removal site sets this to null once it is empty, so
	 * null is the normal "none" state, and isDownloadPending handles it.
	 */
	private Set<String> pendingDownloads = null;

	private NotificationCompat.Builder notificationBuilder = null;

	private NotificationManager notificationManager = null;

	/**
	 * Optional extra listener; cacheStatusListener forwards to it after broadcasting.
	 */
	private CacheStatusListener statusListener = null;
	
	/**
	 * Calling startForeground again with the same notification id updates the single existing
	 * notification instead of adding one, while each call still adds one to the count.
	 */
	private void showForegroundNotification(Notification notification)
	{
		activeDownloadCount ++;

		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A null value removes the key, and a null or empty key is ignored; the registry is created on
	 * the first valid call.
	 */
	public static void putCacheMap(String key, AudioCacheMap value )
	{
		if ( key != null && key.length() > 0 ) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if ( cacheMaps != null ) {
				if ( value != null )
					cacheMaps.put(key, value);
				else
					cacheMaps.remove(key);
			}
		}
	}

	/**
	 * Returns null for a null or empty key, for an unknown key, or before any map has been
	 * registered.
	 */
	public static AudioCacheMap getCacheMap(String key) {
		if ( key != null && key.length() > 0 && cacheMaps != null)
			return cacheMaps.get(key);
		return null;
	}

	/**
	 * Stores a "notfound_" flag for the key in the private "AudioCacheService" preferences;
	 * apply() writes it asynchronously. loadAndMerge consults it so a file that is missing or
	 * already merged is not requested again.
	 */
	private static void markNotFound( Context context, String key)
	{
		if ( key != null && key.length() > 0 ) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + key, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * False for a null or empty key and for a key never marked.
	 */
	private static boolean isNotFound( Context context, String key )
	{
		boolean res = false;
		if ( key != null && key.length() > 0 ) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if ( prefs != null ) {
				res = prefs.getBoolean("notfound_" + key, false);
			}
		}
		return res;
	}

	/**
	 * A request for the file already being saved is dropped, not queued. The map is registered
	 * under the file name before AudioCacheSaver starts, and savingFile is set before the start,
	 * so a second call made meanwhile is refused.
	 */
	private void startSaver( String file, AudioCacheMap map )
	{
		if ( file != null && file.length() > 0 && map != null && !file.equals(savingFile)) {
			Intent i = new Intent(this, AudioCacheSaver.class);
			putCacheMap(file, map);
			i.putExtra("com.mivorio.dev677517.app697167.extra.FILENAME", file);

			savingFile = file;
			android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, i);
		}
	}

	/**
	 * Saves only when something changed since the last confirmed save; with an empty currentFile,
	 * startSaver ignores the request.
	 */
	private void saveIfChanged() {
		if ( hasUnsavedChanges() ) {
			startSaver(currentFile, currentCache);
		}
	}

	/**
	 * With no registered map for file, a new map is created and registered, and the loader is
	 * started to fill it. Otherwise the registered map is reused with this service's listeners.
	 * Either map optionally takes in the current entries. currentFile is updated in both cases.
	 */
	private void switchCache( String file, boolean copyCurrent )
	{
		// When no map is registered yet, the new map is filled in two steps: current entries are
		// merged now, and the file's contents arrive later through LOADED, whose handler calls
		// switchCache again and finds the map registered here.
		AudioCacheMap newCache = getCacheMap(file);
		if ( newCache == null ) {
			AudioCacheMap previous = currentCache;
			currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
			if ( copyCurrent && previous != null )
				currentCache.mergeFrom(previous);
			currentCache.statusListener = cacheStatusListener;
			// Registered before the load starts so that the LOADED handler's switchCache call
			// takes the reuse branch.
			putCacheMap(file, currentCache);
			startLoading(file);
		}
		else {
			newCache.deleteListener = cacheDeleteListener;
			newCache.statusListener = cacheStatusListener;
			// Skips the merge when the registered map already is currentCache, which would
			// otherwise merge a map into itself.
			if ( copyCurrent && currentCache != null && newCache != currentCache )
				newCache.mergeFrom(currentCache);
			currentCache = newCache;
		}
		currentFile = file;
	}

	/**
	 * Sent when a requested URI already has its file on disk, in place of starting a download.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toFile)
	{
		Intent i = new Intent();
		i.setAction("com.mivorio.dev677517.app697167.AudioCache.broadcast.ALREADY_IN_CACHE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", fromUri);
		i.putExtra("com.mivorio.dev677517.app697167.extra.TO_PATH", toFile);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Registers the current map under its name and then saves it; setCurrentFile calls this before
	 * switching away from a named file.
	 */
	private void saveCurrent()
	{
		putCacheMap(currentFile, currentCache);
		saveFile(currentFile);
	}

	/**
	 * Local in-process broadcasts. It is assigned in onCreate, so the broadcast helpers and the
	 * status listener need onCreate to have run first.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;//v4

	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused. Callers only change content text and progress before build(), so a
	 * progress bar set by a PROGRESS update stays on later notifications until it is set again. On
	 * API 26 and up it depends on the "audio_cache" channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if ( notificationBuilder == null ) {

			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory("service")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	@Override
	public IBinder onBind(Intent intent) {		
		// Each bind gets a new ServiceBinder constructed with this service.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);//v4
		notificationManager = (NotificationManager) 
				getSystemService(Context.NOTIFICATION_SERVICE);
		// App-specific external directory; it can be null when external storage is unavailable,
		// which leaves AudioCacheMap.directory as it was. Being set on the class, the value is
		// seen by every map.
		File cacheDirectory = getExternalFilesDir("audio_cache");
		if ( cacheDirectory != null )
			AudioCacheMap.directory = cacheDirectory.getAbsolutePath();
		
		// Notification channels exist from API 26; this one is low importance, hidden on the lock
		// screen, with no badge, lights or vibration, and must exist before any notification is
		// posted on "audio_cache".
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			NotificationChannel channel = new NotificationChannel
					("audio_cache", getString(R.string.audio_manager_notification_channel), 
							NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces the map built at construction only if it is null or the EMPTY_MAP sentinel; the
		// status listener is attached either way, since construction does not set it.
		if ( currentCache == null || currentCache == AudioCacheMap.EMPTY_MAP) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
		}
		currentCache.statusListener = cacheStatusListener;
		
		// Each receiver is registered at most once per instance and unregistered in onDestroy; the
		// filters list the exact actions its onReceive tests for.
		if ( downloaderReceiver == null ) {	
			IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app697167.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev677517.app697167.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev677517.app697167.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev677517.app697167.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev677517.app697167.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			if ( downloaderReceiver != null )
				broadcastManager.registerReceiver(downloaderReceiver, filter);//v4
		}
				
		if ( saverReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app697167.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev677517.app697167.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev677517.app697167.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			if ( saverReceiver != null ) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Empty means no save in flight, so the first save request is not blocked.
				savingFile = "";
			}
		}
		
		if ( loaderReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app697167.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev677517.app697167.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev677517.app697167.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev677517.app697167.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			if ( loaderReceiver != null ) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// Empty means no plain load in flight.
				loadingFile = "";
			}
		}
		
		if ( updaterReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app697167.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev677517.app697167.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev677517.app697167.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if ( updaterReceiver != null )
				broadcastManager.registerReceiver(updaterReceiver, filter);//v4
		}
	}

	@Override
	public void onDestroy() {
		// Receivers go first so no late result can change the map while it is torn down.
		if ( downloaderReceiver != null ) {
			broadcastManager.unregisterReceiver(downloaderReceiver);//v4
			downloaderReceiver = null;
		}
		
		if ( saverReceiver != null ) {
			broadcastManager.unregisterReceiver(saverReceiver);//v4
			saverReceiver = null;
			savingFile = "";
		}
		
		if ( loaderReceiver != null ) {
			broadcastManager.unregisterReceiver(loaderReceiver);//v4
			loaderReceiver = null;
			loadingFile = "";
		}
		
		if ( updaterReceiver != null ) {
			broadcastManager.unregisterReceiver(updaterReceiver);//v4
			updaterReceiver = null;
		}

		// Must run before currentCache is cleared, because startSaver is handed currentCache; with
		// the saver receiver gone, the result of this save is no longer observed here.
		saveIfChanged();

		// The map stays in the static registry, so its listeners are detached to stop it from
		// calling back into the destroyed service.
		if ( currentCache != null ) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The start intent and its action are dereferenced directly, so every start intent must
		// carry an action.
		String action = intent.getAction();

		// START and SET_ITEM do nothing beyond starting the service.
		if ( action.equals("com.mivorio.dev677517.app697167.AudioCache.action.START") ) {
		}
		else if ( action.equals("com.mivorio.dev677517.app697167.AudioCache.action.SAVE_CACHE") ) {
			String filename = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFile; if both are empty, startSaver
			// ignores the request.
			if ( ( filename == null || filename.length() == 0 ) && currentFile != null && currentFile.length() > 0 )
				filename = currentFile;
			// With ONLY_IF_CHANGED absent or false the save always runs; whatever name is given,
			// the map saved is currentCache.
			if ( !intent.getBooleanExtra("com.mivorio.dev677517.app697167.extra.ONLY_IF_CHANGED",false) || hasUnsavedChanges() )
				saveFile(filename);
		}
		else if ( action.equals("com.mivorio.dev677517.app697167.AudioCache.action.LOAD_CACHE") ) {
			String filename = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.FILENAME");
			if ( ( filename == null || filename.length() == 0 ) && currentFile != null && currentFile.length() > 0 )
				filename = currentFile;
			// A load for the name already loading is ignored by startLoading.
			startLoading(filename);
		}
		else if ( action.equals("com.mivorio.dev677517.app697167.AudioCache.action.SET_ITEM") ) {
		}
		else if ( action.equals("com.mivorio.dev677517.app697167.AudioCache.action.DOWNLOAD") ) {
			String sourceUri = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.FROM_URI");
			// Missing boolean extras default to false, so a bare DOWNLOAD neither overwrites nor
			// autoplays.
			boolean overWrite = intent.getBooleanExtra("com.mivorio.dev677517.app697167.extra.OVERWRITE",false);
			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY",false);
			PendingIntent intentToPlay = intent.getParcelableExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY_INTENT");
			downloadWithOptions(sourceUri, overWrite, autoPlay, intentToPlay);
		}
		else if ( action.equals("com.mivorio.dev677517.app697167.AudioCache.action.DELETE") ) {
			String sourceUri = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.FROM_URI");
			deleteCachedFile(sourceUri);
		}
					
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// just to redeliver a null intent.
		return START_NOT_STICKY;
	}

	public boolean onUnbind(Intent intent) {		
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	private void saveFile(String file) {
		// Always saves currentCache, whatever file name is passed.
		startSaver( file, currentCache );
	}

	/**
	 * Handles FileDownloader results. An event is acted on when its AUDIO_CACHE_FILENAME equals
	 * currentFile or its URI is already a key in currentCache; isCurrent also decides whether the
	 * event counts against activeDownloadCount.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			String audioCacheFile = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = ( audioCacheFile != null && audioCacheFile.equals(currentFile) );
			
			if ( "com.mivorio.dev677517.app697167.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
				String sourceUri = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.FROM_URI");
				if ( sourceUri != null && sourceUri.length() > 0 &&
						(
								isCurrent || currentCache.containsKey(sourceUri)
						)
				)
				{
					String toPath = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.TO_PATH");
					
					// The state change goes through the status listener, so it also produces a
					// STATUS_CHANGE broadcast and marks the cache changed.
					currentCache.setState(sourceUri, CacheItemState.DOWNLOADING);
					
					// The set ignores duplicates, so a URI already added by downloadWithOptions
					// stays once.
					addPendingDownload(sourceUri);

					Intent i = new Intent();
					i.setAction("com.mivorio.dev677517.app697167.AudioCache.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", sourceUri);
					i.putExtra("com.mivorio.dev677517.app697167.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(i);
				}
			}
			// An action can match only one string, so this separate if behaves like the start of
			// the else-if chain below.
			if ( "com.mivorio.dev677517.app697167.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
				String sourceUri = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.FROM_URI");
				if ( sourceUri != null && sourceUri.length() > 0 ) {
					if ( isCurrent ||
							currentCache.containsKey(sourceUri) )
					{
						String toPath = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.TO_PATH");
					
						// deleteCachedFile clears this same flag when the file is removed.
						currentCache.setFlag(sourceUri, true);
						currentCache.setState(sourceUri, CacheItemState.DOWNLOADED);
						
						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY",false);	
						if ( autoPlay ) {
							// Launch autoplay
							PendingIntent intentToPlay = intent.getParcelableExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY_INTENT");
							if ( intentToPlay != null ) {
								try {
									intentToPlay.send();
								} catch (PendingIntent.CanceledException e) {
									// the autoplay intent is no longer valid
								}
							}
						}

						// Read before the URI is removed from the pending set, since the removal
						// would change the answer.
						boolean isPendingDownload = isDownloadPending(sourceUri);
						boolean decrementNotificationCount = ( isCurrent || isPendingDownload );

						if ( pendingDownloads != null ) {
							pendingDownloads.remove(sourceUri);
							if ( pendingDownloads.isEmpty() )
								pendingDownloads = null;
						}

						// notify successful completion
						AudioCacheService.this.broadcastDownloaded(sourceUri, toPath);

						// Example: two downloads started make the count 2; the first DOWNLOADED
						// brings it to 1 and the service stays in the foreground, and the second
						// brings it to 0, which saves any changes and removes the notification.
						if ( decrementNotificationCount ) {
							activeDownloadCount--;
							if ( activeDownloadCount <= 0 ) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				
					// For an event tagged with another cache file, the result is handed to
					// AudioCacheUpdater. All original extras are copied, including AUTOPLAY and
					// AUTOPLAY_INTENT, and then the file name, KEY and PATH are set explicitly.
					// This also runs when the URI was found in currentCache and handled above.
					if ( !isCurrent ) {
						// Record the download in the cache file it was requested for

						String toPath = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.TO_PATH");
						if (audioCacheFile != null
								&& audioCacheFile.length() > 0 && sourceUri != null
								&& sourceUri.length() > 0 && toPath != null
								&& toPath.length() > 0) {
							Intent i = new Intent("com.mivorio.dev677517.app697167.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							if ( intent != null ) {
								i.putExtras( intent.getExtras() );
							}

							i.putExtra("com.mivorio.dev677517.app697167.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
							i.putExtra("com.mivorio.dev677517.app697167.extra.KEY", sourceUri);
							i.putExtra("com.mivorio.dev677517.app697167.extra.PATH", toPath);

							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
			}
			else if ( "com.mivorio.dev677517.app697167.FileDownloader.broadcast.PROGRESS".equals(action) ) {
				String sourceUri = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.FROM_URI");
				if ( sourceUri != null && sourceUri.length() > 0  &&
						( isCurrent || currentCache.containsKey(sourceUri) ) )
				{
					long progressBytes = intent.getLongExtra("com.mivorio.dev677517.app697167.extra.PROGRESS_BYTES",0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev677517.app697167.extra.TOTAL_BYTES",0);
					String toPath = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.TO_PATH");

					// Keeps only the last path segment, e.g. "/x/audio/song.mp3" gives "song.mp3";
					// backslash is tried only when there is no forward slash, and a path with
					// neither is shown whole.
					String baseFileName = "";
					if ( toPath != null ) {
						baseFileName = toPath;
						int slashIndex = baseFileName.lastIndexOf('/');
						if ( slashIndex < 0 )
							slashIndex = baseFileName.lastIndexOf('\\');
						if ( slashIndex >= 0 )
							baseFileName = baseFileName.substring(slashIndex + 1);
					}
					
					// Byte counts are cast to int, so values above 2147483647 wrap.
					Notification notification = getNotificationBuilder().setContentText(baseFileName).
							setProgress((int)totalBytes, (int)progressBytes, false).build();
					
					// Same id as the foreground notification, so the progress updates that
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ( "com.mivorio.dev677517.app697167.FileDownloader.broadcast.CANCELLED".equals(action) ) {
				String sourceUri = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.FROM_URI");
				if ( sourceUri != null && sourceUri.length() > 0  &&
						( isCurrent || currentCache.containsKey(sourceUri) ) ) {
					currentCache.setState(sourceUri, CacheItemState.CANCELLED);

					// An event for the current file counts as pending even if its URI is not in
					// the set, matching how DOWNLOADED decides the decrement.
					boolean isPendingDownload = ( isCurrent || isDownloadPending(sourceUri) );

					if ( isPendingDownload ) {
						if ( pendingDownloads != null ) {
							pendingDownloads.remove(sourceUri);
							if ( pendingDownloads.isEmpty() )
								pendingDownloads = null;
						}

						activeDownloadCount--;

						if ( activeDownloadCount <= 0 ) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			else if ( "com.mivorio.dev677517.app697167.FileDownloader.broadcast.ERROR".equals(action) ) {
				String sourceUri = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.FROM_URI");
				if ( sourceUri != null && sourceUri.length() > 0  &&
						( isCurrent || currentCache.containsKey(sourceUri) ) ) {
					currentCache.setState(sourceUri, CacheItemState.ERROR);

					String errorMessage = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.ERROR_MESSAGE");
					// With a message, the ERROR broadcast carries it and names the URI; without
					// one, broadcastError sends an ERROR with an empty FILE.
					if ( errorMessage != null && errorMessage.length() > 0 ) {
						Intent i = new Intent();
						i.setAction("com.mivorio.dev677517.app697167.AudioCache.broadcast.ERROR");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.mivorio.dev677517.app697167.extra.ERROR_MESSAGE", errorMessage);
						i.putExtra("com.mivorio.dev677517.app697167.extra.FILE", sourceUri);
						broadcastManager.sendBroadcast(i);
					}
					else
						broadcastError();

					boolean isPendingDownload = ( isCurrent || isDownloadPending(sourceUri) );

					if ( isPendingDownload ) {
						if ( pendingDownloads != null ) {
							pendingDownloads.remove(sourceUri);
							if ( pendingDownloads.isEmpty() )
								pendingDownloads = null;
						}
					}

					if ( isPendingDownload ) {
						activeDownloadCount--;
						if ( activeDownloadCount <= 0 ) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

				return;
			}			
		}
	}
	
	/**
	 * Only results whose FILENAME equals savingFile are accepted, so a result from an older save
	 * is ignored. Each accepted result clears savingFile and then starts any queued load.
	 * CANCELLED and ERROR leave lastSaveTime unchanged, so the changes still count as unsaved and
	 * a later saveIfChanged tries again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.mivorio.dev677517.app697167.AudioCacheSaver.broadcast.SAVED".equals(action))
	    	{
				String filename = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.FILENAME");
				if ( filename != null && filename.equals(savingFile) ) {
					// Confirms the save; from now until the next state change, hasUnsavedChanges
					// returns false.
					lastSaveTime = System.currentTimeMillis();
					Intent i = new Intent();
					i.setAction("com.mivorio.dev677517.app697167.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev677517.app697167.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);

					savingFile = "";
					if ( queuedFile != null && queuedFile.length() > 0 ) {
						startLoading(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if("com.mivorio.dev677517.app697167.AudioCacheSaver.broadcast.CANCELLED".equals(action))
	    	{
				String filename = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.FILENAME");
				if ( filename != null && filename.equals(savingFile) ) {
					broadcastCancelled(filename);
					savingFile = "";
					if ( queuedFile != null && queuedFile.length() > 0 ) {
						startLoading(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if("com.mivorio.dev677517.app697167.AudioCacheSaver.broadcast.ERROR".equals(action))
	    	{
				String filename = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.FILENAME");
				if ( filename != null && filename.equals(savingFile) ) {
					broadcastError();
					savingFile = "";
					if ( queuedFile != null && queuedFile.length() > 0 ) {
						startLoading(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ( "com.mivorio.dev677517.app697167.AudioCacheLoader.broadcast.LOADED".equals(action) )
	    	{
				String filename = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.FILENAME");
				if ( filename != null && filename.length() > 0 ) {
					// Merge mode: the map registered under the loaded file takes in the current
					// entries, becomes currentCache, and is registered under currentFile. The
					// source file is then deleted, marked not found, and dropped from the
					// registry.
					if ( intent.getBooleanExtra("com.mivorio.dev677517.app697167.extra.MERGE_AND_DELETE", false) ) {
						boolean changed = false;
						// Merging the current file into itself is skipped, leaving changed false
						// and sending no broadcast.
						if ( filename != null && filename.length() > 0 && !filename.equals(currentFile) ) {
							AudioCacheMap mergeFrom = getCacheMap(filename);
							if ( mergeFrom != null ) {
								mergeFrom.deleteListener = cacheDeleteListener;
								mergeFrom.statusListener = cacheStatusListener;

								if ( mergeFrom != currentCache &&
										currentCache != null )
									mergeFrom.mergeFrom(currentCache);
								currentCache = mergeFrom;

								putCacheMap(currentFile, currentCache);

								// Now delete the cache file it came from

								File file = getFileStreamPath(filename);

								final String filePath = file.getAbsolutePath();

								if ( file.exists() ) {
									new FileDeleteTask( new FileDeleteTask.FileDeleteCallback() {

										@Override
										public void onDeleteResult(boolean result) {
										}
									} ).execute(filePath);
								}

								// Marked so that loadAndMerge never requests this file again.
								markNotFound(AudioCacheService.this, filename);
								if ( filename != null && filename.length() > 0 && cacheMaps != null ) {
									cacheMaps.remove(filename);
								}
								changed = true;
							}
						}
						if ( changed ) {
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);
						}
					}
					else {
						// A plain load is applied only if its file is still current; a result for
						// a file already switched away from is dropped.
						if ( filename.equals(currentFile) ) {
							// Finds the map registered for this file and merges the entries
							// gathered meanwhile into it, unless it already is currentCache.
							switchCache(filename, true);
							if ( filename.equals(queuedFile) )
								queuedFile = "";
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);
							loadingFile = "";
						}
					}
				}
			}
			else if("com.mivorio.dev677517.app697167.AudioCacheLoader.broadcast.CANCELLED".equals(action))
	    	{
				String filename = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.FILENAME");
				if ( filename != null && filename.equals(loadingFile) ) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if("com.mivorio.dev677517.app697167.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.FILENAME");
				// In merge mode a missing file is only remembered, so loadAndMerge skips it from
				// now on; no error is broadcast.
				if ( intent.getBooleanExtra("com.mivorio.dev677517.app697167.extra.MERGE_AND_DELETE", false) ) {
					markNotFound(AudioCacheService.this, filename);
				}
				else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
			else if("com.mivorio.dev677517.app697167.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.FILENAME");
				// Merge-mode loader errors are ignored here.
				if ( intent.getBooleanExtra("com.mivorio.dev677517.app697167.extra.MERGE_AND_DELETE", false) ) {
				}
				else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles results of the SET_DOWNLOADED requests sent for downloads tagged with another cache
	 * file. If the downloader handler already removed the URI from the pending set,
	 * isDownloadPending is false here, so the count is not decremented a second time and only
	 * DOWNLOADED is broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ( "com.mivorio.dev677517.app697167.AudioCacheUpdater.broadcast.SAVED".equals(action) )
	    	{
				String sourceUri = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.KEY");
				if ( sourceUri != null && sourceUri.length() > 0 ) {
					String toPath = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.PATH");

					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY", false);
					// The autoplay extras come from the downloader intent copied into the updater
					// request.
					if (autoPlay) {
						// Launch autoplay
						PendingIntent intentToPlay = intent.getParcelableExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY_INTENT");
						if (intentToPlay != null) {
							try {
								intentToPlay.send();
							} catch (PendingIntent.CanceledException e) {
								// the autoplay intent is no longer valid
							}
						}
					}
					boolean decrementNotificationCount = isDownloadPending(sourceUri);

					if (decrementNotificationCount) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(sourceUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						// notify successful completion
						broadcastDownloaded(sourceUri, toPath);

						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(sourceUri, toPath);
					}
				}
			}
			else
			if ( "com.mivorio.dev677517.app697167.AudioCacheUpdater.broadcast.CANCELLED".equals(action) )
	    	{
				String sourceUri = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.KEY");
				if ( sourceUri != null && sourceUri.length() > 0 ) {
					// Cancel and error only release the pending slot and the foreground count; no
					// broadcast is sent.
					boolean decrementNotificationCount = isDownloadPending(sourceUri);

					if (decrementNotificationCount) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(sourceUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else
			if ( "com.mivorio.dev677517.app697167.AudioCacheUpdater.broadcast.ERROR".equals(action) )
	    	{
				String sourceUri = intent.getStringExtra("com.mivorio.dev677517.app697167.extra.KEY");
				if ( sourceUri != null && sourceUri.length() > 0 ) {
					boolean decrementNotificationCount = isDownloadPending(sourceUri);

					if (decrementNotificationCount) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(sourceUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Ignores an empty name and a name already loading. loadingFile is set before the start so the
	 * loader's result can be matched, and a matching queuedFile is cleared because its load is now
	 * under way.
	 */
	void startLoading(String filename) {
		if ( filename != null && filename.length() > 0 ) {
			if ( !filename.equals(loadingFile) ) {
				Intent i = new Intent(this, AudioCacheLoader.class);
				i.putExtra("com.mivorio.dev677517.app697167.extra.FILENAME", filename);

				loadingFile = filename;
				startService(i);

				if ( filename.equals(queuedFile) )
					queuedFile = "";
			}
		}
	}	

	@Override
	public void setProgress2(String file, int progress) {
		if ( currentCache != null )
			currentCache.setProgress(file, progress);
	}

	@Override
	public void setProgressAndStatus(String file, int progress,
			CacheItemState state) {
		if ( currentCache != null )
			currentCache.setProgressAndState(file, progress, state);
	}
	@Override
	public void setItemStatus( String sourceUri, CacheItemState state) {
		if ( currentCache != null )
			currentCache.setState(sourceUri, state);
	}

	void broadcastDeleted(String sourceUri, String targetPath) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev677517.app697167.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", sourceUri);
		i.putExtra("com.mivorio.dev677517.app697167.extra.TO_PATH", targetPath);
		broadcastManager.sendBroadcast(i);
	}

	void broadcastLoaded(String filename) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev677517.app697167.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev677517.app697167.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}	

	/**
	 * FILE is an empty string, so listeners cannot tell which file failed.
	 */
	void broadcastError() {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev677517.app697167.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev677517.app697167.extra.FILE", "");
		broadcastManager.sendBroadcast(i);
	}
	
	void broadcastErrorMessage(String filename, String message) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev677517.app697167.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev677517.app697167.extra.ERROR_MESSAGE", message);
		i.putExtra("com.mivorio.dev677517.app697167.extra.FILE", filename);
		broadcastManager.sendBroadcast(i);
	}

	void broadcastCancelled(String filename) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev677517.app697167.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev677517.app697167.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public void setItemFlag( String sourceUri, boolean flag ) {
		if ( currentCache != null )
			currentCache.setFlag(sourceUri, flag);
	}

	/**
	 * The file must be non-null. If it is the same name, nothing happens. If a named file is
	 * current, the old map is saved under its name and the switch does not carry entries over. If
	 * no file was set yet, entries gathered so far are merged into the new file's map. After
	 * onDestroy, with no map, it simply switches.
	 */
	public void setCurrentFile(String file) {
		if (file.length() > 0 ) {
			if ( currentCache != null ) {
				if ( file.equals(currentFile) )
					return;
				if ( currentFile != null && currentFile.length() > 0 )
					saveCurrent();
				else {
					switchCache(file, true);
					return;
				}
			}
			switchCache(file, false);
		}
	}

	boolean isDownloadPending(String sourceUri) {
		// False for a null URI or when nothing is pending.
		return (pendingDownloads != null && sourceUri != null && pendingDownloads.contains(sourceUri) );
	}

	private void addPendingDownload(String sourceUri) {
		if ( pendingDownloads == null ) {
			// ArraySet ignores duplicate URIs.
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}
		pendingDownloads.add(sourceUri);
	}

	public boolean download(String sourceUri) {
		// Shorthand with no overwrite, no autoplay and no autoplay intent.
		return downloadWithOptions(sourceUri, false, false, null);
	}

	/**
	 * Returns true if the URI is already pending, already cached with its file present (unless
	 * overWrite), or a download was started. Returns false for a null or empty URI or when no
	 * network is available. The foreground notification is shown only when a download starts. A cached
	 * entry whose file has vanished is downloaded again.
	 */
	public boolean downloadWithOptions(String sourceUri, boolean overWrite, boolean autoPlay, PendingIntent intentToPlay)
	{
		// Returns true without a second download or a second count increment.
		if ( isDownloadPending(sourceUri) )
			return true;

		if ( currentCache != null && sourceUri != null && sourceUri.length() > 0 ) {
			if (!overWrite) {
				// A cached entry whose file no longer exists falls through and is downloaded
				// again.
				if (currentCache.isDownloaded(sourceUri)) {
					// already downloaded
					String filePath = currentCache.getFilePath(sourceUri);
					File file = new File(filePath);
					if (file.exists()) {
						currentCache.setState(sourceUri, CacheItemState.READY);
						broadcastAlreadyInCache( sourceUri, filePath );
						return true;
					}
				}
			}
			// When NetworkCheck.isStorageReady() is false, nothing is queued and false is
			// returned.
			if (NetworkCheck.isStorageReady()) {
				currentCache.setState(sourceUri, CacheItemState.QUEUED);
				File dir = new File(currentCache.getDirectory());
				// Creates missing parent directories; an existing directory is fine and the result
				// is ignored.
				dir.mkdirs();
				// The temp path is recorded on the item, while the downloader is given the final
				// path from getFilePath as TO_PATH.
				String tempPath = currentCache.createTempPath(sourceUri);
				currentCache.setTempPath(sourceUri, tempPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", sourceUri);
				intent.putExtra("com.mivorio.dev677517.app697167.extra.TO_PATH", currentCache.getFilePath(sourceUri));
				intent.putExtra("com.mivorio.dev677517.app697167.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY", autoPlay);
				// Lets FileDownloaderReceiver decide isCurrent and route results for other cache
				// files to AudioCacheUpdater.
				intent.putExtra("com.mivorio.dev677517.app697167.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.mivorio.dev677517.app697167.extra.TIMESTAMP", System.currentTimeMillis());
				if (intentToPlay != null)
					intent.putExtra("com.mivorio.dev677517.app697167.extra.AUTOPLAY_INTENT", intentToPlay);
				// The downloader always receives OVERWRITE false; the overWrite argument only
				// skips the already-cached check above.
				intent.putExtra("com.mivorio.dev677517.app697167.extra.OVERWRITE", false);

				// A response typed text/html is listed as unacceptable for an audio download.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev677517.app697167.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				// The notification count rises before the downloader starts; each started download
				// must later produce one DOWNLOADED, CANCELLED or ERROR to bring it back down.
				Notification notification = getNotificationBuilder().setContentText("").build();
				showForegroundNotification(notification);

				startService(intent);

				addPendingDownload(sourceUri);

				return true;
			}
		}

		return false;
	}


	public String getCacheDirectory() {
		// Empty string once onDestroy has cleared the map.
		return currentCache != null ? currentCache.getDirectory() : "";
	}

	public boolean deleteCachedFile(final String sourceUri) {
		// False when there is no map, no URI, storage is not ready, or the item is not marked
		// downloaded. Otherwise it returns true before the deletion finishes, and the outcome
		// arrives later as DELETED or ERROR.
		if ( currentCache == null || sourceUri == null || sourceUri.length() == 0
				|| !NetworkCheck.isStorageReady() || !currentCache.isDownloaded(sourceUri) )
			return false;
		
		final String filePath = currentCache.getFilePath(sourceUri);
		if ( filePath != null && filePath.length() > 0 ) {

			if (new File(filePath).exists()) {
				new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

					@Override
					public void onDeleteResult(boolean success) {
						if (success) {
							// Only after a successful delete is the item unflagged and set to
							// READY, so a failed delete leaves it marked downloaded.
							AudioCacheService.this.currentCache.setFlag(sourceUri, false);
							AudioCacheService.this.currentCache.setState(sourceUri, CacheItemState.READY);
							AudioCacheService.this.broadcastDeleted(sourceUri, filePath);
						} else
							AudioCacheService.this.broadcastErrorMessage(sourceUri,
									getString(R.string.unable_to_delete_file, filePath));
					}

				}).execute(filePath);
			}
			else {
				// The file is already gone, so the item is reset directly and no DELETED broadcast
				// is sent.
				currentCache.setFlag(sourceUri, false);
				currentCache.setState(sourceUri, CacheItemState.READY);
			}
		}
		
		return true;
	}

	public CacheItem getCacheItem(String sourceUri) {
		// Falls back to CacheItem.empty() after onDestroy has cleared the map.
		return currentCache != null ? currentCache.getItem(sourceUri) : CacheItem.empty();
	}

	public boolean containsItem(String sourceUri) {
		return currentCache != null ? currentCache.containsKey(sourceUri) : false;
	}

	public boolean isDownloaded(String sourceUri) {
		return currentCache != null ? currentCache.isDownloaded(sourceUri) : false;
	}

	public String getFilePath(String sourceUri) {
		return currentCache != null ? currentCache.getFilePath(sourceUri) : "";
	}

	public String getFileKey( String fileName ) {
		return currentCache != null ? currentCache.getFileKey(fileName) : "";
	}

	public void cancelDownload(String sourceUri) {
		// Only QUEUED or DOWNLOADING items are cancelled. The CANCELLED broadcast that follows
		// releases the pending slot and the foreground count.
		if ( currentCache != null && sourceUri != null && sourceUri.length() > 0 ) {
			CacheItemState state = currentCache.getState(sourceUri);
			if ( state == CacheItemState.QUEUED || state == CacheItemState.DOWNLOADING ) {
				Intent intent = new Intent("com.mivorio.dev677517.app697167.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", sourceUri);
				intent.putExtra("com.mivorio.dev677517.app697167.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev677517.app697167.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	void broadcastDownloaded(String fromUri, String toPath ) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev677517.app697167.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev677517.app697167.extra.FROM_URI", fromUri);
		i.putExtra("com.mivorio.dev677517.app697167.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(i);
	}

	public void loadAndMerge(String filename) {
		// The name must be non-null. Files already marked not found, and the current file, are
		// skipped. This request does not set loadingFile, so it never blocks or is blocked by
		// plain loads, and its result comes back as LOADED with MERGE_AND_DELETE.
		if ( filename.length() > 0 &&
				!isNotFound( this, filename ) &&
				!filename.equals(currentFile) )
		{
			Intent i = new Intent(this, AudioCacheLoader.class);
			i.putExtra("com.mivorio.dev677517.app697167.extra.FILENAME", filename);
			i.putExtra("com.mivorio.dev677517.app697167.extra.MERGE_AND_DELETE", true);

			startService(i);
		}
	}
}
