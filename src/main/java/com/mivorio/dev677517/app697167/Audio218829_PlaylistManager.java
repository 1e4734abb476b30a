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
 * This processes intents for various actions on playlists:
 * <ul>
 * <li>Load</li>
 * <li>Expand</li>
 * <li>Save</li>
 * <li>Cancel</li>
 * </ul>
 * <p/>
 * Will broadcast events for load, expand and save completed, plus errors.
 * <p/>
 * State will be sent via broadcasts; the status is also saved in shared
 * preferences, and the current playlist is kept in a static member variable.
 */
public class Audio218829_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read or write these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus	status			= PlaylistStatus.UNKNOWN;
	private volatile boolean		cancelled;

	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * getCurrentPlaylist for as long as the process lives.
	 */
	private static Playlist			currentPlaylist;

	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;

	private LocalBroadcastManager	broadcaster;

	public Audio218829_PlaylistManager() {
		super(Audio218829_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an intent to load a playlist from a filename, with no maximum
	 * age for the playlist file.
	 * 
	 * @param ctx The context of the caller.
	 * @param filename The filename to load.
	 * @return The created intent with the action set and needed extras.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename) {
		Intent intent = new Intent("com.mivorio.dev677517.app697167.Audio218829.PlaylistManager.action.LOAD", null, ctx,
				Audio218829_PlaylistManager.class);
		// Add the filename
		intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", filename);
		// 0 means no age limit. It overrides the one-day default that onHandleIntent uses when
		// this extra is absent.
		intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads a playlist from a file.
	 * 
	 * @param filename The filename to load.
	 * @param milliSecs The maximum age in milliseconds. Use 0 for no limit.
	 * @return The loaded playlist, if successful, or null if unable to load, or
	 *         the file is too old.
	 */
	private Playlist loadPlaylist(final String filename, final long milliSecs) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age is measured from before the file is read, so slow loading does not count
				// towards it.
				long timeAtStart = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// How old is this?
					long age = timeAtStart - loader.timestamp;
					// Negative age means timestamp lies in the future, which is treated as stale
					// too. Example: with a 86400000 ms limit, a file saved 90000000 ms ago is
					// stale.
					if (milliSecs > 0L) {
						// See if it is too old
						if ((age < 0) || (age > milliSecs)) {
							// Too old
							setStatus(PlaylistStatus.STALE);
							return result;
						}
					}
					// FRESH is set only after createPlaylist returns. If it throws an IOException,
					// the status becomes ERROR_LOADING instead.
					result = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must stay caught before IOException, or NOT_FOUND would
				// never be recorded.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Gets the last recorded status.
	 * 
	 * @param ctx The context of the caller.
	 * @return The previous status, or UNKNOWN if none has been recorded.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.mivorio.dev677517.app697167.Audio218829.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// The stored string must be a PlaylistStatus constant name, because valueOf throws
				// for any other name.
				result = PlaylistStatus.valueOf(
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Gets the prefix for playlist manager objects.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev677517.app697167.Audio218829.PlaylistManager.";
	}
	
	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist The new current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio218829_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist.
	 * 
	 * @param playlist The playlist to save.
	 * @param filename The filename to use.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty arguments skip the save and fall through to ERROR_SAVING plus an error
		// broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If we get here, it is because of an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the current status, saving it for future reference.
	 * 
	 * @param status The new status to set.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so readStatus from another component sees the new status
		// before any broadcast that follows.
		saveStatus("STATUS", status);
	}

	/**
	 * Tells everyone that a playlist has been successfully saved.
	 * 
	 * @param filename The filename that was used.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev677517.app697167.Audio218829.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", filename);
		// Broadcast it
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Records a status entry to shared preferences.
	 * 
	 * @param key The key to store.
	 * @param value The value to store with the key.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		// Store it in the shared preferences too
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev677517.app697167.Audio218829.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts the error broadcast.
	 * 
	 * @param filename An optional filename.
	 * @param playlistId An optional playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev677517.app697167.Audio218829.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus before broadcastError for
		// receivers to get the right reason.
		intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		// Broadcast it
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Gets a reference to the current playlist.
	 * 
	 * @return The current playlist, or null if none.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Indicates whether the playlist manager is expanding now.
	 * 
	 * @param ctx The context of the caller.
	 * @return true if expanding, false if not.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates whether the playlist manager is either loading or expanding
	 * now.
	 * 
	 * @param ctx The context of the caller.
	 * @return true if loading or expanding, false if not.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates whether the playlist manager is either saving or expanding
	 * now.
	 * 
	 * @param ctx The context of the caller.
	 * @return true if saving or expanding, false if not.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Initializes the service.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Finalizes the service.
	 */
	@Override
	public void onDestroy() {
		// Cancel the loader, if there is one, and it is running
		// (but if saving, let it finish)
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel the expander, if there is one, and it is running
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the intent, depending on the appropriate action.
	 * 
	 * @param intent The action intent to process.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// If the intent is unsuitable, bail out now
		if (intent != null) {			
			// IntentService handles intents one at a time on a worker thread, so only one action
			// runs at once.
			final String action = intent.getAction();
			if ("com.mivorio.dev677517.app697167.Audio218829.PlaylistManager.action.LOAD".equals(action)) {
				// Loading a playlist from file
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME");
				long milliSecs = intent.getLongExtra(
						"com.mivorio.dev677517.app697167.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename != null) && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, milliSecs);
					// Checked after loading, so a cancel that arrives during the load discards
					// even a playlist that loaded successfully.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						// Loading/Expanding playlist was cancelled, notify
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (loadedPlaylist != null) {
						// Broadcast the playlist was loaded
						if (loadedPlaylist != null) {
							final Intent outGoing = new Intent();
							outGoing.setAction(
									"com.mivorio.dev677517.app697167.Audio218829.PlaylistManager.broadcast.PLAYLIST_LOADED");
							outGoing.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast is sent, so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = loadedPlaylist;
							outGoing.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", filename);
							outGoing.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.PLAYLIST_ID",
									loadedPlaylist.id);
							// Broadcast it
							broadcaster.sendBroadcast(outGoing);
						}
					} else {
						// Broadcast the playlist could not be loaded
						final Intent outGoing = new Intent();
						outGoing.setAction(
								"com.mivorio.dev677517.app697167.Audio218829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						outGoing.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS tells receivers why loading failed, for example NOT_FOUND, STALE
						// or ERROR_LOADING.
						outGoing.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.STATUS", status.name());
						outGoing.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", filename);
						// Broadcast it
						broadcaster.sendBroadcast(outGoing);
					}
				} else {
					// A null or empty filename is reported as a load error without any file
					// access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev677517.app697167.Audio218829.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Copied to a local variable so the whole expansion works on one playlist even if
				// the static field changes.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					final String playlistId = basePlaylist.id;
					// Check the specialized fields
					final int filesId = intent.getIntExtra(
							"com.mivorio.dev677517.app697167.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra(
							"com.mivorio.dev677517.app697167.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra(
							"com.mivorio.dev677517.app697167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra(
							"com.mivorio.dev677517.app697167.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(
							"com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME");
					// An empty filename always disables saving. A null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean save = "".equals(filename) ? false : intent.getBooleanExtra(
							"com.mivorio.dev677517.app697167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
					// If we are cancelled or unable to get the basePlaylist or
					// the resource, we cannot expand the playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Create the expander to do the work
							expander = new Playlist.PlaylistExpander(basePlaylist.id,
									basePlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								// Set playlist info if needed
								expander.loadMode = basePlaylist.loadMode;
								expander.shuffleMode = basePlaylist.shuffleMode;
								expander.repeatMode = basePlaylist.repeatMode;
								expander.ownerClassName = basePlaylist.ownerClassName;
								expandedPlaylist = expander.expand(
										files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// The expander may have been cancelled from the main thread while expand was
					// running.
					if ((expander != null) && expander.isCancelled()) {
						// Expanding playlist was cancelled, notify
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(basePlaylist);
						// Broadcast the playlist was expanded
						if (expandedPlaylist != null) {
							final Intent outGoing = new Intent();
							outGoing.setAction(
									"com.mivorio.dev677517.app697167.Audio218829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							outGoing.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the base one before receivers are
							// told about it.
							currentPlaylist = expandedPlaylist; 
							outGoing.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							// Broadcast it
							broadcaster.sendBroadcast(outGoing);
						}
						// Should we save it too?
						if (save) {
							// Saving runs after the EXPANDED broadcast, so a failed save sends a
							// separate error broadcast.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev677517.app697167.Audio218829.PlaylistManager.action.SAVE".equals(action)) {
				// If the filename is null or empty, savePlaylist replaces this status with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,  intent.getStringExtra(
						"com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev677517.app697167.Audio218829.PlaylistManager.action.CANCEL".equals(action)) {
				// The cancel code is handled in onStartCommand
			}
		}
	}

	/**
	 * Overridden to check for a cancel action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If this is a cancelling intent, then stop the service
		if (intent != null) {			
			final String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs on the main thread at once. In
			// onHandleIntent it would wait behind the work it is meant to stop.
			if ("com.mivorio.dev677517.app697167.Audio218829.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf triggers onDestroy, which cancels the loader and expander again unless
				// a save is in progress.
				stopSelf();
			}
		}

		// The CANCEL intent is still passed on, so it is queued like any other intent.
		return super.onStartCommand(intent, flags, startId);
	}

}
