/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, handling queued
 * intents one at a time on a background thread, while CANCEL is acted on at once from
 * onStartCommand. The playlist from the last successful load or expansion sits in a static field
 * that EXPAND and SAVE read and that other classes reach through the static getter and setter.
 * Every status change goes to a field and to SharedPreferences, so static helpers can query
 * progress from any context without a service instance. Loading and saving go through a
 * Playlist.PlaylistStore, expansion through a Playlist.PlaylistExpander, and outcomes are
 * announced as local broadcasts carrying file name, playlist id or status extras.
 */
package com.zenmelio.alanwalker.hitss;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio556033_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives a single service instance; replaced only after an uncancelled load or
    * a successful expansion, or through setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   private LocalBroadcastManager broadcastManager;
   /**
    * Set on the main thread by a CANCEL intent and read on the handler thread; nothing in this
    * class resets it, so later LOAD or EXPAND intents handled by the same instance take their
    * cancelled branches.
    */
   private volatile boolean cancelled;
   /**
    * These three are volatile because the handler thread assigns them while onStartCommand and
    * onDestroy read or change them on the main thread.
    */
   private volatile Playlist.PlaylistExpander expander;
   private volatile PlaylistStatus status;
   private volatile Playlist.PlaylistStore worker;

   public Audio556033_PlaylistManager() {
      super("Audio556033_PlaylistManager");
      // Only the field starts as UNKNOWN; SharedPreferences are not written until the first
      // setStatus call.
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * A max age of 0 turns off the staleness test in loadPlaylist, so a stored playlist of any age
    * is accepted.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.zenmelio.alanwalker.hitss.Audio556033.PlaylistManager.action.LOAD", null, context, Audio556033_PlaylistManager.class);
      intent.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null when the stored copy is stale, the store is cancelled or failed, or reading
    * throws; a cancelled or failed store leaves the status unchanged, so it stays LOADING.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      this.worker = new Playlist.PlaylistStore();
      Playlist.PlaylistStore store = this.worker;
      Playlist playlist = null;
      if(store != null) {
         PlaylistStatus errorStatus;
         try {
            // Time is read before load, so the age compares against the moment the request started
            // rather than after reading finished.
            long now = System.currentTimeMillis();
            this.worker.load(this, fileName);
            if(!this.worker.isCancelled() && !this.worker.hasFailed()) {
               long age = now - this.worker.timestamp;
               // With maxAgeMillis 1000 and a timestamp 1500 ms before now, age is 1500 and the
               // result is STALE; a timestamp later than now gives a negative age, which is also
               // STALE.
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               }

               playlist = this.worker.getPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService receives the playlist here, before onHandleIntent checks the cancel
               // flags, so it can see a playlist that is then reported as cancelled.
               AudioService.onPlaylistLoaded(playlist);
               return playlist;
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
    * Works from any ContextWrapper because it reads the shared preferences rather than the
    * instance field; with no stored key the result is UNKNOWN, and stored values are enum names
    * written by setStatus.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      SharedPreferences preferences = wrapper.getSharedPreferences("com.zenmelio.alanwalker.hitss.Audio556033.PlaylistManager", Context.MODE_PRIVATE);
      PlaylistStatus result;
      if(preferences != null && preferences.contains("STATUS")) {
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      } else {
         result = PlaylistStatus.UNKNOWN;
      }

      return result;
   }

   /**
    * A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
    * broadcast, as does an IOException from the store.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.worker = new Playlist.PlaylistStore(playlist);
         if(this.worker == null) {
            return;
         }

         try {
            this.worker.save(this, fileName);
            // On success PLAYLIST_SAVED carries the file name and the method returns before
            // reaching the error path.
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.zenmelio.alanwalker.hitss.Audio556033.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(intent);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * commit writes synchronously, so a getStatus call made after this returns sees the new value;
    * the field copy feeds the STATUS extra in broadcasts.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences preferences = this.getSharedPreferences("com.zenmelio.alanwalker.hitss.Audio556033.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }

      }
   }

   public static String getActionPrefix() {
      return "com.zenmelio.alanwalker.hitss.Audio556033.PlaylistManager.";
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * The STATUS extra is always present; FILENAME and PLAYLIST_ID are added only when non-null,
    * letting receivers tell load, save and expand failures apart.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.zenmelio.alanwalker.hitss.Audio556033.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * These helpers read the persisted status, so they reflect the last setStatus call even after
    * the service has stopped.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // onCreate runs before any intent is handled, so every broadcast path finds this set;
      // LocalBroadcastManager delivers only to receivers inside this process.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A running or pending store is marked cancelled unless the status is SAVING, in which case
      // it is left alone.
      if(this.status != PlaylistStatus.SAVING && this.worker != null && (this.worker.isRunning() || this.worker.isPending())) {
         this.worker.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.zenmelio.alanwalker.hitss.Audio556033.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted before the file name is checked, so observers see a load in
            // progress even for a request that then fails.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.FILENAME");
            // The 86400000 ms default (24 hours) applies only when the extra is missing;
            // createLoadIntent always supplies 0.
            long maxAgeMillis = intent.getLongExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // Any one of the service flag, the store's state or the expander's state being
               // cancelled sends control to CANCELLED_LOADING; the expander checked may be left
               // over from an earlier EXPAND request.
               if(!this.cancelled) {
                  if(this.worker == null || !this.worker.isCancelled()) {
                     if(this.expander == null || !this.expander.isCancelled()) {
                        if(playlist != null) {
                           Intent loaded = new Intent();
                           loaded.setAction("com.zenmelio.alanwalker.hitss.Audio556033.PlaylistManager.broadcast.PLAYLIST_LOADED");
                           loaded.addCategory("android.intent.category.DEFAULT");
                           currentPlaylist = playlist;
                           loaded.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.FILENAME", fileName);
                           loaded.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                           this.broadcastManager.sendBroadcast(loaded);
                           return;
                        }

                        // Reached with the status set by loadPlaylist: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the store failed without throwing.
                        Intent notLoaded = new Intent();
                        notLoaded.setAction("com.zenmelio.alanwalker.hitss.Audio556033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory("android.intent.category.DEFAULT");
                        notLoaded.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.STATUS", this.status.name());
                        notLoaded.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(notLoaded);
                        return;
                     }
                  }
               }

               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(fileName, null);
               return;
            }

            // A null or empty file name is reported as a load error without touching the store.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(fileName, null);
            return;
         }

         if("com.zenmelio.alanwalker.hitss.Audio556033.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the shared current playlist; with none loaded, the error
            // broadcast carries neither file name nor playlist id.
            Playlist source = currentPlaylist;
            if(source != null) {
               String playlistId = source.id;
               // Each id defaults to 0 when its extra is absent and must name a string-array
               // resource, because getStringArray throws for an unknown id.
               int filesResId = intent.getIntExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.FILENAME");
               // An empty name disables saving here; a null name passes this test and is then
               // rejected by savePlaylist with ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(fileName)
                     && intent.getBooleanExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

               Playlist expanded = null;
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
                  return;
               } else {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander playlistExpander = this.expander;
                        playlistExpander.directory = source.directory;
                        playlistExpander.album = source.album;
                        playlistExpander.artist = source.artist;
                        playlistExpander.genre = source.genre;
                        // The expander copies directory, album, artist and genre from the source,
                        // merges the four arrays into it and builds a new Playlist; the source
                        // object is not replaced until later.
                        expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // A CANCEL arriving through onStartCommand while expand ran marks the expander
               // cancelled, so the finished result is discarded here.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is handed the expanded playlist, before currentPlaylist is
                  // replaced with it.
                  AudioService.onPlaylistExpanded(expanded);
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction("com.zenmelio.alanwalker.hitss.Audio556033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory("android.intent.category.DEFAULT");
                  // Replaced before the broadcast so receivers that call getCurrentPlaylist on
                  // PLAYLIST_EXPANDED get the expanded playlist.
                  currentPlaylist = expanded;
                  expandedIntent.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                  this.broadcastManager.sendBroadcast(expandedIntent);
                  // Saving runs after the expanded broadcast and sends its own PLAYLIST_SAVED or
                  // error broadcast.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, fileName);
                  }

                  return;
               }

               // Reached when getResources returned null and no expansion ran.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, playlistId);
               return;
            }

            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         if("com.zenmelio.alanwalker.hitss.Audio556033.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever the shared current playlist is; with none loaded, savePlaylist
            // reports ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String fileName = intent.getStringExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlist, fileName);
            return;
         }

         // All cancel work happens in onStartCommand; the queued CANCEL intent only needs to be
         // consumed here.
         if("com.zenmelio.alanwalker.hitss.Audio556033.PlaylistManager.action.CANCEL".equals(action)) {
            return;
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Cancel requests act immediately instead of waiting in the work queue.
      if(intent != null && "com.zenmelio.alanwalker.hitss.Audio556033.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         // This runs on the main thread while the handler thread may be inside a request, which is
         // why the flags it sets are volatile; stopSelf then leads to onDestroy.
         this.cancelled = true;
         if(this.worker != null) {
            this.worker.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      // Every intent, CANCEL included, is still handed to IntentService, which queues it for
      // onHandleIntent.
      return super.onStartCommand(intent, flags, startId);
   }
}
