/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static helpers can read progress from
 * other components. A successful load or expansion stores its result in the static currentPlaylist
 * before broadcasting, and later save or expand jobs work on that shared playlist. Cancel requests
 * skip the job queue in onStartCommand and mark the active loader and expander, which the jobs
 * check after those return.
 */
package com.mivorio.dev677517.app697167;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio598160_PlaylistManager extends IntentService {
    /**
     * Private request actions; of these only LOAD has a builder here, createLoadIntent, while the
     * public ACTION_PLAYLIST_ strings below are the broadcasts sent back.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev677517.app697167.Audio598160.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev677517.app697167.Audio598160.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev677517.app697167.Audio598160.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev677517.app697167.Audio598160.PlaylistManager.action.CANCEL";
    private static final String PREFERENCES_NAME = "com.mivorio.dev677517.app697167.Audio598160.PlaylistManager";
    /**
     * Key under which setStatus stores the status enum's name in the PREFERENCES_NAME file.
     */
    private static final String PREFS_STATUS = "STATUS";

	public static final String EXTRA_FILENAME = "com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev677517.app697167.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Maximum playlist age in milliseconds for a load; a missing extra defaults to one day in
     * onHandleIntent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev677517.app697167.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev677517.app697167.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev677517.app697167.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev677517.app697167.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev677517.app697167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev677517.app697167.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only read by expand jobs, and ignored when the filename extra is empty.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev677517.app697167.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 

    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev677517.app697167.Audio598160.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev677517.app697167.Audio598160.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev677517.app697167.Audio598160.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev677517.app697167.Audio598160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = "com.mivorio.dev677517.app697167.Audio598160.PlaylistManager.broadcast.ERROR";
    
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives each service instance; load, expand and save jobs and
     * callers of the get and set helpers all share it without locking.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onDestroy reads it on the main thread while jobs write it on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel request and never cleared, so later load and expand jobs handled by this
     * instance also report cancellation.
     */
    private volatile boolean cancelled; 

    /**
     * Replaced by each load and save job; cancel requests and onDestroy act on whichever loader is
     * current.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    public static String getPreferencesName() {
        // Returns the preferences name with a trailing dot, which differs from the exact name this
        // class passes to getSharedPreferences.
        return PREFERENCES_NAME + '.';
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio598160_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the stored playlist however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,  0L);
        return intent;
    }
    
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the file saveStatus writes; before any job has run the key is missing and the
        // result is UNKNOWN.
        final SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // saveStatus stores name(), so valueOf maps the string back to the same constant.
        if (preferences != null && preferences.contains(PREFS_STATUS))
            status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, so they reflect the last recorded step even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
    }

    public Audio598160_PlaylistManager() {
        super("Audio598160_PlaylistManager");
    }

    /**
     * Callers set the status before broadcasting, because the broadcast extras copy status.name().
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status, so the caller must call setStatus first; filename and id are
     * added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {  
    	 // onStartCommand runs on the main thread as soon as the intent arrives, while
    	 // onHandleIntent waits its turn on the worker thread, so handling cancel here reaches a
    	 // job that is already running.
    	 if (intent != null) {
             final String action = intent.getAction();
             if (ACTION_CANCEL.equals(action)) {
     			// The loader is stopped by setting its state directly and the expander by calling
     			// cancel; both fields are volatile because the worker thread writes them.
     			cancelled = true; 
     	    	if (storage != null) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
     	    	if (expander != null) expander.cancel();
     	    	stopSelf();
             }
         }
    	// The cancel intent is still queued, and onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
	public void onDestroy() {
    	// A loader is left alone while the status is SAVING, so a save under way is not marked
    	// cancelled when the service is destroyed.
    	if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
    		storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}

    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}

		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24*3600*1000 = 86,400,000 ms, one day, applies only when the extra is absent;
                // createLoadIntent sets it to 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
               		final Playlist playlist = loadPlaylist(filename, maxAge);
               		// Cancellation wins over a result: even if loadPlaylist returned a playlist, a
               		// cancel seen here reports CANCELLED_LOADING and currentPlaylist keeps its old
               		// value; an expander left cancelled by an earlier expand job also counts.
               		if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
    	            	broadcastError(filename, null);
    	        	}
    	        	else if (playlist != null) {
    	        		broadcastLoaded(playlist, filename);
    	        	}
    	        	else {
    	        		// Reached when the playlist is stale, missing or unreadable; the
    	        		// broadcast's status extra tells these cases apart.
    	        		broadcastNotLoaded(filename);
    	        	}
                }
                else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever the last load or expand stored; a null playlist or a missing
            	// filename ends as ERROR_SAVING.
            	final Playlist playlist = Audio598160_PlaylistManager.currentPlaylist;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            }

            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	final Playlist playlist = currentPlaylist;
            	if (playlist != null) {
            		final String playlistId = playlist.id;
            		// All four ids must name string-array resources, because
            		// Resources.getStringArray throws NotFoundException for an id it cannot find.
            		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		final String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// For example, an empty filename forces false even when the extra is true,
            		// while a null filename passes through and makes savePlaylist report
            		// ERROR_SAVING.
            		final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            		Playlist expandedPlaylist = null;

            		// Only a cancel that arrived earlier is seen here; one arriving during
            		// expansion shows up through expander.isCancelled below.
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        	            broadcastError(null, playlist.id);
        	            return;
        	        }
               		else if (playlist != null) {
               			final Resources res = getResources();
                		if (res != null) {
                			// The expander takes the source playlist's id and name and copies its
                			// load, shuffle and repeat modes and owner class name, so only the
                			// tracks come from the resource arrays.
                			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
               				if (expander != null ) {
               	        		final String[] files = res.getStringArray(filesResId);
               	     			final String[] titles = res.getStringArray(titlesResId);
               	     			final String[] descriptions = res.getStringArray(descriptionsResId);
               	     			final String[] types = res.getStringArray(trackTypesResId);

               	     			expander.loadMode = playlist.loadMode;
               	     			expander.shuffleMode = playlist.shuffleMode;
               	     			expander.repeatMode = playlist.repeatMode;
               	     			expander.ownerClassName = playlist.ownerClassName;

               	           		expandedPlaylist = expander.expand(files, titles, descriptions, types).build();  
               				}
               			}
               		}

            		// A cancelled expander takes priority even when build returned a playlist.
            		if (expander != null && expander.isCancelled()) {
               			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            		}
            		else if (expandedPlaylist != null) {
            			// broadcastExpanded replaces currentPlaylist with the expanded one before
            			// receivers hear of it; the optional save comes last and records its own
            			// SAVING and then SAVED or ERROR_SAVING.
            			setStatus(PlaylistStatus.EXPANDED);
            			
            			AudioService.onPlaylistExpanded(playlist);

            			broadcastExpanded(expandedPlaylist);
            			
            			if (saveAfterExpanding) {
            				savePlaylist(expandedPlaylist, filename);
            			}

            		}               		
               		else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
               		}
            	}
            	else {
            		// No playlist has been loaded, so there is nothing to expand and no id to
            		// report.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	// Replacing storage here lets cancel requests and onDestroy reach this load.
    	storage = new Playlist.PlaylistLoader();
    	if (storage != null) {
    		try {
    			// now is taken before loading, so time spent reading the file does not count
    			// towards the age.
    			final long now = System.currentTimeMillis();
    			storage.load(this, filename);
    			// A loader that is cancelled, or that fails without throwing, leaves the status at
    			// LOADING and the method returns null.
    			if (!storage.isCancelled() && !storage.hasFailed()) {
	    			// With maxAge 86,400,000, a timestamp 1,000 ms before now gives age 1,000 and
	    			// FRESH; a timestamp in the future gives a negative age and STALE.
	    			final long age = now - storage.timestamp;
	    			// A max age of zero or less accepts a playlist of any age.
	    			if (maxAge <= 0L || 0 <= age && age <= maxAge) {
                        // currentPlaylist is not set here; broadcastLoaded sets it only if no
                        // cancellation is seen afterwards.
                        playlist = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
	    			else {
	    				setStatus(PlaylistStatus.STALE);
	    			}	    			
    			}
    		}
    		catch (FileNotFoundException ex) {
    			// FileNotFoundException is caught before its superclass IOException, keeping
    			// NOT_FOUND distinct from ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException ex) {
    			ex.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING); 
            broadcastError(filename, null);
        } 
        else  {
        	setStatus(PlaylistStatus.SAVING);
        	// The new loader wraps the playlist and becomes storage, so onDestroy's SAVING check
        	// covers it.
        	storage = new Playlist.PlaylistLoader(playlist);            
        	if (storage != null) {
        		try {
        			storage.save(this, filename);
        			// Returning here skips the error tail below, which runs when save throws an
        			// IOException.
        			setStatus(PlaylistStatus.SAVED);
        			broadcastSaved(filename);
        			return;
        		}
        		catch (IOException ex) {
        			ex.printStackTrace();
        		}        		
        	}
        	setStatus(PlaylistStatus.ERROR_SAVING); 
            broadcastError(filename, null);
        }
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stored before sending, so receivers that call getCurrentPlaylist see the new playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here tells receivers why, for example STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Same ordering as broadcastLoaded: the expanded playlist is shared before the broadcast
        // goes out.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
    }
}
