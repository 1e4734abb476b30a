/*
 * Runs playlist jobs in the background: loading a saved playlist file, expanding the current
 * playlist from string-array resources, saving it, and cancelling. Callers start the service with
 * one of the ACTION intents; IntentService hands each one, in turn, to onHandleIntent on a worker
 * thread. CANCEL is also seen first in onStartCommand on the main thread, so it can stop a load or
 * expand that is already running. Each step records a PlaylistStatus both in a volatile field and
 * in SharedPreferences, where the static helpers read it. Results go out as local broadcasts, and
 * the loaded or expanded playlist is kept in the static currentPlaylist.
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

public class Audio218834_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = "com.mivorio.dev677517.app697167";
    /**
     * Names the SharedPreferences file that holds the status; it is also the base of every action
     * and broadcast name.
     */
    private static final String PREFS_NAME = PACKAGE_NAME + ".Audio218834" + ".PlaylistManager";
    /**
     * Actions and broadcasts use PREFIX, so ACTION_LOAD is
     * "com.mivorio.dev677517.app697167.Audio218834.PlaylistManager.action.LOAD". Extras use the
     * shorter EXTRA_PREFIX, which lacks the Audio218834 part.
     */
    private static final String PREFIX = PREFS_NAME + ".";
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
    
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    
    private static final String PLAYLIST_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_ACTION = PREFIX + "broadcast.ERROR";
    
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    private static final String STATUS_KEY = "STATUS";
    
    /**
     * Set from the worker thread and read in onStartCommand and onDestroy on the main thread,
     * hence volatile; a later load or save replaces the previous loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND branches test it after
     * their long-running steps.
     */
    private volatile boolean cancelled;
    /**
     * Kept alongside the stored copy because sendError and the not-loaded broadcast read this
     * field, not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Shared by all callers through the static accessors; LOAD and EXPAND replace it before they
     * broadcast, so a receiver calling getCurrentPlaylist sees the new playlist.
     */
    private static Playlist currentPlaylist;
    
    
    public Audio218834_PlaylistManager() {
        super("Audio218834_PlaylistManager");
    }
    
    /**
     * Reads the stored status, so it works from any component even while the service is not
     * running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;
        
        status = Audio218834_PlaylistManager.getStatus(context);
        
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;
        
        status = Audio218834_PlaylistManager.getStatus(context);
        
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so a saved file of any age is
     * accepted, unlike the one-day default used when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String originalFilename) {
        Intent intent;
        
        intent = new Intent(Audio218834_PlaylistManager.ACTION_LOAD, null, 
                        context, Audio218834_PlaylistManager.class);
        intent.putExtra(Audio218834_PlaylistManager.EXTRA_FILENAME, originalFilename);
        intent.putExtra(Audio218834_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * Returns UNKNOWN when the key has never been written; otherwise the stored enum name is
     * turned back into a constant with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status;
        SharedPreferences prefs;
        
        status = PlaylistStatus.UNKNOWN;
        prefs = context.getSharedPreferences(Audio218834_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audio218834_PlaylistManager.STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(Audio218834_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Set here rather than in a field initializer because the service has no Context until it
        // is created; every broadcast below relies on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String originalFilename;
        long maxAgeMillis;
        Playlist playlist;
        Playlist source;
        Intent broadcast;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        String savedPlaylistId;
        Resources res;
        String [] trackFiles;
        String [] trackTitles;
        String [] trackDescriptions;
        String [] trackTypeNames;
        boolean save;
        
        if (intent != null) {
            action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so a failed request still
                // passes through LOADING in the stored status.
                setStatus(PlaylistStatus.LOADING);
                originalFilename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (originalFilename == null || "".equals(originalFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    
                    sendError(originalFilename, null);
                } else {
                    playlist = loadPlaylist(originalFilename, maxAgeMillis);
                    // A load can be cancelled through the shared flag or through the loader's
                    // state, which onStartCommand sets directly. Any of them makes the result
                    // count as cancelled, even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        
                        sendError(originalFilename, null);
                    } else {
                        // A null playlist here means loadPlaylist already set STALE, NOT_FOUND or
                        // ERROR_LOADING; that status goes into the broadcast so receivers can tell
                        // the cases apart.
                        if (playlist == null) {
                            broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, originalFilename);
    
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_LOADED_ACTION);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, originalFilename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the playlist left by an earlier LOAD or EXPAND; the
                // intent carries only resource ids.
                source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    sendError(null, null);
                } else {
                    // Kept so the error broadcasts below can name the playlist even if source
                    // changes.
                    savedPlaylistId = source.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    originalFilename = intent.getStringExtra(EXTRA_FILENAME);
                    save = false;
                    // Saving is considered only for a non-empty filename; a missing filename still
                    // reads the flag, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(originalFilename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        sendError(null, source.id);
                        return;
                    } else {
                        if (source != null) {
                            res = getResources();
                            if (res != null) {
                                // The expander starts from the source's id and name. The four
                                // arrays from the resource ids are handed to expand, which is why
                                // every id extra must name a string array.
                                expander = new Playlist.PlaylistExpander(source.id, source.name);
                                if (expander != null) {
                                    trackFiles = res.getStringArray(filesResId);
                                    trackTitles = res.getStringArray(titlesResId);
                                    trackDescriptions = res.getStringArray(descriptionsResId);
                                    trackTypeNames = res.getStringArray(trackTypesResId);
                                    // Copies the source's modes and owner so the expanded playlist
                                    // behaves like the one it replaces.
                                    expander.loadMode = source.loadMode;
                                    expander.shuffleMode = source.shuffleMode;
                                    expander.repeatMode = source.repeatMode;
                                    expander.ownerClassName = source.ownerClassName;
                                    playlist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypeNames).build();
                                }
                            } 
                        }
                    }
                    // Checked after expand returns because onStartCommand can cancel the expander
                    // while expand is still running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        sendError(null, savedPlaylistId);
                    } else {
                        if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            
                            sendError(null, savedPlaylistId);
                        } else {
                            // The status is stored before the broadcast goes out, so a receiver
                            // that reads getStatus already sees EXPANDED.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(source);
                            if (playlist != null) {
                                broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // Saving runs on the same worker thread after the broadcast, so status
                            // moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(playlist, originalFilename);
                            }
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                originalFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist or empty filename ends in
                // ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, originalFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Must run before sendError, which copies this field into the broadcast's status extra.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }
    
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the next step
                // runs on this worker thread.
                editor.commit();
            }
        }
    }
    
    /**
     * Returns null unless the file loads and is fresh enough. The status set here tells the caller
     * why it was null. For example, loadTime 100000 and timestamp 20000 give age 80000, under the
     * one-day default of 86400000, so the result is FRESH. A timestamp later than loadTime gives a
     * negative age, which counts as STALE.
     */
    private Playlist loadPlaylist(String originalFilename, long maxAgeMillis) {
        Playlist playlist;
        long loadTime;
        long age;
        
        playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                loadTime = System.currentTimeMillis();
                // The loader's timestamp, read just below, is only used once load returns without
                // being cancelled or failing.
                loader.load(this, originalFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    age = loadTime - loader.timestamp;
                    // a non-positive max age accepts a saved playlist of any age
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist object is built only after the age test passes, so a stale
                        // file never becomes currentPlaylist.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status so receivers can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
                
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Sent only after a save succeeds; failures go through sendError instead.
     */
    private void sendSaved(String originalFilename) {
        Intent broadcast;
        
        broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, originalFilename);
        
        broadcastManager.sendBroadcast(broadcast);
    }
    
    private void savePlaylist(Playlist playlist, String originalFilename) {
        if (playlist == null || originalFilename == null || "".equals(originalFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            
            sendError(originalFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping the playlist does the writing, replacing the one
            // onStartCommand and onDestroy would cancel.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, originalFilename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSaved(originalFilename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    
                    sendError(originalFilename, null);
                }
            }
        }
    }
    
    /**
     * The broadcast's status extra always comes from the status field, and the filename and
     * playlist id extras are added only when given. Receivers therefore check for their presence.
     */
    private void sendError(String originalFilename, String playlistId) {
        Intent broadcast;
        
        broadcast = new Intent();
        broadcast.setAction(ERROR_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (originalFilename != null) {
            broadcast.putExtra(EXTRA_FILENAME, originalFilename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        int result;
        
        if (intent != null) {
            action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader's state is set directly, which its isCancelled check then reports
                    // to the LOAD branch.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        
        // The CANCEL intent is still passed on and queued; onHandleIntent takes no action for it.
        result = super.onStartCommand(intent, flags, startId);

        return result;
    }

    @Override
    public void onDestroy() {
        // While a save is running, the loader is left alone so destroying the service does not
        // mark it cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }

    /**
     * Lets other classes build the same broadcast action names, for example PREFIX plus
     * "broadcast.ERROR", when they register receivers.
     */
    public static String getPrefix() {
        return PREFIX;
    }
}
