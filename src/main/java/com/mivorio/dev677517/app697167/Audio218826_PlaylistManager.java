/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is stored both in the instance and in
 * SharedPreferences, so the static helpers can read it from any ContextWrapper. A load reads a
 * file through Playlist.PlaylistLoader, checks its age and publishes the result in the static
 * currentPlaylist. An expand builds a new playlist from currentPlaylist plus four string-array
 * resources with Playlist.PlaylistExpander, and can save it afterwards. Cancel requests are caught
 * in onStartCommand on the main thread, which is why loader, expander, status and cancelled are
 * volatile.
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

public class Audio218826_PlaylistManager extends IntentService {
    /**
     * onHandleIntent dispatches on these action strings. CANCEL is acted on only in
     * onStartCommand, so it can interrupt a request that is already running.
     */
    private static final String ACTION_AUDIO218826_LOAD = "com.mivorio.dev677517.app697167.Audio218826.PlaylistManager.action.LOAD";
    private static final String ACTION_AUDIO218826_EXPAND = "com.mivorio.dev677517.app697167.Audio218826.PlaylistManager.action.EXPAND";
    private static final String ACTION_AUDIO218826_SAVE = "com.mivorio.dev677517.app697167.Audio218826.PlaylistManager.action.SAVE";
    private static final String ACTION_AUDIO218826_CANCEL = "com.mivorio.dev677517.app697167.Audio218826.PlaylistManager.action.CANCEL";
	
	/**
	 * The same keys are used for request extras and broadcast extras: FILENAME, PLAYLIST_ID and
	 * STATUS appear in both directions.
	 */
	private static final String EXTRA_AUDIO218826_FILENAME = "com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_AUDIO218826_PLAYLIST_ID = "com.mivorio.dev677517.app697167.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_AUDIO218826_MAX_AGE_MILLISECS = "com.mivorio.dev677517.app697167.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_AUDIO218826_STATUS = "com.mivorio.dev677517.app697167.PlaylistManager.extra.STATUS";
	private static final String EXTRA_AUDIO218826_FILES_RES_ID = "com.mivorio.dev677517.app697167.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_AUDIO218826_TITLES_RES_ID = "com.mivorio.dev677517.app697167.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_AUDIO218826_DESCRIPTIONS_RES_ID = "com.mivorio.dev677517.app697167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_AUDIO218826_TRACK_TYPES_RES_ID = "com.mivorio.dev677517.app697167.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_AUDIO218826_SAVE_AFTER_EXPANDING = "com.mivorio.dev677517.app697167.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Built from getNamePrefix() so receivers can form the same action strings through the public
	 * method.
	 */
	private static final String BROADCAST_AUDIO218826_PLAYLIST_LOADED = getNamePrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_AUDIO218826_PLAYLIST_NOT_LOADED = getNamePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_AUDIO218826_PLAYLIST_EXPANDED = getNamePrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_AUDIO218826_PLAYLIST_SAVED = getNamePrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_AUDIO218826_ERROR = getNamePrefix() + "broadcast.ERROR";
	
	/**
	 * The status is kept under this key as an enum name. It outlives each service instance, and
	 * getStatus can read it without a running service.
	 */
	private static final String PREFS_AUDIO218826 = "com.mivorio.dev677517.app697167.Audio218826.PlaylistManager";
	private static final String STATUS_AUDIO218826 = "STATUS";

	/**
	 * Replaced on each load, save or expand. onDestroy and onStartCommand read these fields from
	 * the main thread while the worker thread may be using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Starts as UNKNOWN in each new instance, even if the persisted status from an earlier
	 * instance differs.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by every instance and by callers of setCurrentPlaylist and getCurrentPlaylist. Loads
	 * and expands overwrite it before their success broadcast.
	 */
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;
	
	public Audio218826_PlaylistManager() {
		super("Audio218826_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so both checks are true
	 * during an expand.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when there are no preferences or no stored key. Otherwise the stored string
	 * is turned back into the enum; saveStatus stores it with name().
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_AUDIO218826, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_AUDIO218826)) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_AUDIO218826, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * Passes a maximum age of 0, so loadPlaylist skips its age check and accepts a file of any
	 * age. The one-day default in onHandleIntent applies only when this extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_AUDIO218826_LOAD, null, context, Audio218826_PlaylistManager.class);
		intent.putExtra(EXTRA_AUDIO218826_FILENAME, filename);
		intent.putExtra(EXTRA_AUDIO218826_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the loader finished without cancel or failure and the file is
	 * fresh enough. A cancelled or failed loader returns null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// began.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
		        if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAgeMillis = nowMillis - loader.timestamp;
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old, the age
					// exceeds the limit and the result is STALE. A timestamp in the future gives a
					// negative age, which is also STALE.
					if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * On success it returns early after the SAVED broadcast. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reusing the loader field for saving is what lets onDestroy see SAVING and leave this
			// loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
		return;
	}
	
	private void setStatus(PlaylistStatus status) {
		// Save the status in the instance as well as in "permanent" persistence
		this.status = status;
		saveStatus(STATUS_AUDIO218826, status);
	}
	
	// Send a broadcast when a playlist has been saved
	private void sendPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_AUDIO218826_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_AUDIO218826_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call from another component made after
	 * setStatus returns sees the new value.
	 */
	private void saveStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO218826, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				editor.commit();
			}
		}
	}
	
	// Send a broadcast if any errors occur
	private void sendError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_AUDIO218826_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_AUDIO218826_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_AUDIO218826_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_AUDIO218826_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	public static String getNamePrefix() {
		return "com.mivorio.dev677517.app697167.Audio218826.PlaylistManager.";
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Broadcasts go only to receivers registered in this app's process. onHandleIntent runs
    	// after onCreate, so the manager exists before any send.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		// Cancel loading unless saving
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {
			// The loader is cancelled by writing its state directly. It is touched only when it is
			// running or pending.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Destroy the expander if necessary
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_AUDIO218826_LOAD.equals(action)) {
            	// LOADING is persisted before the filename is checked, so isLoading reports true
            	// even for a request that then fails validation.
            	setStatus(PlaylistStatus.LOADING);
            	// Load playlist
            	String filename = intent.getStringExtra(EXTRA_AUDIO218826_FILENAME);
            	// Default maximum age is one day
            	long maxAgeMillis = intent.getLongExtra(EXTRA_AUDIO218826_MAX_AGE_MILLISECS, 86400000L);
            	if (filename != null && !"".equals(filename)) {
                	// Try to load the saved playlist
            		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            		// If we weren't cancelled, send a broadcast
            		if (cancelled || (loader != null && loader.isCancelled())
            					  || (expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		sendError(filename, null);
            		} else if (playlist != null) {
            			if (playlist != null) {
            	            Intent broadcastIntent = new Intent();
            	            broadcastIntent.setAction(BROADCAST_AUDIO218826_PLAYLIST_LOADED);
            	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	            // currentPlaylist is set before the broadcast, so a receiver that
            	            // calls getCurrentPlaylist gets the new playlist.
            	            currentPlaylist = playlist;
            				broadcastIntent.putExtra(EXTRA_AUDIO218826_FILENAME, filename);
            				broadcastIntent.putExtra(EXTRA_AUDIO218826_PLAYLIST_ID, playlist.id);
            				broadcastManager.sendBroadcast(broadcastIntent);
            			}
            		} else {
        	            Intent broadcastIntent = new Intent();
        	            broadcastIntent.setAction(BROADCAST_AUDIO218826_PLAYLIST_NOT_LOADED);
        	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	            // Here the status is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING
        	            // if the loader failed without throwing.
        	            broadcastIntent.putExtra(EXTRA_AUDIO218826_STATUS, status.name());
        	            broadcastIntent.putExtra(EXTRA_AUDIO218826_FILENAME, filename);
        	            broadcastManager.sendBroadcast(broadcastIntent);
            		}
            	} else {
            		// This branch handles a missing or empty filename.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		sendError(filename, null);
            	}
            } else if (ACTION_AUDIO218826_EXPAND.equals(action)) {
            	Playlist result = null;
        		setStatus(PlaylistStatus.EXPANDING);
            	// Expand the current playlist
            	Playlist playlist = currentPlaylist;
            	if (playlist != null) {
                	String playlistId = playlist.id;
                	// A resource id that is absent from the intent reads as 0.
                	int filesResId = intent.getIntExtra(EXTRA_AUDIO218826_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_AUDIO218826_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_AUDIO218826_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_AUDIO218826_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_AUDIO218826_FILENAME);
                	boolean saveAfterExpanding = false;
                	// The save flag is read only when the filename is not empty. A null filename
                	// still reads it, and savePlaylist then reports ERROR_SAVING for that case.
                	if (!"".equals(filename)) {
                		saveAfterExpanding = intent.getBooleanExtra(EXTRA_AUDIO218826_SAVE_AFTER_EXPANDING, false);
                	}
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		sendError(null, playlist.id);
                		return;
                	} else {
                		Resources resources = getResources();
                		if (resources != null) {
                        	// The expander takes the source playlist's id, name, modes and owner
                        	// class name, so the expanded playlist keeps them.
                        	expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        	if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.loadMode = playlist.loadMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.ownerClassName = playlist.ownerClassName;
	                    		// The four arrays are passed in the order files, titles,
	                    		// descriptions, track types, and build() produces the new
	                    		// Playlist.
	                    		result = expander.expand(files, titles, descriptions, trackTypes).build();
                        	}
                		}
                	}
                	// A cancel during expansion wins over any result that was built.
                	if (expander != null && expander.isCancelled()) {
	                	// If it was cancelled while expanding, send a cancelled_expanding error
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		sendError(null, playlistId);
                	} else if (result != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		// AudioService receives the source playlist. currentPlaylist is switched
                		// to result only afterwards.
                		AudioService.onPlaylistExpanded(playlist);
            			if (result != null) {
            	            Intent broadcastIntent = new Intent();
            	            broadcastIntent.setAction(BROADCAST_AUDIO218826_PLAYLIST_EXPANDED);
            	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	            currentPlaylist = result;
            				broadcastIntent.putExtra(EXTRA_AUDIO218826_PLAYLIST_ID, result.id);
            				broadcastManager.sendBroadcast(broadcastIntent);
            			}
            			// The save runs after the EXPANDED broadcast, so the status then moves on
            			// to SAVING and ends as SAVED or ERROR_SAVING.
            			if (saveAfterExpanding) {
                    		savePlaylist(result, filename);
            			}
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		sendError(null, playlistId);
                	}
            	} else {
            		// No current playlist exists, so the error broadcast has neither a filename
            		// nor a playlist id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		sendError(null, null);
            	}
            } else if (ACTION_AUDIO218826_SAVE.equals(action)) {
        		// This saves whatever currentPlaylist holds now, which may be an expanded result.
        		// savePlaylist sets SAVING again and handles null inputs.
        		setStatus(PlaylistStatus.SAVING);
            	// Save the current playlist
            	Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_AUDIO218826_FILENAME);
            	savePlaylist(playlist, filename);
            } else if (ACTION_AUDIO218826_CANCEL.equals(action)) {
            	// Handled in onStartCommand
            }
        }
    }
    
	// Cancel requests are handled here so that they take effect while another intent is being handled.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start, even while the worker is busy with an earlier
		// intent. That is why the flags and states set here are visible to the running request.
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_AUDIO218826_CANCEL.equals(action)) {
            	// Set cancelled to true
            	cancelled = true;
				// Cancel loading if necessary
        		if (loader != null) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		// Cancel expanding if necessary
        		if (expander != null) {
        			expander.cancel();
        		}
        		// Stop the service
        		stopSelf();
            }
		}
		// The CANCEL intent is still queued to onHandleIntent, where it has no effect.
		return super.onStartCommand(intent, flags, startId);
	}

}
