/*
 * Runs playlist work one request at a time on an IntentService worker thread. LOAD reads a saved
 * playlist file and checks its age, EXPAND fills the shared playlist from string-array resources,
 * and SAVE writes that playlist to a file. Each step records a PlaylistStatus in a volatile field
 * and in private SharedPreferences, so the static helpers can report progress to other components.
 * Results leave as local broadcasts carrying filename, playlist id or status extras, while the
 * playlist itself passes through the static sharedPlaylist field. EXPAND and SAVE depend on that
 * field having been set by a prior LOAD or by setSharedPlaylist.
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
 * Intents are handled one at a time on the worker thread, so LOAD, EXPAND and SAVE never overlap
 * within one instance; only onStartCommand and onDestroy run alongside them, on the main thread.
 */
public class Audio218827_PlaylistManager extends IntentService {

    /**
     * Last status given to setStatus; volatile because the worker thread writes it while onDestroy
     * reads it on the main thread. Its name fills the STATUS extra of ERROR and
     * PLAYLIST_NOT_LOADED broadcasts.
     */
    private volatile PlaylistStatus                  status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand and checked by LOAD and EXPAND on the worker
     * thread; nothing in this class clears it, so it holds for the rest of this instance.
     */
    private volatile boolean                         cancelled;
    /**
     * The loader and expander currently in use, kept in fields so the main-thread cancel paths can
     * reach them; each is replaced whenever a new load, save or expansion starts.
     */
    private volatile Playlist.PlaylistLoader         loader;
    private volatile Playlist.PlaylistExpander       expander;

    /**
     * Every result broadcast goes through this local broadcaster, so the broadcasts stay inside
     * the app's process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Playlist handed between this service and the rest of the process: LOAD and EXPAND replace it
     * on success, EXPAND and SAVE read it, and other classes use setSharedPlaylist and
     * getSharedPlaylist. Being static, it outlives individual service instances.
     */
    private static Playlist sharedPlaylist;



    public Audio218827_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super("Audio218827_PlaylistManager");
    }

    /**
     * Builds a LOAD intent whose maximum age is 0, which turns off the staleness check in
     * loadPlaylist, so a saved file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {

        final Intent intent = new Intent("com.mivorio.dev677517.app697167.Audio218827.PlaylistManager.action.LOAD", null, context, Audio218827_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Must be set before any intent is handled, since every branch of onHandleIntent can end
        // in a broadcast.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The system may deliver a null intent when it restarts the service; such an intent is
        // ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev677517.app697167.Audio218827.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME");
                // Without the extra a file may be at most 86400000 ms (24 hours) old; a file saved
                // 30 hours ago has an age of 108000000 ms, which exceeds that and makes the load
                // report STALE.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename skips loading entirely and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {

                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

                    // A CANCEL that arrives during the load discards the result here. By then
                    // loadPlaylist has already passed the built playlist to
                    // AudioService.onPlaylistLoaded.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {

                        if (playlist != null) {

                            if (playlist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.mivorio.dev677517.app697167.Audio218827.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast goes out,
                                // so a receiver calling getSharedPlaylist sees this result.
                                sharedPlaylist = playlist;
                                loadedIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", filename);
                                loadedIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcaster.sendBroadcast(loadedIntent);
                            }
                        }
                        else {
                            // Reached when loadPlaylist returned null without a cancel; STATUS
                            // names whatever loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING when the loader reported failure
                            // without throwing.
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.mivorio.dev677517.app697167.Audio218827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.STATUS", this.status.name());
                            notLoadedIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", filename);
                            this.broadcaster.sendBroadcast(notLoadedIntent);
                        }

                    }
                    else { // Cancelled.

                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev677517.app697167.Audio218827.PlaylistManager.action.EXPAND".equals(action)) {

                // The resource-id extras name the string arrays of files, titles, descriptions and
                // track types, each defaulting to 0 when absent.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist initialPlaylist = sharedPlaylist;
                if (initialPlaylist != null) {

                    final String playlistId               = initialPlaylist.id;
                    final int    filesResId               = intent.getIntExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int    titlesResId              = intent.getIntExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int    descriptionsResId        = intent.getIntExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int    trackTypesResId          = intent.getIntExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename                 = intent.getStringExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME");

                    // Saving needs the SAVE_AFTER_EXPANDING extra and a filename other than the
                    // empty string; a missing filename passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean shouldSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;

                    // A CANCEL received before this point stops the expansion before any expander
                    // is created.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, initialPlaylist.id);
                        return;
                    }
                    else if (initialPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The new expander gets the initial playlist's id and name, and its
                            // load, shuffle and repeat modes and owner class name are copied onto
                            // it before expand runs.
                            this.expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
                            if (this.expander != null) {

                                final String[] files        = resources.getStringArray(filesResId);
                                final String[] titles       = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes   = resources.getStringArray(trackTypesResId);

                                this.expander.loadMode       = initialPlaylist.loadMode;
                                this.expander.shuffleMode    = initialPlaylist.shuffleMode;
                                this.expander.repeatMode     = initialPlaylist.repeatMode;
                                this.expander.ownerClassName = initialPlaylist.ownerClassName;

                                // A cancel that arrives while this runs is detected only after it
                                // returns.
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel takes priority over a finished result: even when build returned a
                    // playlist it is dropped, and the ERROR broadcast carries the playlist id.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {

                        // Status becomes EXPANDED before AudioService is notified and before the
                        // broadcast, so readers of the stored status no longer see EXPANDING.
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the initial playlist here, before sharedPlaylist
                        // is replaced by the expanded one.
                        AudioService.onPlaylistExpanded(initialPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev677517.app697167.Audio218827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(expandedIntent);

                        }

                        // Saving runs after the PLAYLIST_EXPANDED broadcast, moving the status on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (shouldSaveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // No shared playlist exists, so the ERROR broadcast carries neither a filename
                    // nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev677517.app697167.Audio218827.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever sharedPlaylist holds; a null playlist or a missing filename ends
                // in ERROR_SAVING inside savePlaylist.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(sharedPlaylist, intent.getStringExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev677517.app697167.Audio218827.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /** Called after {@link android.content.Context#startService}. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // CANCEL is acted on here, on the main thread before the intent joins the queue, because
        // onHandleIntent would only reach it after the current work finished.
        if (intent != null && "com.mivorio.dev677517.app697167.Audio218827.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                // Marking the loader CANCELLED lets the LOAD branch discard its result once
                // loadPlaylist returns.
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf asks the system to stop the service; onDestroy then cancels any loader or
            // expander still pending or running.
            this.stopSelf();
        }

        // The CANCEL intent is still passed on and queued; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // A loader used for saving is left alone, so a save in progress is not marked cancelled
        // when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            this.setStatus(PlaylistStatus.SAVING);
            // The loader is stored in the field, where onDestroy sees it but skips it while the
            // status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                // Only a completed save returns early with SAVED; a failed precondition or an
                // IOException falls through to ERROR_SAVING with the filename.
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // A fresh loader replaces any previous one, so the cancel paths act on this load.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {

            try {
                // The time is taken before reading, so the measured age does not include the time
                // spent loading.
                final long nowMillis = System.currentTimeMillis();
                this.loader.load(this, filename);

                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {

                    final long fileTimestamp = this.loader.timestamp;

                    // A timestamp later than now gives a negative age, which the check below also
                    // treats as stale.
                    final long ageMillis = nowMillis - fileTimestamp;

                    // A non-positive maximum age disables the staleness check.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        // A stale file returns null without building a playlist or notifying
                        // AudioService.
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only a fresh load builds the playlist and reports it to AudioService,
                        // and this happens before the caller checks for cancellation.
                        final Playlist builtPlaylist = this.loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(builtPlaylist);
                        return builtPlaylist;
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND without a stack trace; any other
                // IOException becomes ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null covers stale, missing, unreadable, cancelled and failed loads; the caller tells
        // them apart through the status and the loader's flags.
        return null;
    }

    private void setStatus(PlaylistStatus status) {

        this.status = status;
        // Every status change is written through, so the static readers reflect progress made on
        // the worker thread.
        this.persistStatus("STATUS", this.status);
    }

    private void persistStatus(String key, PlaylistStatus value) {

        final SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev677517.app697167.Audio218827.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the value is stored before the handler takes its
                // next step.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {

        final Intent savedIntent = new Intent();
        savedIntent.setAction("com.mivorio.dev677517.app697167.Audio218827.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat both extras
     * as optional; STATUS is always present.
     */
    private void broadcastError(String filename, String playlistId) {

        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev677517.app697167.Audio218827.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(errorIntent);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {

        // Falls back to UNKNOWN when nothing has been stored; valueOf can parse the stored text
        // because persistStatus writes only enum names.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev677517.app697167.Audio218827.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {

        // This prefix begins every action and broadcast name used here, but not the extra keys,
        // which lack the Audio218827 segment.
        return "com.mivorio.dev677517.app697167.Audio218827.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {

        Audio218827_PlaylistManager.sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {

        return Audio218827_PlaylistManager.sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {

        // These helpers read the stored status rather than an instance field, so they work from
        // any component without a running service; a status such as EXPANDED or STALE matches none
        // of them.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
