/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome as a local broadcast. Every status change is written to private SharedPreferences, so
 * the static query methods can read progress from any ContextWrapper. The static currentPlaylist
 * links the jobs: a successful load or expand replaces it, and expand and save read it. Cancel
 * requests arrive through onStartCommand on the main thread and set volatile flags that the worker
 * checks after each load or expand.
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

public class Audio556030_PlaylistManager
  extends IntentService
{
  private static final String ACTION_CANCEL = "com.zenmelio.alanwalker.hitss.Audio556030.PlaylistManager.action.CANCEL";
  private static final String ACTION_EXPAND = "com.zenmelio.alanwalker.hitss.Audio556030.PlaylistManager.action.EXPAND";
  private static final String ACTION_LOAD = "com.zenmelio.alanwalker.hitss.Audio556030.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.zenmelio.alanwalker.hitss.Audio556030.PlaylistManager.action.SAVE";
  private static final String BROADCAST_EXPANDED = "com.zenmelio.alanwalker.hitss.Audio556030.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_LOADED = "com.zenmelio.alanwalker.hitss.Audio556030.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_SAVED = "com.zenmelio.alanwalker.hitss.Audio556030.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_UNLOADED = "com.zenmelio.alanwalker.hitss.Audio556030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  /**
   * Error broadcasts carry the status name in EXTRA_STATUS so receivers can tell which kind of
   * failure occurred.
   */
  private static final String ERROR_MESSAGE = "com.zenmelio.alanwalker.hitss.Audio556030.PlaylistManager.broadcast.ERROR";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenmelio.alanwalker.hitss.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILENAME = "com.zenmelio.alanwalker.hitss.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.zenmelio.alanwalker.hitss.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLIS = "com.zenmelio.alanwalker.hitss.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.zenmelio.alanwalker.hitss.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenmelio.alanwalker.hitss.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.zenmelio.alanwalker.hitss.PlaylistManager.extra.STATUS";
  private static final String EXTRA_TITLES_RES_ID = "com.zenmelio.alanwalker.hitss.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenmelio.alanwalker.hitss.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String PREFERENCES_NAME = "com.zenmelio.alanwalker.hitss.Audio556030.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  /**
   * Static, so it outlives any single service instance and is shared with callers through the
   * getter and setter.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistStore loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * In-memory copy; getStatus reads the persisted value instead.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio556030_PlaylistManager()
  {
    super("Audio556030_PlaylistManager");
  }
  
  /**
   * A max age of 0 disables the staleness check in loadPlaylist; without this extra,
   * onHandleIntent defaults to 86400000 ms, one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio556030_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
    return intent;
  }
  
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    // The new store is published to the field before loading so a cancel can mark it while it
    // runs.
    this.loader = new Playlist.PlaylistStore();
    Playlist.PlaylistStore store = this.loader;
    Playlist playlist = null;
    if (store != null)
    {
      PlaylistStatus failure;
      try
      {
        // The time is taken before loading. Example: with a max age of 86400000 and a stored
        // timestamp 90000000 ms earlier, the age exceeds the limit and the result is STALE. A
        // negative age, from a timestamp in the future, is also STALE.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        // A cancelled or failed load returns null without changing the status, leaving whatever
        // the caller set.
        if (!this.loader.isCancelled() && !this.loader.hasFailed())
        {
          long age = now - this.loader.timestamp;
          if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failure);
    }
    return playlist;
  }
  
  /**
   * Reads the persisted status, so it works whether or not the service is running; an absent key
   * yields UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    return preferences != null && preferences.contains(PREF_STATUS)
        ? PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())) : defaultStatus;
  }
  
  /**
   * Matches the start of the action, broadcast and preference names, but not the extra keys, which
   * use a shorter prefix.
   */
  public static String getPrefix()
  {
    return "com.zenmelio.alanwalker.hitss.Audio556030.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist, or a null or empty file name, skips saving and falls through to
    // ERROR_SAVING with an error broadcast, as an IOException does.
    if (playlist != null && fileName != null && !"".equals(fileName))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader, so onDestroy sees a store during a save; that is why it skips
      // cancelling while the status is SAVING.
      this.loader = new Playlist.PlaylistStore(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(PREF_STATUS, newStatus.name());
        // commit writes synchronously, so the static status queries see the new value as soon as
        // this returns.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(ERROR_MESSAGE);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcast methods depend on this field, which the framework sets up here before any
    // onHandleIntent call.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // Marks a pending or running load as cancelled unless a save is in progress, so a save is not
    // interrupted; an active expander is cancelled too.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // The one-day default applies only when the extra is absent.
      long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);
      if (fileName == null || "".equals(fileName))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAge);
      // Cancellation wins over the load result: even a loaded playlist is not made current, and an
      // error broadcast is sent instead.
      if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (playlist != null)
      {
        Intent loaded = new Intent();
        loaded.setAction(BROADCAST_LOADED);
        loaded.addCategory("android.intent.category.DEFAULT");
        // Set before broadcasting so receivers that call getCurrentPlaylist see the new playlist.
        currentPlaylist = playlist;
        loaded.putExtra(EXTRA_FILENAME, fileName);
        loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(loaded);
        return;
      }
      Intent notLoaded = new Intent();
      notLoaded.setAction(BROADCAST_UNLOADED);
      notLoaded.addCategory("android.intent.category.DEFAULT");
      // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the store
      // reported failure.
      notLoaded.putExtra(EXTRA_STATUS, this.status.name());
      notLoaded.putExtra(EXTRA_FILENAME, fileName);
      this.broadcastManager.sendBroadcast(notLoaded);
      return;
    }
    if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion needs a current playlist from an earlier load or from setCurrentPlaylist.
      Playlist source = currentPlaylist;
      if (source == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = source.id;
      // All four array ids must be supplied: 0 is not a valid resource id, and getStringArray
      // throws Resources.NotFoundException for it.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // An empty file name disables the save. A null name passes this check, but savePlaylist then
      // rejects it with ERROR_SAVING.
      boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      Playlist playlist = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, source.id);
        return;
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // Published to the field before expanding so onStartCommand or onDestroy can cancel it
          // mid-run.
          this.expander = new Playlist.PlaylistExpander(source.id, source.name);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander currentExpander = this.expander;
            currentExpander.directory = source.directory;
            currentExpander.album = source.album;
            currentExpander.artist = source.artist;
            currentExpander.genre = source.genre;
            playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A cancel during expansion discards the built playlist.
      if (this.expander != null && this.expander.isCancelled())
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (playlist != null)
      {
        // Status becomes EXPANDED, AudioService is told, and the current playlist is replaced
        // before the broadcast; the optional save afterwards moves the status on to SAVED or
        // ERROR_SAVING.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);
        Intent expanded = new Intent();
        expanded.setAction(BROADCAST_EXPANDED);
        expanded.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = playlist;
        expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(expanded);
        if (saveAfterExpanding) {
          savePlaylist(playlist, fileName);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if (ACTION_SAVE.equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // currentPlaylist may be null here, which savePlaylist reports as ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }
    // ACTION_CANCEL is handled in onStartCommand
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancel is handled here because IntentService runs queued intents one at a time, so a cancel
    // sent to onHandleIntent would only run after the current job. Once set, cancelled is not
    // reset in this class, so later loads and expands in this instance report cancellation.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent still goes to super and is queued, but onHandleIntent has no branch for
    // ACTION_CANCEL and does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
