/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, with
 * the intent action choosing the job. Each job records its progress as a PlaylistStatus, both in a
 * field and in private shared preferences, so other components can poll it through the static
 * readStatus helpers. Each job reports its outcome as a local broadcast. A loaded or expanded
 * playlist is kept in a static field, so an expand or save request works on whatever the last load
 * or expand left there. Cancel requests skip the queue in onStartCommand, flag the running loader
 * or expander, and stop the service.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio218835_PlaylistManager extends IntentService {

    // Intent actions
    // ========================================================

    private static final String ACTION_LOAD       = "com.mivorio.dev677517.app697167.Audio218835.PlaylistManager.action.LOAD";
    /**
     * onHandleIntent handles these actions in arrival order, except CANCEL, which onStartCommand
     * acts on as soon as it arrives.
     */
    private static final String ACTION_EXPAND     = "com.mivorio.dev677517.app697167.Audio218835.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE       = "com.mivorio.dev677517.app697167.Audio218835.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL     = "com.mivorio.dev677517.app697167.Audio218835.PlaylistManager.action.CANCEL";


    // Intent extras
    // ========================================================

    private static final String EXTRA_FILENAME                = "com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME";
    /**
     * Zero or a negative value turns off the age check in loadPlaylist, so a file of any age is
     * accepted.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS       = "com.mivorio.dev677517.app697167.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TITLES_RES_ID           = "com.mivorio.dev677517.app697167.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID            = "com.mivorio.dev677517.app697167.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.mivorio.dev677517.app697167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID      = "com.mivorio.dev677517.app697167.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Has no effect when the file name extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.mivorio.dev677517.app697167.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID  = "com.mivorio.dev677517.app697167.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries a PlaylistStatus name, so receivers can tell which failure or result occurred.
     */
    private static final String EXTRA_STATUS       = "com.mivorio.dev677517.app697167.PlaylistManager.extra.STATUS";


    // Broadcast Intent actions
    private static final String ACTION_PLAYLIST_LOADED            = "com.mivorio.dev677517.app697167.Audio218835.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * These go through LocalBroadcastManager, so only receivers registered in this process get
     * them.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED        = "com.mivorio.dev677517.app697167.Audio218835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED          = "com.mivorio.dev677517.app697167.Audio218835.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED             = "com.mivorio.dev677517.app697167.Audio218835.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR                      = "com.mivorio.dev677517.app697167.Audio218835.PlaylistManager.broadcast.ERROR";

    /**
     * Every broadcast helper uses this field, so no job may run before onCreate assigns it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance and by the static accessors, and it keeps its
     * value after the service is destroyed.
     */
    private static Playlist loadedPlaylist;


	
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, so it is volatile,
	 * like the other fields here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so after a cancel, every later load or expand handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for a load and also the saver for a save, so onDestroy and a cancel reach
	 * whichever one ran last.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expander;
	
	
	
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio218835_PlaylistManager() {
		super("Audio218835_PlaylistManager");
	}

    /**
     * Creates an intent that starts this service to load a playlist. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
	 */
	
    static Intent createLoadIntent(Context context, String fileName) {
        Intent it = new Intent(ACTION_LOAD, null, context, Audio218835_PlaylistManager.class);
        it.putExtra(EXTRA_FILENAME, fileName);
        // A max age of zero disables the age check, so a load started with this intent accepts a
        // file of any age. An intent without this extra falls back to one day instead.
        it.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
		return it;
    }


	/**
	 * Returns the playlist only when the file loads and is young enough. It returns null otherwise
	 * and leaves the reason in status as STALE, NOT_FOUND or ERROR_LOADING. If the loader ends
	 * cancelled or failed without throwing, status stays LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMs) {
		Playlist playlist = null;

		fileTask = new Playlist.PlaylistLoader();

		if (fileTask != null) {
			try {
				// Taken before load() so the file's age is measured from the start of this load.
				long now = System.currentTimeMillis();
				
				fileTask.load(this, fileName);

				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					// Example: now 10,000,000 and timestamp 2,800,000 give an age of 7,200,000,
					// which is two hours.
					long fileAgeMs = now - fileTask.timestamp;

					// Example: with maxAgeMs 86,400,000, a two-hour-old file is FRESH. A timestamp
					// later than now gives a negative age and counts as STALE unless the limit is
					// disabled.
					if (maxAgeMs <= 0L || (fileAgeMs >= 0L && fileAgeMs <= maxAgeMs)) {
						playlist = fileTask.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService learns of the playlist here, before onHandleIntent checks
						// for cancellation or sends any broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}





    // =================================================
    // Preferences methods for common use.
    // =================================================

    public static String getActionPrefix() {
        return "com.mivorio.dev677517.app697167.Audio218835.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when no status has been stored. Enum valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences svcPrefs = ctxWrapper.getSharedPreferences("com.mivorio.dev677517.app697167.Audio218835.PlaylistManager", Context.MODE_PRIVATE);

        if (svcPrefs != null) {
            if (svcPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(svcPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Also returns true while EXPANDING.
     */
    static boolean isLoading(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);

        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }

        return false;
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);

        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }

        return false;
    }

    /**
     * Also returns true while EXPANDING.
     */
    static boolean isSaving(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);

        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }

        return false;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }




	/**
	 * The field feeds this instance's broadcasts, and the preference lets readStatus see the value
	 * from elsewhere. commit writes synchronously on the calling thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        saveStatus("STATUS", status);
	}


	

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before onStartCommand and onHandleIntent, so the manager is ready for the
        // first job.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// Leaves the loader alone while status is SAVING, so a save in progress is not flagged
		// cancelled. The expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
    }
	

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Jobs arrive here one after another on the worker thread, so the fields set by one job
        // are seen by the next.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// An empty or null name fails before any file access and is reported with status
				// ERROR_LOADING.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
					return;
				}
				
                final Playlist newPlaylist = loadPlaylist(fileName, maxAgeMs);

				// Checked after the load, so a playlist that did load is dropped. Any FRESH status
				// set by loadPlaylist is overwritten with CANCELLED_LOADING, although AudioService
				// has already been told about the playlist.
				if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(fileName, null);
					return;
				}

                if (newPlaylist != null) {
                    // Set the new playlist as the current one to be expanded.
                    if (newPlaylist != null) {
                        Intent it = new Intent();
                        it.setAction(ACTION_PLAYLIST_LOADED);
                        it.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on success, so a failed load keeps
                        // the previous one.
                        loadedPlaylist = newPlaylist;
                        it.putExtra(EXTRA_FILENAME, fileName);
                        it.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(it);
                    }
                }
                else {
                    Intent it = new Intent();
                    it.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    it.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                    // the loader failed without throwing.
                    it.putExtra(EXTRA_STATUS, status.name());
                    it.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(it);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the shared field, so the rest of this job works on one
                // playlist even though the field is replaced below.
                final Playlist originalPlaylist = loadedPlaylist;

				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				
				
                final String playlistId = originalPlaylist.id;
                // Each resource id defaults to 0 when its extra is absent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a fileName of "" gives false. A null fileName passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, originalPlaylist.id);
					return;
				}
				else if (originalPlaylist != null) {
					Resources res = getResources();

					if (res != null) {
						// The expander copies the load, shuffle and repeat modes and the owner
						// class from the original, so the expanded playlist keeps them.
						expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
						
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypeArr = res.getStringArray(trackTypesResId);
							
							expander.loadMode = originalPlaylist.loadMode;
							expander.shuffleMode = originalPlaylist.shuffleMode;
							expander.repeatMode = originalPlaylist.repeatMode;
							expander.ownerClassName = originalPlaylist.ownerClassName;
							
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypeArr).build();
						}
					}
				}

                // The expander may have been cancelled from onStartCommand during expand or
                // build.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the original playlist here, not the expanded one.
					AudioService.onPlaylistExpanded(originalPlaylist);

					if (expandedPlaylist != null) {
						Intent it = new Intent();
						it.setAction(ACTION_PLAYLIST_EXPANDED);
						it.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so a receiver calling getLoadedPlaylist
						// sees the expanded playlist.
						loadedPlaylist = expandedPlaylist;
						it.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(it);
					}

                    if (saveAfterExpanding) {
                        // Runs in the same job, so status moves from EXPANDED to SAVING, then to
                        // SAVED or ERROR_SAVING, and a second broadcast follows.
                        savePlaylist(expandedPlaylist, fileName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared field holds at this moment. A null value ends as
                // ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // The cancel action is handled by onStartCommand which will cause onDestroy to be called.
            }
        }

    }

	
	/**
	 * Rejects a null playlist or a null or empty name before any file work. Otherwise it writes
	 * through a new loader built around the playlist and broadcasts SAVED or ERROR with the file
	 * name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the shared field, so onDestroy and a cancel request can reach the save.
        fileTask = new Playlist.PlaylistLoader(playlist);

        if (fileTask == null) {
            return;
        }

        try {
            fileTask.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(fileName);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        }
    }

    /**
     * Runs on the main thread, possibly while onHandleIntent is mid-job, which is why the flags it
     * sets are volatile. The cancel intent is still passed to super, so it is queued too, and
     * onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

                if (fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

                if (expander != null) {
					expander.cancel();
				}

				// Asks the service to stop, which leads to onDestroy.
				stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The preference file name must match the one in readStatus, or readStatus would never see
     * these writes.
     */
    private void saveStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences svcPrefs = getSharedPreferences("com.mivorio.dev677517.app697167.Audio218835.PlaylistManager", MODE_PRIVATE);

        if (svcPrefs != null) {
            SharedPreferences.Editor edit = svcPrefs.edit();

            if (edit != null) {
                edit.putString(statusKey, status.name());
                edit.commit();
            }
        }
    }

    private void sendSavedBroadcast(String fileName) {
        Intent it = new Intent();
        it.setAction(ACTION_PLAYLIST_SAVED);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(it);
    }

    private void sendErrorBroadcast(String fileName, String originPlaylistId) {
        Intent it = new Intent();
        it.setAction(ACTION_ERROR);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field as it stands when sent, so callers set the status before calling
        // this.
        it.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            it.putExtra(EXTRA_FILENAME, fileName);
        }
        if (originPlaylistId != null) {
            it.putExtra(EXTRA_PLAYLIST_ID, originPlaylistId);
        }

        broadcastManager.sendBroadcast(it);
    }
}
