/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts whose actions start with the prefix from
 * getActionPrefix. A load reads a saved playlist file, rejects it as stale when it is older than
 * the allowed age, and keeps the result in the static loadedPlaylist. An expand builds a full
 * playlist from four string-array resources using the loaded playlist's id, name and modes, and
 * may save it afterwards; a save writes loadedPlaylist to a file. Every status change is also
 * committed to SharedPreferences, so other components can query progress through getStatus and the
 * isExpanding-style helpers without a service reference. A cancel request is acted on in
 * onStartCommand on the main thread, so it can mark a running loader or expander cancelled while
 * the worker is still busy.
 */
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

public class Audio598349_PlaylistManager extends IntentService
{
	private static final String PRE_PREFS = "com.mivorio.dev677517.app697167.";
	private static final String POST_PREFS = ".PlaylistManager";
	/**
	 * Prefix for every broadcast action this service sends; receivers get it through
	 * getActionPrefix to build their filters.
	 */
	private static final String COM_ANDROMO_DEV677517_APP697167_AUDIO598349_PLAYLIST_MANAGER = "com.mivorio.dev677517.app697167.Audio598349.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev677517.app697167.PlaylistManager.extra.";

	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	// If we have a saved playlist, then how old can it be before it needs to be reloaded?
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String COM_ANDROMO_DEV677517_APP697167_AUDIO598349_PLAYLIST_MANAGER_ACTION = "com.mivorio.dev677517.app697167.Audio598349.PlaylistManager.action.";
	private static final String ACTION_LOAD   = COM_ANDROMO_DEV677517_APP697167_AUDIO598349_PLAYLIST_MANAGER_ACTION + "LOAD";
	private static final String ACTION_EXPAND = COM_ANDROMO_DEV677517_APP697167_AUDIO598349_PLAYLIST_MANAGER_ACTION + "EXPAND";
	private static final String ACTION_SAVE   = COM_ANDROMO_DEV677517_APP697167_AUDIO598349_PLAYLIST_MANAGER_ACTION + "SAVE";
	private static final String ACTION_CANCEL = COM_ANDROMO_DEV677517_APP697167_AUDIO598349_PLAYLIST_MANAGER_ACTION + "CANCEL";

	/**
	 * Shared across service instances and callers: LOAD and EXPAND replace it on success, EXPAND
	 * reads it as the template to expand, and SAVE writes it out.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio598349_PlaylistManager() {
		super("Audio598349_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so a file of any age is
	 * accepted; an intent without this extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent= new Intent(ACTION_LOAD, null, context, Audio598349_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * getStatus and saveStatusPreference must build the same name here, or a status written by the
	 * service would not be seen by readers.
	 */
	private static String prefsName() {
		return PRE_PREFS + "Audio598349" + POST_PREFS;
	}

	/**
	 * Reads the status persisted by setStatus, so it reflects the last request of any instance;
	 * returns UNKNOWN when nothing has been stored. Enum valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus val = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsName(), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				val = PlaylistStatus.valueOf(status);
			}
		}
		return val;
	}

	public static String getActionPrefix() {
		return COM_ANDROMO_DEV677517_APP697167_AUDIO598349_PLAYLIST_MANAGER;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Keeps the in-memory copy for broadcasts and onDestroy, and commits the persisted copy
	 * synchronously so a getStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPreference("STATUS", status);
	}

	private void saveStatusPreference(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(prefsName(), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers tell the kind of failure apart by the STATUS extra, which carries the current
	 * status; filename and playlist id are added only when known.
	 */
	private void sendErrorBroadcast(final String filename, final String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(COM_ANDROMO_DEV677517_APP697167_AUDIO598349_PLAYLIST_MANAGER + "broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	private void sendSavedBroadcast(final String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(COM_ANDROMO_DEV677517_APP697167_AUDIO598349_PLAYLIST_MANAGER	+ "broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Needed before any broadcast is sent; onHandleIntent only runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Don't cancel while saving.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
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
	 *
	 * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86400000 ms) when the intent has no max-age extra;
				// createLoadIntent always sets 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Checked before the result, so a load cancelled through onStartCommand or
					// onDestroy reports CANCELLED_LOADING even if a playlist was returned.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(COM_ANDROMO_DEV677517_APP697167_AUDIO598349_PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
					}
					else
					{
						// Reached for stale, missing, unreadable or failed loads; the STATUS extra
						// carries whatever loadPlaylist left, such as STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed without an exception.
						Intent localIntent = new Intent();
						localIntent.setAction(COM_ANDROMO_DEV677517_APP697167_AUDIO598349_PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The loaded playlist is the template whose id, name and modes carry over; with
				// none loaded the request ends with ERROR_EXPANDING and an error broadcast with no
				// ids.
				final Playlist emptyPlaylist = loadedPlaylist;
				if (emptyPlaylist != null) {
					String playlistId = emptyPlaylist.id;
					// All four ids default to 0 when absent; getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply every one.
					final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfter = false;
					// An empty filename turns off saving after expansion; a null filename still
					// reads the flag, and savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, emptyPlaylist.id);
						return;
					} else if (emptyPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(emptyPlaylist.id, emptyPlaylist.name);
							if (expander != null) {
								String[] trackFiles = res.getStringArray(filesArrayResId);
								String[] trackTitles = res.getStringArray(titlesArrayResId);
								String[] trackDescs = res.getStringArray(descArrayResId);
								String[] trackTypes = res.getStringArray(typesArrayResId);
								expander.loadMode = emptyPlaylist.loadMode;
								expander.shuffleMode = emptyPlaylist.shuffleMode;
								expander.repeatMode = emptyPlaylist.repeatMode;
								expander.ownerClassName = emptyPlaylist.ownerClassName;
								playlist = expander.expand(trackFiles, trackTitles, trackDescs, trackTypes).build();
							}
						}
					}

					// Checked first so a cancel that arrived during expand wins over a built
					// playlist.
					if ( expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(emptyPlaylist);

						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(COM_ANDROMO_DEV677517_APP697167_AUDIO598349_PLAYLIST_MANAGER + "broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}

						// Saving runs inside this same request, so status moves from EXPANDED to
						// SAVING and then SAVED or ERROR_SAVING before the next queued intent is
						// handled.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is loaded at this moment; with none loaded savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, before it is queued, so a cancel takes
		// effect while the worker is still busy with an earlier request.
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
				// The cancel intent is still passed to super and queued, where onHandleIntent
				// ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		PlaylistStatus errorStatus;
		Playlist playlist = null;

		// Stored in the field so onStartCommand and onDestroy can cancel this load from the main
		// thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = now - loader.timestamp;
					// A max age of 0 or less skips this check. Example: with the one-day default,
					// a file stamped two days ago gives age 172800000, above 86400000, so it is
					// STALE, null is returned and onHandleIntent sends PLAYLIST_NOT_LOADED; a
					// timestamp in the future gives a negative age and is also STALE.
					if (maxAgeMillisecs > 0 && ( ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						errorStatus = PlaylistStatus.STALE;
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						errorStatus = null;
					}
				} else {
					// A cancelled or failed load leaves the status as it is.
					errorStatus = null;
				}
			} catch (FileNotFoundException fnfe) {
				// Must come before the IOException clause since it is a subclass; a missing file
				// becomes NOT_FOUND rather than ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist; onDestroy leaves it alone
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}
}
