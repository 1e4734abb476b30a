package com.mivorio.dev677517.app697167;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling playlist-related tasks in a background thread.
 */
public class Audio598348_PlaylistManager extends IntentService {
	// Actions
	static final String ACTION_CANCEL				= "com.mivorio.dev677517.app697167.Audio598348.PlaylistManager.action.CANCEL";
	/**
	 * Only CANCEL is package-visible. The other actions are matched only inside onHandleIntent.
	 * CANCEL is also caught in onStartCommand, before it is queued.
	 */
	private static final String ACTION_LOAD			= "com.mivorio.dev677517.app697167.Audio598348.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND		= "com.mivorio.dev677517.app697167.Audio598348.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE			= "com.mivorio.dev677517.app697167.Audio598348.PlaylistManager.action.SAVE";

	// Broadcast actions
	private static final String BROADCAST_LOADED			= "com.mivorio.dev677517.app697167.Audio598348.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED		= "com.mivorio.dev677517.app697167.Audio598348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED			= "com.mivorio.dev677517.app697167.Audio598348.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED				= "com.mivorio.dev677517.app697167.Audio598348.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Error broadcasts always carry PARAM_STATUS. The filename and playlist id are added only when
	 * they are non-null.
	 */
	private static final String BROADCAST_ERROR				= "com.mivorio.dev677517.app697167.Audio598348.PlaylistManager.broadcast.ERROR";
	
	// Parameters
	static final String PARAM_FILENAME				= "com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME";
	static final String PARAM_SAVE_AFTER_EXPANDING	= "com.mivorio.dev677517.app697167.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PARAM_STATUS		= "com.mivorio.dev677517.app697167.PlaylistManager.extra.STATUS";
	private static final String PARAM_PLAYLIST_ID	= "com.mivorio.dev677517.app697167.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * The status is persisted here, so getStoredStatus can read it from any ContextWrapper without
	 * a reference to this service.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev677517.app697167.Audio598348.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	static final String PARAM_FILES_RES_ID			= "com.mivorio.dev677517.app697167.PlaylistManager.extra.FILES_RES_ID";
	static final String PARAM_TITLES_RES_ID			= "com.mivorio.dev677517.app697167.PlaylistManager.extra.TITLES_RES_ID";
	static final String PARAM_DESCRIPTIONS_RES_ID	= "com.mivorio.dev677517.app697167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String PARAM_TRACK_TYPES_RES_ID	= "com.mivorio.dev677517.app697167.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of 0 or less turns the age check off. If the extra is missing, ACTION_LOAD uses 24
	 * hours (86,400,000 ms).
	 */
	static final String PARAM_MAX_AGE_MILLISECS		= "com.mivorio.dev677517.app697167.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// The broadcast manager is used for local broadcasts
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These fields are written on the main thread by onStartCommand and onDestroy, and read on the
	 * worker thread by onHandleIntent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * This flag is set only by a CANCEL start request; nothing here clears it.
	 */
	private volatile boolean cancelled;

	/**
	 * This is static, so it outlives the service instance between requests. EXPAND and SAVE read
	 * it as their source.
	 */
	private static Playlist currentPlaylist;
	
	public Audio598348_PlaylistManager() {
		super("Audio598348_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio598348_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, playlistFilename);
		// Zero skips the age check in loadPlaylist, because that check requires maxAgeMillisecs >
		// 0.
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);	// Load the file anyway
		return intent;
	}
	
	/**
	 * Loads raw playlist data from a JSON file.
	 * @param playlistFilename The path and filename of the playlist JSON file.
	 * @param maxAgeMillisecs The maximum age of the playlist JSON file, in milliseconds.
	 * @return The raw playlist data as an object or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// The loader is kept in a field so that onStartCommand and onDestroy can cancel it from
		// the main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before loading, so the age is measured from when the request
				// started.
				long nowMillisecs = System.currentTimeMillis();
				loader.load(Audio598348_PlaylistManager.this, playlistFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = nowMillisecs - loader.timestamp;
					// A negative age means a modification time in the future, and it counts as
					// expired. Example: with a max of 86,400,000, a file 90,000,000 ms old becomes
					// STALE and null is returned.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						// The file has expired
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(Audio598348_PlaylistManager.this);
						
						// The playlist file is complete and up-to-date
						setStatus(PlaylistStatus.FRESH);
						
						// Broadcast the loaded playlist to anyone who needs immediate access to it
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must precede IOException, because FileNotFoundException is a subclass
				// of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// The result is null when the load is cancelled, stale, not found or fails with an I/O
		// error; the status tells which.
		return playlist;
	}

	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		// This matches the ACTION_ and BROADCAST_ constants, but not the PARAM_ extra keys, which
		// lack the Audio598348 segment.
		return "com.mivorio.dev677517.app697167.Audio598348.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand can end in
		// a save.
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING; 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get an instance of the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel any running or pending loader (but don't interrupt the saving of a playlist) and expander
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is set before the filename is checked, so every load request updates
				// the stored status.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(PARAM_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel may arrive on the main thread while loadPlaylist runs.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Broadcast that the playlist has been loaded
							if (playlist != null) {
								Intent newIntent = new Intent();
								newIntent.setAction(BROADCAST_LOADED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting, so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								newIntent.putExtra(PARAM_FILENAME, filename);
								newIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(newIntent);
							}
						} else {
							// The playlist could not be loaded from a file
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_NOT_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status carries the reason, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							newIntent.putExtra(PARAM_STATUS, status.name());
							newIntent.putExtra(PARAM_FILENAME, filename);
							broadcastManager.sendBroadcast(newIntent);
						}
					}
				} else {
					// A null or empty filename ends up here.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so the whole expand works on one playlist.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String currentPlaylistId = sourcePlaylist.id;	// Used if an error occurs
					// All four ids must be supplied. 0 is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PARAM_FILENAME);
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
					playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is kept in a field so that a CANCEL or onDestroy can
							// reach it.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.loadMode = sourcePlaylist.loadMode;
								expander.shuffleMode = sourcePlaylist.shuffleMode;
								expander.repeatMode = sourcePlaylist.repeatMode;
								expander.ownerClassName = sourcePlaylist.ownerClassName;
								playlist = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						if (playlist != null) {
							// The in-memory playlist is now complete
							setStatus(PlaylistStatus.EXPANDED);
							
							// Broadcast the expanded playlist to anyone who needs immediate access to it
							AudioService.onPlaylistExpanded(sourcePlaylist);
							
							// Broadcast that the playlist has been expanded
							if (playlist != null) {
								Intent newIntent = new Intent();
								newIntent.setAction(BROADCAST_EXPANDED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the in-memory one before
								// receivers are told.
								currentPlaylist = playlist;
								newIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(newIntent);
							}
							
							if (saveAfterExpanding) {
								// This runs in the same request, so the status moves from EXPANDED
								// to SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						} else {
							// The playlist data could not be expanded
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
				} else {
					// There is no playlist in memory to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save the playlist from memory to the file system
				setStatus(PlaylistStatus.SAVING);	// Don't allow cancelling once saving has started
				String filename = intent.getStringExtra(PARAM_FILENAME);
				// A null current playlist yields ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing required
			}
		}
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise it sets ERROR_SAVING and
	 * broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Only the IOException path clears this.
			saved = true;
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(Audio598348_PlaylistManager.this, filename);
					
					// The playlist has been successfully saved
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast that the playlist has been saved
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					saved = false;
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so CANCEL reaches work
		// already running on the worker. It is still passed to super, which queues it as a no-op.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Stores the playlist status in local preferences.
	 * @param newStatus The new playlist status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so getStoredStatus sees the new value once this returns.
		putStoredStatus(PREF_STATUS, status);
	}
	
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the current field, so callers set the status before broadcasting.
		intent.putExtra(PARAM_STATUS, status.name());
		if (playlistFilename != null) {
			intent.putExtra(PARAM_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts that a playlist has been saved.
	 * @param playlistFilename The filename of the saved playlist.
	 */
	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Stores a value in local working preferences.
	 * @param key The preference key.
	 * @param value The preference value.
	 */
	private void putStoredStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
}
