/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. LOAD reads a playlist file through PlaylistLoader
 * and can reject it by age. EXPAND builds a new playlist from the current one plus string-array
 * resources through PlaylistExpander, and can then save it. SAVE writes the current playlist.
 * Every status change is written to private SharedPreferences so static helpers can check progress
 * from any context, and the loaded or expanded playlist is kept in a static field shared with
 * callers; a CANCEL intent is acted on in onStartCommand, before it is queued.
 */
package com.mivorio.dev677517.app697167;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev677517.app697167.Playlist.PlaylistExpander;
import com.mivorio.dev677517.app697167.Playlist.PlaylistLoader;
import com.mivorio.dev677517.app697167.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are processed in arrival order on one background thread, so only one load, expand or
 * save runs at a time; the volatile fields are also read or changed from the main thread by
 * onStartCommand and onDestroy.
 */
public class Audio218825_PlaylistManager extends IntentService {
   private static final String PREFS_NAME = "com.mivorio.dev677517.app697167.Audio218825.PlaylistManager";
   private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev677517.app697167.Audio218825.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev677517.app697167.Audio218825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev677517.app697167.Audio218825.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev677517.app697167.Audio218825.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_ERROR = "com.mivorio.dev677517.app697167.Audio218825.PlaylistManager.broadcast.ERROR";
   /**
    * Holds the value last written under the STATUS preference key; sendError and the not-loaded
    * broadcast report its name.
    */
   private volatile PlaylistStatus status;
   private volatile PlaylistLoader loader;
   private volatile PlaylistExpander expander;
   private LocalBroadcastManager broadcastManager;
   /**
    * Set only by a CANCEL intent and never reset in this class, so once set it also makes later
    * LOAD and EXPAND intents handled by the same instance end as cancelled.
    */
   private volatile boolean cancelled;
   /**
    * Static, so it outlives any one service instance and can be read or replaced through
    * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE both take their input from it.
    */
   private static Playlist currentPlaylist = null;

   public Audio218825_PlaylistManager() {
      // The name given to the superclass labels the worker thread that runs onHandleIntent.
      super("Audio218825_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Builds a LOAD request with a maximum age of zero, which loadPlaylist treats as no age limit;
    * an intent without this extra falls back to one day in onHandleIntent.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.mivorio.dev677517.app697167.Audio218825.PlaylistManager.action.LOAD", null, context, Audio218825_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns the parsed playlist, or null when the file is missing or unreadable, is too old, or
    * the loader reports cancellation or failure. The clock is read before loading begins, so with
    * maxAgeMillis 86400000 and a saved timestamp 90000000 ms before that moment, age exceeds the
    * limit and the result is STALE.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      this.loader = new PlaylistLoader();
      Playlist playlist = null;
      if(this.loader != null) {
         PlaylistStatus errorStatus;
         try {
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            // Cancellation or failure without an exception leaves the status unchanged and falls
            // through to return null.
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               long age = now - this.loader.timestamp;
               // a positive maximum age rejects saved playlists that are too old or dated in the future
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = this.loader.createPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService is told about the playlist before onHandleIntent stores it in
               // currentPlaylist and broadcasts it.
               AudioService.onPlaylistLoaded(playlist);
            }

            return playlist;
         } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(errorStatus);
      }

      return playlist;
   }

   /**
    * Updates the in-memory and persisted status together, so static queries from other components
    * see the same value this instance reports.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      this.saveStatus("STATUS", status);
   }

   /**
    * A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
    * broadcast. The playlist is wrapped in a PlaylistLoader held in the loader field, so a CANCEL
    * arriving in onStartCommand can mark it cancelled while it writes.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.sendPlaylistSaved(fileName);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.sendError(fileName, null);
   }

   /**
    * Broadcasts the current status name together with whichever of the file name and playlist id
    * are non-null, so receivers can tell which request failed and how.
    */
   private void sendError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * commit writes synchronously, so the status is stored before the broadcast that follows
    * setStatus goes out, and a receiver calling getStatus sees it.
    */
   private void saveStatus(String key, PlaylistStatus status) {
      SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString(key, status.name());
            editor.commit();
         }
      }

   }

   private void sendPlaylistSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Reads the persisted status, so it works from any component holding a context, even while no
    * service instance exists.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      boolean expanding;
      if(getStatus(wrapper) == PlaylistStatus.EXPANDING) {
         expanding = true;
      } else {
         expanding = false;
      }

      return expanding;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * EXPANDING counts as both loading and saving, so isLoading and isSaving both report true
    * during an expansion.
    */
   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus status = getStatus(wrapper);
      boolean loading;
      if(status != PlaylistStatus.LOADING && status != PlaylistStatus.EXPANDING) {
         loading = false;
      } else {
         loading = true;
      }

      return loading;
   }

   /**
    * Returns UNKNOWN when nothing has been stored yet; values written by saveStatus are constant
    * names, so valueOf maps them back, while any other string would make valueOf throw
    * IllegalArgumentException.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus status = getStatus(wrapper);
      boolean saving;
      if(status != PlaylistStatus.SAVING && status != PlaylistStatus.EXPANDING) {
         saving = false;
      } else {
         saving = true;
      }

      return saving;
   }

   public static String getPreferencesName() {
      return "com.mivorio.dev677517.app697167.Audio218825.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // The loader is not flagged while the status is SAVING; otherwise a pending or running
      // loader is marked cancelled so onHandleIntent reports CANCELLED_LOADING.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         this.loader.state = LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         Intent broadcast;
         Playlist playlist;
         if("com.mivorio.dev677517.app697167.Audio218825.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME");
            // Without the extra, the limit defaults to 86400000 ms, which is 24 hours.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // Cancellation is checked before the result, so a playlist loaded just before a
               // CANCEL is still reported as CANCELLED_LOADING and is not published.
               if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.sendError(fileName, null);
                  return;
               }

               if(playlist != null) {
                  if(playlist != null) {
                     broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = playlist;
                     broadcast.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", fileName);
                     broadcast.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.broadcastManager.sendBroadcast(broadcast);
                  }
               } else {
                  // The status sent here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                  // or ERROR_LOADING, or still LOADING if the loader failed without throwing.
                  broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcast.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.STATUS", this.status.name());
                  broadcast.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", fileName);
                  this.broadcastManager.sendBroadcast(broadcast);
                  return;
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.sendError(fileName, null);
               return;
            }
         } else if("com.mivorio.dev677517.app697167.Audio218825.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Takes its input from the static currentPlaylist, so a playlist must have been loaded
            // or set earlier in this process for expansion to start.
            Playlist source = currentPlaylist;
            if(source != null) {
               String sourceId = source.id;
               // Resource ids default to 0 when the caller omits them; all four arrays are read
               // and handed to the expander together.
               int filesResId = intent.getIntExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding;
               // A null file name passes this test because "".equals(null) is false; savePlaylist
               // then rejects it with ERROR_SAVING.
               if(!"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
               } else {
                  saveAfterExpanding = false;
               }

               playlist = null;
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.sendError(null, source.id);
                  return;
               } else if(source != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     this.expander = new PlaylistExpander(source.id, source.name);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        PlaylistExpander currentExpander = this.expander;
                        // The expanded playlist keeps the source's load, shuffle and repeat modes
                        // and its owner class name.
                        currentExpander.loadMode = source.loadMode;
                        currentExpander.shuffleMode = source.shuffleMode;
                        currentExpander.repeatMode = source.repeatMode;
                        currentExpander.ownerClassName = source.ownerClassName;
                        playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // Checked after expand returns, so a CANCEL during expansion wins over any playlist
               // that was built.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.sendError(null, sourceId);
                  return;
               }

               if(playlist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the source playlist, and is notified before
                  // currentPlaylist is replaced by the expanded one.
                  AudioService.onPlaylistExpanded(source);
                  if(playlist != null) {
                     broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = playlist;
                     broadcast.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.broadcastManager.sendBroadcast(broadcast);
                  }

                  // When saving follows, savePlaylist overwrites the EXPANDED status with SAVED or
                  // ERROR_SAVING and sends its own broadcast.
                  if(saveAfterExpanding) {
                     this.savePlaylist(playlist, fileName);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.sendError(null, sourceId);
                  return;
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.sendError(null, null);
               return;
            }
         } else if("com.mivorio.dev677517.app697167.Audio218825.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING; a null
            // currentPlaylist ends in ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            playlist = currentPlaylist;
            String fileName = intent.getStringExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlist, fileName);
            return;
         } else if("com.mivorio.dev677517.app697167.Audio218825.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread as soon as the intent arrives, whereas onHandleIntent would see
      // the CANCEL only after the current work finished; it flags the live loader and expander in
      // place and asks the service to stop.
      if(intent != null && "com.mivorio.dev677517.app697167.Audio218825.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      // The CANCEL intent still goes to the superclass, so it is queued and later reaches
      // onHandleIntent, where it has no effect.
      return super.onStartCommand(intent, flags, startId);
   }
}
