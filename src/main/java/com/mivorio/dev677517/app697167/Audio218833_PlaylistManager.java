/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD reads a stored
 * playlist through a PlaylistLoader and checks its age, EXPAND builds a larger playlist from four
 * string-array resources through a PlaylistExpander, and SAVE writes the current playlist. The
 * static currentPlaylist carries results between these actions and to other classes. Each status
 * change is also written to SharedPreferences, so the static readStatus helpers can query progress
 * from any context. CANCEL is handled in onStartCommand, which flags the service and cancels the
 * active loader or expander.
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

public class Audio218833_PlaylistManager extends IntentService {
   /**
    * Last status passed to setStatus, mirrored in preferences; volatile because onDestroy and
    * onStartCommand read it on the main thread while the worker thread writes it.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set by a CANCEL intent and never reset for this service instance, so every later LOAD or
    * EXPAND in the same instance is treated as cancelled.
    */
   private volatile boolean cancelled;
   /**
    * Replaced for each load or save, so cancellation in onStartCommand or onDestroy always targets
    * the most recent loader.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private LocalBroadcastManager broadcastManager;
   /**
    * Static, so it outlives a single service instance; EXPAND and SAVE read it, and successful
    * LOAD and EXPAND replace it.
    */
   private static Playlist currentPlaylist;

   public Audio218833_PlaylistManager() {
      super("Audio218833_PlaylistManager");
   }

   /**
    * Returns a playlist only when the loader finishes without cancellation or failure and its
    * stored timestamp is within maxAgeMillis; a value of 0 or less skips the age check. Example:
    * now 10000, timestamp 4000, max 5000 gives age 6000, so the status becomes STALE and null is
    * returned.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      this.loader = new Playlist.PlaylistLoader();
      Playlist.PlaylistLoader currentLoader = this.loader;
      Playlist playlist = null;
      if(currentLoader != null) {
         PlaylistStatus failure;
         try {
            // Taken before the load starts, so the age is measured from when the load call began.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               long age = now - this.loader.timestamp;
               // A stored playlist older than the allowed age (or dated in the future) is not used
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = this.loader.createPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService is told about the new playlist before onHandleIntent sends the
               // PLAYLIST_LOADED broadcast.
               AudioService.onPlaylistLoaded(playlist);
            }

            return playlist;
         } catch (FileNotFoundException e) {
            failure = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            failure = PlaylistStatus.ERROR_LOADING;
         }

         // Only exceptions set a status here; a loader that reports cancelled or failed leaves the
         // status at LOADING from the caller.
         this.setStatus(failure);
      }

      return playlist;
   }

   /**
    * Reads the status field, so callers set the failing status first; filename and playlist id
    * extras are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev677517.app697167.Audio218833.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   private void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev677517.app697167.Audio218833.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Passes a max age of 0, which disables the age check, instead of the one-day default used when
    * the extra is missing.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.mivorio.dev677517.app697167.Audio218833.PlaylistManager.action.LOAD", null, context, Audio218833_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Reads the persisted status, so the answer reflects the last status any instance stored, even
    * after the service has stopped.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result;
      if(readStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus storedStatus = readStatus(wrapper);
      boolean result;
      if(storedStatus != PlaylistStatus.LOADING && storedStatus != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus storedStatus = readStatus(wrapper);
      boolean result;
      if(storedStatus != PlaylistStatus.SAVING && storedStatus != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   /**
    * Common prefix of the action, broadcast and preference names used by this service.
    */
   public static String getActionPrefix() {
      return "com.mivorio.dev677517.app697167.Audio218833.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Keeps the field and the stored preference in step; storeStatus commits synchronously, so
    * readStatus sees the new value as soon as this returns.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.storeStatus("STATUS", this.status);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // An active load is cancelled on destroy but a save is left to finish; an expander is
      // cancelled in either case.
      if(this.status != PlaylistStatus.SAVING) {
         Playlist.PlaylistLoader currentLoader = this.loader;
         if(currentLoader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }

      Playlist.PlaylistExpander currentExpander = this.expander;
      if(currentExpander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.mivorio.dev677517.app697167.Audio218833.PlaylistManager.action.LOAD".equals(action)) {
            // Stored before the filename is checked, so an empty filename still passes through
            // LOADING before ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the extra is absent.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
               Playlist loaded = this.loadPlaylist(filename, maxAgeMillis);
               // A CANCEL received during the load, or a cancelled loader or leftover expander in
               // this instance, discards the result and reports CANCELLED_LOADING, even if loading
               // succeeded.
               if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(loaded != null) {
                     if(loaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev677517.app697167.Audio218833.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only after a successful, uncancelled load.
                        currentPlaylist = loaded;
                        loadedIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                     }
                  } else {
                     Intent notLoadedIntent = new Intent();
                     notLoadedIntent.setAction("com.mivorio.dev677517.app697167.Audio218833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                     // when the loader itself failed or was cancelled without an exception.
                     notLoadedIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.STATUS", this.status.name());
                     notLoadedIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME", filename);
                     this.broadcastManager.sendBroadcast(notLoadedIntent);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else if("com.mivorio.dev677517.app697167.Audio218833.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Snapshot of the shared playlist, so the expansion works on one consistent original.
            Playlist original = currentPlaylist;
            if(original != null) {
               String playlistId = original.id;
               boolean saveAfterExpanding = false;
               int filesResId = intent.getIntExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME");
               // Saving needs the flag and a non-empty filename; a missing filename passes this
               // test, and savePlaylist then reports ERROR_SAVING.
               if(!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
               }

               Playlist expanded;
               // A CANCEL already received stops the expansion before any resources are read.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, original.id);
                  return;
               } else if(original != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     this.expander = new Playlist.PlaylistExpander(original.id, original.name);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander currentExpander = this.expander;
                        // The expanded playlist inherits the original's load, shuffle and repeat
                        // modes and owner class name.
                        currentExpander.loadMode = original.loadMode;
                        currentExpander.shuffleMode = original.shuffleMode;
                        currentExpander.repeatMode = original.repeatMode;
                        currentExpander.ownerClassName = original.ownerClassName;
                        expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               } else {
                  expanded = null;
               }

               // Checked after expand returns, so cancellation during expansion wins over a built
               // result and currentPlaylist stays unchanged.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // Called with the original playlist, before currentPlaylist is replaced by the
                  // expanded one.
                  AudioService.onPlaylistExpanded(original);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.mivorio.dev677517.app697167.Audio218833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = expanded;
                     expandedIntent.putExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);
                  }

                  // Runs after the PLAYLIST_EXPANDED broadcast and moves the status on to SAVING,
                  // then SAVED or ERROR_SAVING.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, filename);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else {
            if("com.mivorio.dev677517.app697167.Audio218833.PlaylistManager.action.SAVE".equals(action)) {
               this.setStatus(PlaylistStatus.SAVING);
               // Saves whatever currentPlaylist holds; a null playlist or empty filename ends in
               // ERROR_SAVING.
               this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev677517.app697167.PlaylistManager.extra.FILENAME"));
               return;
            }

            if("com.mivorio.dev677517.app697167.Audio218833.PlaylistManager.action.CANCEL".equals(action)) {
               // cancelling is handled in onStartCommand
            }
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
      // while an earlier intent is still being handled on the worker thread.
      if(intent != null && "com.mivorio.dev677517.app697167.Audio218833.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Same preference file and key as storeStatus, opened in private mode; returns UNKNOWN when no
    * status has been stored yet.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev677517.app697167.Audio218833.PlaylistManager", 0);
      if(preferences != null && preferences.contains("STATUS")) {
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", result.name()));
      }

      return result;
   }

   /**
    * Wraps the playlist in a new loader that replaces the loader field, so a later CANCEL targets
    * this save. Invalid input or an IOException gives ERROR_SAVING and an error broadcast carrying
    * the filename.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(filename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   private void storeStatus(String key, PlaylistStatus value) {
      SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev677517.app697167.Audio218833.PlaylistManager", 0);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            editor.commit();
         }
      }

   }
}
