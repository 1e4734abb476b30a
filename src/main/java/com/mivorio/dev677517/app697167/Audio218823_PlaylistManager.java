/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action string, and reports each outcome through in-process
 * LocalBroadcastManager broadcasts. Every status change goes through setStatus, which keeps it in
 * a volatile field and also commits it to SharedPreferences, so the static readStatus, isLoading,
 * isSaving and isExpanding can answer from any component without a service instance. The static
 * currentPlaylist is the shared result: LOAD and EXPAND replace it before broadcasting, while
 * EXPAND and SAVE read it as input, so it must first be set by a LOAD or by setCurrentPlaylist.
 * CANCEL is acted on in onStartCommand on the main thread, setting the flags that the worker
 * thread checks.
 */
package com.mivorio.dev677517.app697167;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * For loading, expanding and saving playlists in a background thread
 */
public class Audio218823_PlaylistManager extends IntentService {
	/** Status of manager */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Used to load, save and cancel loading of a playlist */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/** Used to cancel expanding operation of a playlist */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/** To broadcast status messages */
	private LocalBroadcastManager broadcastManager;

	/** Set once cancellation has been requested */
	private volatile boolean cancelRequested;

	/** The playlist currently in use by the app */
	private static Playlist currentPlaylist;

	/** Simple constructor */
	public Audio218823_PlaylistManager() {
		// The name given to super names the IntentService worker thread.
		super("Audio218823_PlaylistManager");
	}

	/** Convenience method to create an intent to load a playlist */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent loadIntent = new Intent(
		    "com.mivorio.dev677517.app697167.Audio218823.PlaylistManager.action.LOAD",
		    null, context, Audio218823_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", playlistFileName);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
		// through this intent is accepted however old its timestamp is.
		loadIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/** Load and parse a playlist */
	private Playlist loadPlaylist(String playlistFileName, long maxLoadAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		try {
			if (playlistLoader != null) {
				// The time is taken before the load starts, so the measured age does not include
				// time spent reading the file.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, playlistFileName);
				// A cancelled or failed load returns null without changing the status, so
				// onHandleIntent finds out about cancellation from the loader itself.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
					return null;
				long age = now - playlistLoader.timestamp;
				// Example: with a limit of 86400000 and a timestamp 100000 ms before now, the age
				// is 100000 and the playlist is kept. A timestamp later than now gives a negative
				// age, which is also treated as stale.
				if (maxLoadAgeMillis > 0 && (age < 0 || age > maxLoadAgeMillis)) {//loaded playlist may be too old
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The status is FRESH before AudioService is notified, so a readStatus call made
				// during that callback already sees the finished load.
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch(FileNotFoundException ffe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/** Retrieve last read status from storage */
	static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper
				.getSharedPreferences("com.mivorio.dev677517.app697167.Audio218823.PlaylistManager",
		                              android.content.Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf needs the stored string to be the exact name of a PlaylistStatus constant,
			// which holds for values written by saveStatus.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/** Getter for action prefix */
	public static String getActionPrefix() {
		return "com.mivorio.dev677517.app697167.Audio218823.PlaylistManager.";
	}
	
	/** Setter for current playlist */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Serialize playlist file */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		// A null or empty file name, or no playlist, ends with ERROR_SAVING and an error broadcast
		// without any write. The error broadcast omits the file name when it is null.
		if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(playlistFileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;
		try {
			playlistLoader.save(this, playlistFileName);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(playlistFileName);
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(playlistFileName, null);
		}
	}
	
	/** Set current playlist operation status */
	private void setStatus(PlaylistStatus status) {
		// The field is written before the preference is stored, so broadcasts built in this
		// instance read the new status even while the commit is still running.
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/** Save current playlist operation status */
	private void saveStatus(String tag, PlaylistStatus status) {
		SharedPreferences projectPrefs = getSharedPreferences(
				"com.mivorio.dev677517.app697167.Audio218823.PlaylistManager", android.content.Context.MODE_PRIVATE);
		if (projectPrefs != null) {
			SharedPreferences.Editor projectEditor = projectPrefs.edit();
			if (projectEditor != null) {
				projectEditor.putString(tag, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step runs.
				projectEditor.commit();
			}
		}
	}
	
	/** Send status message that an error occurred handling a playlist */
	private void sendErrorBroadcast(String errorPlaylistFileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev677517.app697167.Audio218823.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name goes into every error broadcast, so receivers can tell a
		// cancellation from a save, load or expand error.
		intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.STATUS", status.name());
		if (errorPlaylistFileName != null)
			intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", errorPlaylistFileName);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/** Send status message that a playlist was saved */
	private void sendSavedBroadcast(String playlistFileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev677517.app697167.Audio218823.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", playlistFileName);
		broadcastManager.sendBroadcast(intent);
	}

	/** Retrieve the current playlist being used by the app */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/** Determine if the currently active playlist is in process of being expanded */
	static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/** Determine if the currently active playlist is in process of being loaded or expanded */
	static boolean isLoading(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/** Determine if the currently active playlist is in process of being saved or expanded */
	static boolean isSaving(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// Also true during EXPANDING, because an EXPAND request can end by saving the expanded
		// playlist.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		// broadcastManager is set here, before any intent reaches onHandleIntent, and every
		// broadcast method depends on it.
		super.onCreate();
		//get LocalBroadcastManager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so stopping the service does not
		// mark an in-progress save as cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
			(playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev677517.app697167.Audio218823.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME");
				// If the extra is missing, 86400000 ms is the age limit. createLoadIntent always
				// sets 0, which disables the limit.
				long maxLoadAgeMillis = intent.getLongExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (playlistFileName != null && !"".equals(playlistFileName)) {
					Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxLoadAgeMillis);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING and not PLAYLIST_NOT_LOADED. cancelRequested is never
					// cleared, so it also applies to every later request handled by this instance.
					if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(playlistFileName, null);
					}
					else if (loadedPlaylist == null) {
						// The status carried in this broadcast is the one left by loadPlaylist,
						// such as STALE, NOT_FOUND or ERROR_LOADING.
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.mivorio.dev677517.app697167.Audio218823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.STATUS", status.name());
						loadedIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", playlistFileName);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					else {//send broadcast about status and result to interested audiences
						if (loadedPlaylist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction("com.mivorio.dev677517.app697167.Audio218823.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast is sent, so
							// receivers that call getCurrentPlaylist get the newly loaded
							// playlist.
							currentPlaylist = loadedPlaylist;
							playlistLoadedIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", playlistFileName);
							playlistLoadedIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(playlistFileName, null);
			}
			else if ("com.mivorio.dev677517.app697167.Audio218823.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist is copied into a local once, so a concurrent setCurrentPlaylist
				// cannot change the input partway through the expansion.
				Playlist playlist2Expand = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlist2Expand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				playlistId = playlist2Expand.id;
				// Each resource id defaults to 0 when the extra is absent. The four string arrays
				// are passed to expand in this order: files, titles, descriptions, track types.
				int filesResId = intent.getIntExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String playlistFileName = intent.getStringExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME");
				boolean save = false;
				// A null file name passes this check, so with SAVE_AFTER_EXPANDING set it reaches
				// savePlaylist, which reports ERROR_SAVING.
				if (!"".equals(playlistFileName) && intent.getBooleanExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
					save = true;
				// This is the one cancellation check made before the resource arrays are read and
				// expanded.
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist2Expand.id);
					return;
				}
				else if (playlist2Expand != null) {
					android.content.res.Resources res;
					String[] fileNames;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlistId, playlist2Expand.name);
						if (playlistExpander != null) {
							fileNames = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);
							// Load, shuffle and repeat modes and the owner class name are copied
							// from the source playlist, so the expanded playlist keeps the same
							// settings.
							playlistExpander.loadMode = playlist2Expand.loadMode;
							playlistExpander.shuffleMode = playlist2Expand.shuffleMode;
							playlistExpander.repeatMode = playlist2Expand.repeatMode;
							playlistExpander.ownerClassName = playlist2Expand.ownerClassName;
							expandedPlaylist = playlistExpander
									.expand(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expander's own cancelled state wins over a finished result, so a cancel that
				// arrives during expand reports CANCELLED_EXPANDING.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
				else if (expandedPlaylist != null) {//send broadcast about status and result to interested audiences
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the playlist from before the expansion.
					// currentPlaylist is replaced only afterwards.
					AudioService.onPlaylistExpanded(playlist2Expand);
					if (expandedPlaylist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction("com.mivorio.dev677517.app697167.Audio218823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						playlistExpandedIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}
					// The save runs after the EXPANDED broadcast, so receivers get
					// PLAYLIST_EXPANDED first and PLAYLIST_SAVED or an error after it.
					if (save)
						savePlaylist(expandedPlaylist, playlistFileName);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			}
			else if ("com.mivorio.dev677517.app697167.Audio218823.PlaylistManager.action.SAVE".equals(action)) {
				// The status becomes SAVING before savePlaylist runs, so onDestroy does not cancel
				// the loader during this save.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev677517.app697167.Audio218823.PlaylistManager.action.CANCEL".equals(action)) {
				//cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev677517.app697167.Audio218823.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs on the main thread as soon as the intent is delivered, while
				// onHandleIntent may still be busy with an earlier request. That is why these
				// fields are volatile.
				cancelRequested = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// stopSelf leads to onDestroy, which cancels any loader or expander that is still
				// pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, but its branch in onHandleIntent
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
