/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread and reports each
 * outcome as a local broadcast. Callers send ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE intents,
 * and onHandleIntent dispatches on the action. A load stores its result in the static
 * sharedPlaylist. An expand builds a new playlist from four string-array resources, replaces
 * sharedPlaylist with it and can then save it, while a save writes sharedPlaylist to a file. Every
 * step records a PlaylistStatus both in a volatile field and in SharedPreferences, so the static
 * readStatus helpers can query progress. ACTION_CANCEL is intercepted earlier, in onStartCommand,
 * to stop work already in progress.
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
 * Handle background playlist operations (loading, saving and expanding)
 *
 */
public class Audio218828_PlaylistManager extends IntentService {
    /**
     * Builds an explicit ACTION_LOAD intent addressed to this service. Without the max-age extra,
     * onHandleIntent would fall back to a one-day limit, so passing 0 here makes the load succeed
     * whatever the playlist's timestamp.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio218828_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A maximum age of 0 turns off the staleness check when loading.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Shared by the request actions and the broadcast actions. The extra keys below spell out
     * their own literal prefix instead of using this one.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev677517.app697167.Audio218828.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * onHandleIntent dispatches on the first three actions; ACTION_CANCEL does its work in
     * onStartCommand and is a no-op once it reaches the queue.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Request extras are read in onHandleIntent, while EXTRA_STATUS and EXTRA_PLAYLIST_ID are only
     * attached to outgoing broadcasts.
     */
    static final String EXTRA_FILENAME =
            "com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev677517.app697167.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev677517.app697167.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev677517.app697167.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev677517.app697167.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev677517.app697167.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev677517.app697167.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS =
            "com.mivorio.dev677517.app697167.PlaylistManager.extra.STATUS";

    static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev677517.app697167.PlaylistManager.extra.PLAYLIST_ID";

    static final String BROADCAST_ACTION_PREFIX =
            ACTION_PREFIX + "broadcast.";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in the same app process see
     * them.
     */
    static final String BROADCAST_ACTION_ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";
    static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Assigned in onCreate; every broadcast helper dereferences it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any one service instance: EXPAND and SAVE operate on whatever an
     * earlier LOAD, EXPAND or setSharedPlaylist call stored.
     */
    private static Playlist sharedPlaylist;
    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The status is persisted under this key in the PREFS_NAME file so readStatus can see it
     * without a service instance.
     */
    private static final String PREF_STATUS_KEY = "STATUS";

    private static final String PREFS_NAME =
            "com.mivorio.dev677517.app697167.Audio218828.PlaylistManager";

    public Audio218828_PlaylistManager() {
        super("Audio218828_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing is stored yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored text is not an enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);

        if (settings != null && settings.contains(PREF_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(
                    settings.getString(PREF_STATUS_KEY, status.name()));
        }

        return status;
    }

    /**
     * For example, a stored EXPANDING makes this, isExpanding and isSavingOrExpanding all return
     * true, while LOADING makes only this one true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * The field is updated first because broadcastError and the not-loaded broadcast copy
     * status.name() from it, and the preference copy serves readers outside this instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS_KEY, status);
    }

    /**
     * commit writes synchronously on the calling thread. If settings or the editor is null, the
     * new status exists only in memory.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the load finishes without cancellation or failure and passes
     * the age check; otherwise it returns null. A cancelled or failed loader leaves the status at
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured against when the
                // request started.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long ageInMillisecs = now - loader.timestamp;

                    // With maxAge 0 or negative the check is skipped. Example: maxAge 86400000 and
                    // a timestamp 90000000 ms old gives STALE and null; a timestamp in the future
                    // (negative age) is also STALE.
                    if (maxAge > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent publishes the
                        // playlist as sharedPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Carries the current status field, so callers set the failure status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast; only success returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so from here onDestroy and a cancel request see the
            // saving loader instead of any earlier loading one.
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

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        // IntentService calls onCreate before it delivers any intent, so broadcastManager is set
        // before onHandleIntent needs it.
        super.onCreate();

        // Get a broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel unfinished loading unless a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService handles queued intents one at a time on its worker thread, so the branches
     * below never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any checks so isLoadingOrExpanding reports true while
                // the load runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the age limit defaults to 86400000 ms, one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation wins even if a playlist was loaded. The expander is also checked
                // because these fields persist from earlier requests within this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (playlist != null) {
                    // Publish the loaded playlist and announce it with a local broadcast.
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // sharedPlaylist is set before the broadcast, so a receiver calling
                        // getSharedPlaylist gets the new playlist.
                        sharedPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Send a broadcast that the playlist could not be loaded.
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or still
                    // LOADING when the loader reported failure.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist already published by a LOAD, an earlier EXPAND or
                // setSharedPlaylist.
                Playlist playlist = sharedPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expandedPlaylist = null;

                String playlistId = playlist.id;

                // All four array ids must be supplied: the default 0 names no resource, so
                // getStringArray would throw Resources.NotFoundException.
                int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // An empty filename disables the follow-up save. A null filename still enables it,
                // and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this point stops the request before any resource is
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();

                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (expander != null) {
                            // Build the expanded playlist from the resource arrays.
                            String[] filenames =
                                    res.getStringArray(filesResId);
                            String[] titles =
                                    res.getStringArray(titlesResId);
                            String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    res.getStringArray(trackTypesResId);

                            // The expanded playlist keeps the source's id, name, load mode,
                            // modes and owner.
                            expander.loadMode = playlist.loadMode;
                            expander.shuffleMode = playlist.shuffleMode;

                            expander.repeatMode = playlist.repeatMode;
                            expander.ownerClassName = playlist.ownerClassName;

                            expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Checked after expand returns, so a cancel that arrived during expansion discards
                // the result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast the updated playlist
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the shared one before the broadcast, so
                        // receivers read the new version.
                        sharedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving starts after the expanded broadcast, so the stored status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves the current shared playlist; the intent supplies only the target filename.
                Playlist playlist = sharedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /*
    A cancel request is handled here, before it reaches the work queue, so that it can stop
    the loading or expanding that is in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, so it can flag the worker's
        // loader and expander while they run. The intent is then still passed to super, which
        // queues it for onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
