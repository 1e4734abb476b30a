/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * outcome as a local broadcast and keeping a status name in private shared preferences so static
 * helpers can read it without a service instance. onHandleIntent dispatches on the intent action.
 * LOAD reads a file through a Playlist.PlaylistLoader and checks its age. EXPAND builds a new
 * playlist from four string-array resources, copying the modes of the current playlist. SAVE
 * writes the current playlist. CANCEL is caught in onStartCommand on the main thread, and the
 * static currentPlaylist is replaced by each successful load or expand.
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

public class Audio598106_PlaylistManager extends IntentService {

    /**
     * Preferences file holding only the STATUS key, written by saveStatus and read by readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev677517.app697167.Audio598106.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev677517.app697167.Audio598106.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev677517.app697167.Audio598106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev677517.app697167.Audio598106.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev677517.app697167.Audio598106.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev677517.app697167.Audio598106.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * getActionPrefix matches these action and broadcast names, but the extras below use a prefix
	 * without the Audio598106 segment, so it does not cover them.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev677517.app697167.Audio598106.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev677517.app697167.Audio598106.PlaylistManager.action.EXPAND";
    /**
     * Handled only in onStartCommand; onHandleIntent has no branch for it and ignores it when it
     * is dequeued.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev677517.app697167.Audio598106.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.mivorio.dev677517.app697167.Audio598106.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev677517.app697167.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev677517.app697167.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev677517.app697167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev677517.app697167.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev677517.app697167.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev677517.app697167.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev677517.app697167.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev677517.app697167.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and not reset here, so LOAD and EXPAND intents handled later by the same
     * instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance and is shared by every caller in the
     * process.
     */
    private static Playlist currentPlaylist;

	public Audio598106_PlaylistManager() {
		super("Audio598106_PlaylistManager");
	}

    /**
     * A max age of zero turns off the staleness check in loadPlaylist, so a saved playlist of any
     * age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null,
                context, Audio598106_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return serviceIntent;
    }

    /**
     * Returns null on cancel, loader failure, staleness, a missing file or an I/O error. On cancel
     * or failure no status is set here, so status stays LOADING from onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;

        // Fail if can't create new file store.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
            return playlist;
        }

        // Load the playlist.
        try {
            // Taken before load so the time spent reading does not count toward the playlist's
            // age.
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                return playlist;
            }
            long age = now - playlistStore.timestamp;
            // A negative age means timestamp is later than now, and it counts as stale. Example:
            // with a max of 86,400,000 ms and saved 90,000,000 ms ago, the playlist is STALE
            // and is not read.
            if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = playlistStore.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent runs its cancel check, so it hears of a
            // playlist whose result may still be reported as CANCELLED_LOADING.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN when no status has been stored. Enum.valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev677517.app697167.Audio598106.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename sets ERROR_SAVING and sends an error broadcast
     * without trying to write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }

        try {
            // An IOException from the write becomes ERROR_SAVING with an error broadcast; a clean
            // write gives SAVED and a saved broadcast.
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the preferences in step. commit writes synchronously, so readStatus sees
     * the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, this.status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every call in this class passes STATUS_KEY.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * The status name lets receivers tell which stage failed, for example CANCELLED_LOADING versus
     * ERROR_EXPANDING. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read preferences rather than the instance field, so they answer from any
     * context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING and EXPANDING count as busy, but LOADING does not.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get reference to broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the playlist store only if not saving.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                // Only a pending or running loader is marked, so a finished loader keeps its final
                // state.
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Cancel any expanding activity.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so an invalid request still passes through
                // LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms (one day) applies only when the extra is absent;
                // createLoadIntent always supplies zero.
                long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // Checked after loading, so a cancel that arrives during the read turns even a
                    // successfully read playlist into CANCELLED_LOADING.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null playlist sends NOT_LOADED carrying the status, which is STALE,
                    // NOT_FOUND, ERROR_LOADING, or LOADING when the loader was cancelled or
                    // failed.
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so the whole expansion works on one source even if
                // setCurrentPlaylist replaces the static meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                String playlistId = sourcePlaylist.id;
                // A missing resource id defaults to 0, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // False for an empty filename or an absent flag. A null filename with the flag set
                // still gives true, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !("".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
							// The four arrays are passed to expand in the order files, titles,
							// descriptions, track types.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Copies the source's load, shuffle and repeat modes and owner class
							// name, so the expanded playlist keeps them.
							expander.loadMode = sourcePlaylist.loadMode;
							expander.shuffleMode = sourcePlaylist.shuffleMode;
							expander.repeatMode = sourcePlaylist.repeatMode;
							expander.ownerClassName = sourcePlaylist.ownerClassName;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist. broadcastPlaylistExpanded then
					// makes the expanded playlist current, so the optional save writes the
					// expanded one.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					broadcastPlaylistExpanded(playlist);
					// Runs after the EXPANDED broadcast, moving status on to SAVING and then SAVED
					// or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now, such as the result of the last load or
                // expand, or null, which savePlaylist reports as an error.
                setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * currentPlaylist is replaced before sending, so a receiver calling getCurrentPlaylist sees
	 * the expanded playlist.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before sending so receivers read the newly loaded playlist through
			// getCurrentPlaylist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
