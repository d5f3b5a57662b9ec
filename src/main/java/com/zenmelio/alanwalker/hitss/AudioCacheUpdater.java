/*
 * Records one finished download on IntentService's worker thread and, like AudioCacheSaver, enters
 * the foreground on every start. onHandleIntent picks a map, updates the key's entry and writes
 * the whole map back. It then rebroadcasts the original extras under an action that names the
 * outcome.
 */
package com.zenmelio.alanwalker.hitss;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED: records a finished download in a cache file that is not the current one. The
 * map registered under AUDIO_CACHE_FILENAME is used if there is one, else the file is read, else
 * a new map is made; KEY is marked cached and DOWNLOADED with the file at PATH, and the map is
 * saved to its file. It broadcasts "…AudioCacheUpdater.broadcast." SAVED, CANCELLED when the file
 * at PATH is gone, or ERROR, each with the extras it was started with (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT, ...).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start through startForegroundService needs its own startForeground.
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action return without sending a broadcast.
        if (!"com.zenmelio.alanwalker.hitss.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.KEY");
        File file = new File(intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.PATH"));
        String result = "SAVED";
        if (!file.exists()) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    // A map read here is not registered with AudioCacheService, so only the file
                    // holds the change.
                    map = getFileStreamPath(filename).exists() ? AudioCacheMap.read(this, filename) : new AudioCacheMap(null);
                }
                // Only the file's name is stored, so the file must sit in the cache directory for
                // getPath to find it.
                map.setFilename(key, file.getName());
                map.setCached(key, true);
                // Status is set last because it may notify statusListener, which then finds the
                // file name and cached flag already in place.
                map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                map.write(this, filename);
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent resultIntent = new Intent("com.zenmelio.alanwalker.hitss.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra, so receivers get back all they need to carry on after the
        // save.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
