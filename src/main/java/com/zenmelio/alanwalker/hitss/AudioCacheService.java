/*
 * Keeps one in-memory AudioCacheMap for the current cache file, starts audio downloads through
 * FileDownloader, and turns the local broadcasts of FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater into its own AudioCache broadcasts. Saves and loads run
 * in those other services: the map is handed over through the static cacheMaps registry under its
 * file name, and only that name travels in the intent. The activeDownloads counter and the
 * pendingDownloads set decide how long the service stays in the foreground. When the counter drops
 * to zero the current map is saved, but only if lastChangeTime is later than lastSaveTime. All
 * receivers are registered through LocalBroadcastManager in onCreate, so they run on the main
 * thread and share the service fields without locking.
 */
package com.zenmelio.alanwalker.hitss;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheApi methods near the end delegate to cacheMap and check it for null, because
 * onDestroy sets it to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * A static registry from cache file name to map, so the map outlives a single service
     * instance. It stays null until the first putCacheMap, and getCacheMap returns null until
     * then.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * The application context, kept from onCreate for NetworkUtils, CachePreferences and the
     * cache directory of AudioCacheMap, which are called without one.
     */
    static Context appContext;

    /**
     * A null or empty filename is ignored, and a null map removes the entry instead of storing it.
     * For example, putCacheMap("a", null) drops "a". The backing ConcurrentHashMap is created on
     * first use.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any put, or when no entry exists. Callers such
     * as setCurrent treat null as "not loaded yet".
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Handles progress and results of FileDownloader. A broadcast counts as current when its
     * AUDIO_CACHE_FILENAME equals currentFilename. If that extra is missing, the broadcast only
     * affects the current map when its URI is already in it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.AUDIO_CACHE_FILENAME");
            // A download started under the name now current. A download tagged with another file
            // name can still update the current map when that map holds the URI, because of the
            // hasItem checks below.
            final boolean current = (cacheFilename != null && cacheFilename.equals(currentFilename));
            if ("com.zenmelio.alanwalker.hitss.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    final boolean hasItem = current || cacheMap.hasItem(fromUri);
                    if (current || hasItem) {
                        final String toPath = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                        // Only the pending set is touched here. The foreground counter was raised
                        // when download() made the request, and a URI that is already in the
                        // ArraySet is not added twice.
                        addPendingDownload(fromUri);
                        AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.zenmelio.alanwalker.hitss.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    final boolean hasItem = current || cacheMap.hasItem(fromUri);
                    if (current || hasItem) {
                        final String toPath = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.TO_PATH");
                        // Pinning the item before setting DOWNLOADED means that any listener
                        // reacting to the status change already sees the item as cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.zenmelio.alanwalker.hitss.extra.AUTOPLAY", false);
                        if (autoPlay && current)
                        {
                            // AUTOPLAY_INTENT is sent only when AUTOPLAY is set, and here only for
                            // the current file: another file's download plays once
                            // AudioCacheUpdater has recorded it. CanceledException is ignored, so
                            // a withdrawn intent simply skips playback.
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.zenmelio.alanwalker.hitss.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignore) { }
                            }
                        }
                        // This must be read before the removal below, because isPending looks in
                        // the same set. If the order were reversed, a non-current download would
                        // look inactive and the counter would stay raised.
                        boolean active = current || isPending(fromUri);
                        // The set is set to null once it is empty, so isPending can stop at its
                        // null check. addPendingDownload recreates the set on the next request.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Another file's download is broadcast once AudioCacheUpdater has
                        // recorded it.
                        if (current) {
                            AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        }
                        // For example, with two downloads running the counter is 2. The first
                        // DOWNLOADED lowers it to 1 and the notification stays. The second lowers
                        // it to 0, which triggers saveCurrent and stopForeground(true); the true
                        // also removes the notification.
                        if (active) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs whether or not the current map held the URI. If it did not, the
                    // entry stays pending and AudioCacheUpdaterReceiver releases the count later.
                    // If it did, the count was already released above, and the updater's SAVED
                    // only triggers the DOWNLOADED broadcast.
                    if (!current) {
                        // the download belongs to another cache file, so record it there
                        final String toPath = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent updateIntent = new Intent("com.zenmelio.alanwalker.hitss.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(),AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras are copied, so AUTOPLAY and
                                // AUTOPLAY_INTENT go along with the update request.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.zenmelio.alanwalker.hitss.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.zenmelio.alanwalker.hitss.extra.KEY", fromUri);
                            updateIntent.putExtra("com.zenmelio.alanwalker.hitss.extra.PATH", toPath);
                            // On Android O and later, startForegroundService requires the started
                            // service to call startForeground shortly afterwards.
                            ContextCompat.startForegroundService(AudioCacheService.this,updateIntent);
                        }
                    }
                }
            }
            else if ("com.zenmelio.alanwalker.hitss.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    boolean hasItem = current || cacheMap.hasItem(uri);
                    if (current || hasItem) {
                        // Both values default to 0 when the extra is absent.
                        long progress = intent.getLongExtra("com.zenmelio.alanwalker.hitss.extra.PROGRESS_BYTES",0L);
                        long total = intent.getLongExtra("com.zenmelio.alanwalker.hitss.extra.TOTAL_BYTES",0L);
                        String toPath = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.TO_PATH");
                        // For example, "/data/cache/song.mp3" is shown as "song.mp3".
                        String filename = toPath != null ? fileNameOf(toPath) : "";
                        // The builder is shared with download(), so this content text stays until
                        // download() clears it. The int casts keep the counts exact only up to
                        // Integer.MAX_VALUE bytes.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // This uses the same id as startForeground in download(), so it updates
                        // the foreground notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.zenmelio.alanwalker.hitss.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // The status is set only when the current map holds the URI. Releasing the count
                // below does not depend on that.
                final String fromUri = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    boolean hasItem = current || cacheMap.hasItem(fromUri);
                    if (current || hasItem) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                    }
                    // The pending check comes before the removal, in the same order as for
                    // DOWNLOADED. A download the current map does not hold, as after a switch of
                    // cache file, is released too.
                    boolean active = current || isPending(fromUri);
                    if (active) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.zenmelio.alanwalker.hitss.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    boolean hasItem = current || cacheMap.hasItem(fromUri);
                    if (current || hasItem) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                        // A non-empty message is put under the FILE extra. broadcastErrorMessage,
                        // by contrast, puts the message under ERROR_MESSAGE and the URI under
                        // FILE.
                        String errorMessage = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.zenmelio.alanwalker.hitss.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.zenmelio.alanwalker.hitss.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            // Without a message, the generic error broadcast is sent with an empty
                            // FILE.
                            broadcastError();
                        }
                    }
                    // As for CANCELLED, a download the current map does not hold is released too.
                    boolean active = current || isPending(fromUri);
                    if (active) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts only results for savingFilename, the one save this service tracks; results for other
     * names are ignored. Every outcome clears savingFilename, so startSave accepts that name
     * again. Any load queued in pendingFilename then starts, whether the save succeeded or not.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenmelio.alanwalker.hitss.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // Only a successful save advances lastSaveTime, to the time the save started,
                    // so changes made while it ran stay unsaved. After CANCELLED or ERROR,
                    // hasUnsavedChanges stays true and the next saveCurrent tries again.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.zenmelio.alanwalker.hitss.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // lastSaveTime is left unchanged, so the cancelled changes still count as
                    // unsaved.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.zenmelio.alanwalker.hitss.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * For example, if a change happened at 1000 and the last successful save started at 900, then
     * 1000 > 900 and a save starts. startSave still ignores an empty currentFilename or a save of
     * that name already in progress.
     */
    private void saveCurrent() {
        if (hasUnsavedChanges()) {
            startSave(currentFilename,cacheMap);
        }
    }

    /**
     * Records a preference flag "notfound_" + filename, which loadAndMerge checks before asking
     * the loader again. apply() writes asynchronously. No code in this class sets the flag back to
     * false.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename,true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Only one save name is tracked. A request for the name already saving is dropped, and a
     * request for another name replaces savingFilename.
     */
    private void startSave(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null &&
                !filename.equals(savingFilename)) {
            Intent serviceIntent = new Intent(this,AudioCacheSaver.class);
            // The saver receives only the file name, so the map is registered under that name
            // before the saver starts.
            putCacheMap(filename, map);
            serviceIntent.putExtra("com.zenmelio.alanwalker.hitss.extra.FILENAME", filename);
            savingFilename = filename;
            // This becomes lastSaveTime only on SAVED. Any change stamped after this moment
            // therefore still counts as unsaved.
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this,serviceIntent);
        }
    }

    /**
     * Handles two kinds of load. Those carrying MERGE_AND_DELETE come from loadAndMerge; the
     * others come from startLoad, which tracks its request in loadingFilename. Results of the
     * merge kind never touch loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenmelio.alanwalker.hitss.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.zenmelio.alanwalker.hitss.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // Merging the current file into itself is excluded, so the file being
                        // deleted below is never the current one.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.cacheListener = cacheListener;
                                map.statusListener = statusListener;
                                if (map != cacheMap) {
                                    if (cacheMap != null) {
                                        // merge is called on the loaded map with the current map
                                        // as its argument, and the loaded map then takes the
                                        // current one's place.
                                        map.merge(cacheMap);
                                    }
                                }
                                cacheMap = map;
                                // The merged map is registered under currentFilename, so a later
                                // getCacheMap(currentFilename) or save finds it and not the map it
                                // replaced.
                                putCacheMap(currentFilename,cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs asynchronously, and its
                                // result is ignored.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // the result is not used
                                        }
                                    });
                                    fileDeleteTask.execute(new String[]{path});
                                }
                                // Marking the name keeps loadAndMerge from requesting this file
                                // again, and removing it from the registry drops the loaded map
                                // under its old name.
                                markNotFound(AudioCacheService.this,filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                            if (merged) {
                                // The change time is stamped so that the next saveCurrent writes
                                // the merged map.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // Results for a name that is no longer current are ignored.
                        if (filename.equals(currentFilename)) {
                            // setCurrent runs while loadingFilename still equals this name. If no
                            // map is registered under it, the startLoad call inside setCurrent is
                            // skipped instead of starting a second load.
                            setCurrent(filename,true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.zenmelio.alanwalker.hitss.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.zenmelio.alanwalker.hitss.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.FILENAME");
                // With MERGE_AND_DELETE a missing file is only marked, so later merges skip it.
                // Otherwise an error is reported only for the load in progress.
                boolean mergeAndDelete = intent.getBooleanExtra("com.zenmelio.alanwalker.hitss.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.zenmelio.alanwalker.hitss.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zenmelio.alanwalker.hitss.extra.MERGE_AND_DELETE", false);
                // A failed merge is neither reported nor marked, so a later loadAndMerge may try
                // that file again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the answers to SET_DOWNLOADED requests, which FileDownloaderReceiver sends for
     * downloads belonging to another cache file. Every outcome releases the pending entry and the
     * foreground count if the key is still pending. Only SAVED is reported to listeners.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenmelio.alanwalker.hitss.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.zenmelio.alanwalker.hitss.extra.AUTOPLAY", false);
                    // Plays only when AUTOPLAY is set. A cancelled PendingIntent skips playback
                    // without an error.
                    if (autoPlay)
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.zenmelio.alanwalker.hitss.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignore) { }
                        }
                    }
                    // The key is still pending only if FileDownloaderReceiver left it there, which
                    // happens when the current map did not hold the URI. In that case the count is
                    // released here and not there.
                    boolean active = isPending(key);
                    if (active) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        // The key is not pending, so its count was already released. Only the
                        // DOWNLOADED broadcast is still owed.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.zenmelio.alanwalker.hitss.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean active = isPending(key);
                    if (active) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.zenmelio.alanwalker.hitss.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean active = isPending(key);
                    if (active) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The empty string means no cache file has been chosen. download() sends this value as
     * AUDIO_CACHE_FILENAME.
     */
    private String currentFilename = "";
    /**
     * The name passed to the save in progress, or "" when none is running. It is null until
     * onCreate registers saverReceiver.
     */
    private String savingFilename;
    /**
     * The name passed to the startLoad in progress, or "" when none is running. It is null until
     * onCreate registers loaderReceiver.
     */
    private String loadingFilename;
    /**
     * A load to start after the current save finishes; startLoad clears it once it is requested.
     */
    private String pendingFilename = "";
    /**
     * URIs whose download holds part of the foreground count. It is null, not empty, when nothing
     * is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Milliseconds from System.currentTimeMillis. lastSaveTime starts at 0, so any recorded change
     * counts as unsaved until the first successful save.
     */
    private long lastSaveTime;
    private long savingStartTime;
    private long lastChangeTime;
    /**
     * The number of download requests holding the service in the foreground. Every decrement is
     * clamped at 0, and reaching 0 triggers saveCurrent and stopForeground.
     */
    private int activeDownloads;
    /**
     * Turns the map's deletion results into a DELETED broadcast or an error message naming the
     * path.
     */
    private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {
        @Override
        public void onDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri,getString(R.string.unable_to_delete_file,path));
            }
        }
    };
    /**
     * Java field initializers run in declaration order, so cacheListener must be declared above
     * this line or it would be null here. statusListener is declared below and is attached in
     * onCreate instead.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate. Every broadcast method needs onCreate to have run first.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private AudioCacheApi.AudioCacheStatusListener externalListener;
    /**
     * Stamps lastChangeTime, which feeds hasUnsavedChanges, then broadcasts the change and
     * forwards it to externalListener if one is set.
     */
    private AudioCacheApi.AudioCacheStatusListener statusListener =
            new AudioCacheApi.AudioCacheStatusListener() {
                @Override
                public void onStatusChanged(String uri, CacheItem.CacheItemStatus status) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastStatusChange(uri, status);
                    if (externalListener != null) {
                        externalListener.onStatusChanged(uri, status);
                    }
                }
            };

    private void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Creates the set lazily because the code elsewhere keeps it null when empty.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Returns false for a null URI or a missing set, so callers need no checks of their own.
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Makes filename current. If the registry already has a map for it, that map gets this
     * service's listeners and, when merge is true and it differs from cacheMap, absorbs cacheMap
     * before replacing it. Otherwise a fresh map is registered and a load is requested.
     */
    private void setCurrent(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // The empty map becomes current at once, so items set while the load runs are kept.
            // The LOADED handler later merges them into the loaded map.
            cacheMap = new AudioCacheMap(cacheListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            startLoad(filename);
        } else {
            map.cacheListener = cacheListener;
            map.statusListener = statusListener;
            if (merge) {
                if (cacheMap != null) {
                    if (map != cacheMap) {
                        map.merge(cacheMap);
                    }
                }
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Strictly greater: a change stamped in the same millisecond as the save start counts as
     * saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so later setContentText and setProgress calls overwrite the earlier
     * values. It uses the "audio_cache" channel, which onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
            notificationBuilder = builder;
        }
        return notificationBuilder;
    }

    /**
     * A backslash is used only when no forward slash exists. For example, "a/b.mp3" gives "b.mp3",
     * "C:\x\y.mp3" gives "y.mp3", "song" comes back unchanged, and null gives "".
     */
    private static String fileNameOf(String path) {
        if (path != null) {
            int lastSlash = path.lastIndexOf('/');
            if (lastSlash < 0) {
                lastSlash = path.lastIndexOf('\\');
            }
            if (lastSlash >= 0) {
                return path.substring(lastSlash + 1);
            }
        } else {
            return "";
        }
        return path;
    }

    /**
     * Each bind gets a new binder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    /**
     * broadcastManager is set before any receiver is registered, and the notification channel is
     * created before download() can post to it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // API v26 notification channel:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel note_chan = new NotificationChannel("audio_cache",getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            note_chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            note_chan.setShowBadge(false);
            note_chan.enableLights(false);
            note_chan.enableVibration(false);
            notificationManager.createNotificationChannel(note_chan);
        }
        // If the map is missing or the shared EMPTY map, a private map is created, so listeners
        // are never attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheListener);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.zenmelio.alanwalker.hitss.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zenmelio.alanwalker.hitss.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zenmelio.alanwalker.hitss.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zenmelio.alanwalker.hitss.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zenmelio.alanwalker.hitss.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver,filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenmelio.alanwalker.hitss.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zenmelio.alanwalker.hitss.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zenmelio.alanwalker.hitss.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver,filter);
                // The tracked name is reset only when the receiver is newly registered, together
                // with the receiver that clears it.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenmelio.alanwalker.hitss.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zenmelio.alanwalker.hitss.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zenmelio.alanwalker.hitss.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zenmelio.alanwalker.hitss.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver,filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenmelio.alanwalker.hitss.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zenmelio.alanwalker.hitss.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zenmelio.alanwalker.hitss.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver,filter);
            }
        }
    }

    /**
     * Returning true makes the system call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Unregistering and clearing savingFilename before saveCurrent lets a final save start even
     * while an earlier save is still in progress, though its result will no longer be received
     * here.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if (cacheMap != null) {
            // The map may still be held in the static registry, so its listeners are detached to
            // stop it calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.cacheListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each action is handled once. START and SET_ITEM do nothing, and START_NOT_STICKY tells the
     * system not to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.zenmelio.alanwalker.hitss.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.zenmelio.alanwalker.hitss.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.zenmelio.alanwalker.hitss.extra.ONLY_IF_CHANGED", false);
            // For example, ONLY_IF_CHANGED with lastChangeTime 500 and lastSaveTime 800 skips the
            // save, while an absent flag always saves. An empty name after the fallback is ignored
            // by startSave.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.zenmelio.alanwalker.hitss.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoad(filename);
        } else if (action.equals("com.zenmelio.alanwalker.hitss.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.zenmelio.alanwalker.hitss.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zenmelio.alanwalker.hitss.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zenmelio.alanwalker.hitss.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenmelio.alanwalker.hitss.extra.AUTOPLAY_INTENT");
            download(fromUri,overwrite,autoplay,autoplayIntent);
        } else if (action.equals("com.zenmelio.alanwalker.hitss.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.FROM_URI");
            deleteCached(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Repeating the name of the load already running does nothing, while a different name replaces
     * loadingFilename, so only its results are acted on.
     */
    final void startLoad(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent serviceIntent = new Intent(this,AudioCacheLoader.class);
            serviceIntent.putExtra("com.zenmelio.alanwalker.hitss.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(serviceIntent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * The merge load does not set loadingFilename, so it can run alongside a normal load. The
     * receiver tells the two kinds apart by the MERGE_AND_DELETE extra. Names marked not found,
     * and the current name, are skipped.
     */
    public final void loadAndMerge(final String filename) {
        if (filename.length() > 0) {
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                        "AudioCacheService", Context.MODE_PRIVATE);
                boolean notFound = false;
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename,false);
                }
                if (!notFound) {
                    if (!filename.equals(currentFilename)) {
                        Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                        serviceIntent.putExtra("com.zenmelio.alanwalker.hitss.extra.FILENAME", filename);
                        serviceIntent.putExtra("com.zenmelio.alanwalker.hitss.extra.MERGE_AND_DELETE", true);
                        startService(serviceIntent);
                    }
                }
            }
        }
    }

    /**
     * The status is sent by its enum name and the URI under FILE.
     */
    void broadcastStatusChange(final String uri, final CacheItem.CacheItemStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.zenmelio.alanwalker.hitss.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmelio.alanwalker.hitss.extra.STATUS", status.name());
        intent.putExtra("com.zenmelio.alanwalker.hitss.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Repeats the downloader's paths for listeners of the AudioCache broadcasts.
     */
    void broadcastDownloading(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zenmelio.alanwalker.hitss.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmelio.alanwalker.hitss.extra.FROM_URI", fromUri);
        intent.putExtra("com.zenmelio.alanwalker.hitss.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both after a plain load and after a merge, with the name that was loaded.
     */
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zenmelio.alanwalker.hitss.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmelio.alanwalker.hitss.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after a save that ended with SAVED for the tracked name.
     */
    void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zenmelio.alanwalker.hitss.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmelio.alanwalker.hitss.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called from FileDownloaderReceiver for the current file and from AudioCacheUpdaterReceiver
     * for other files.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zenmelio.alanwalker.hitss.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmelio.alanwalker.hitss.extra.FROM_URI", fromUri);
        intent.putExtra("com.zenmelio.alanwalker.hitss.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; only the file name tells them apart.
     */
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zenmelio.alanwalker.hitss.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmelio.alanwalker.hitss.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is empty because these errors are not tied to one file.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.zenmelio.alanwalker.hitss.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmelio.alanwalker.hitss.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError; here FILE holds the URI and ERROR_MESSAGE holds
     * the text.
     */
    final void broadcastErrorMessage(final String file, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.zenmelio.alanwalker.hitss.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmelio.alanwalker.hitss.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.zenmelio.alanwalker.hitss.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent once a cached file has been deleted.
     */
    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zenmelio.alanwalker.hitss.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmelio.alanwalker.hitss.extra.FROM_URI", fromUri);
        intent.putExtra("com.zenmelio.alanwalker.hitss.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Choosing the same name does nothing. With no current name yet, the items gathered so far are
     * merged into the new file's map. When switching from a named file, say "a" to "b", "a" is
     * registered and saved first, then "b" becomes current without merging. If cacheMap is null,
     * the name is set without saving or merging.
     */
    @Override
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrent(filename, true);
                    return;
                }
                putCacheMap(currentFilename,cacheMap);
                saveCache(currentFilename);
            }
            setCurrent(filename, false);
        }
    }

    @Override
    public final boolean queueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or a download was
     * started. Returns false when the map, the URI or the network is unavailable.
     */
    public final boolean download(final String uri,final boolean overwrite,final boolean autoplay,final PendingIntent autoplayIntent) {
        // This is checked before the counter goes up, so a repeated request for a pending URI does
        // not count twice.
        if (isPending(uri)) {
            return true;
        }
        // Clears the text left on the shared builder by the last progress update.
        Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
        // Counts this request and moves the service to the foreground before any other check. The
        // receivers decrement the counter when a download ends, and the exits below that start no
        // download decrement it at once.
        activeDownloads++;
        startForeground(R.id.audio_download_notification,notification);
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // An item marked cached whose file is gone falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(uri)) {
                String path = cacheMap.getPath(uri);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheItemStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.zenmelio.alanwalker.hitss.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.zenmelio.alanwalker.hitss.extra.FROM_URI", uri);
                    intent.putExtra("com.zenmelio.alanwalker.hitss.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    // No download follows, so this request's count is released here.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // When NetworkUtils.isAvailable() returns false, the status stays unchanged and the
            // request ends at the release below.
            if (NetworkUtils.isAvailable()) {
                cacheMap.setStatus(uri, CacheItem.CacheItemStatus.QUEUED);
                // ensure destination directory exists:
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // setFilename runs before getPath, so TO_PATH is read after the item has been
                // given its new file name.
                String filename = cacheMap.makeFilename(uri);
                cacheMap.setFilename(uri,filename);
                // start file downloader
                Intent intent = new Intent(this,FileDownloader.class);
                intent.putExtra("com.zenmelio.alanwalker.hitss.extra.FROM_URI", uri);
                intent.putExtra("com.zenmelio.alanwalker.hitss.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.zenmelio.alanwalker.hitss.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.zenmelio.alanwalker.hitss.extra.AUTOPLAY",autoplay);
                // This lets FileDownloaderReceiver tell whether the download finished while the
                // same cache file was still current.
                intent.putExtra("com.zenmelio.alanwalker.hitss.extra.AUDIO_CACHE_FILENAME",currentFilename);
                intent.putExtra("com.zenmelio.alanwalker.hitss.extra.TIMESTAMP",System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.zenmelio.alanwalker.hitss.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only affects the cache check above; the downloader always
                // receives false here.
                intent.putExtra("com.zenmelio.alanwalker.hitss.extra.OVERWRITE", false);
                ArrayList<String> someMimeTypes = new ArrayList<>();
                someMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.zenmelio.alanwalker.hitss.extra.UNACCEPTABLE_MIME_TYPES",someMimeTypes);
                startService(intent);
                addPendingDownload(uri);
                return true;
            }
        }
        // Nothing was started, so this request's count is released here.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
        return false;
    }

    /**
     * Only items that are QUEUED or DOWNLOADING get a cancel request. The foreground count is
     * released only when a CANCELLED, ERROR or DOWNLOADED broadcast for the URI arrives.
     */
    @Override
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheItemStatus status = cacheMap.getStatus(uri);
            if (status == CacheItem.CacheItemStatus.QUEUED ||
                    status == CacheItem.CacheItemStatus.DOWNLOADING) {
                // it may be downloading, so start cancel intent
                Intent intent = new Intent("com.zenmelio.alanwalker.hitss.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.zenmelio.alanwalker.hitss.extra.FROM_URI", uri);
                intent.putExtra("com.zenmelio.alanwalker.hitss.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.zenmelio.alanwalker.hitss.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the map marks the URI as cached, even if the path is empty and nothing
     * changes. The file is deleted asynchronously, and the item is unmarked only in the callback
     * after a successful delete.
     */
    @Override
    public final boolean deleteCached(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (cacheMap.isCached(uri)) {
                final String path = cacheMap.getPath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    cacheMap.setCached(uri,false);
                                    cacheMap.setStatus(uri, CacheItem.CacheItemStatus.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri,getString(R.string.unable_to_delete_file,path));
                                }
                            }
                        });
                        fileDeleteTask.execute(new String[]{path});
                        return true;
                    } else {
                        // The file is already gone, so the item is unmarked at once and no DELETED
                        // broadcast is sent.
                        cacheMap.setCached(uri, false);
                        cacheMap.setStatus(uri, CacheItem.CacheItemStatus.READY);
                        return true;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * This and the following methods do nothing, or return a neutral value, once onDestroy has
     * cleared cacheMap.
     */
    @Override
    public final void setItemProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri,progress);
        }
    }

    @Override
    public final CacheItem getCacheItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        // Returns an empty item instead of null once the map is gone.
        return CacheItem.empty();
    }

    @Override
    public final void setItemStatus(String uri, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    /**
     * Pinning is stored as the item's cached flag, the same flag that a finished download sets.
     */
    @Override
    public final void setItemPinned(String uri, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setCached(uri, pinned);
        }
    }

    @Override
    public final boolean hasItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(uri);
        }
        return false;
    }

    @Override
    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    @Override
    public final String getCachePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        // An empty path, not null, is returned once the map is gone.
        return "";
    }

}
