/*
 * Writes a registered cache map back to its file on IntentService's worker thread, handling queued
 * intents one after another. Each start first moves the service to the foreground with
 * foregroundNotification and then lets IntentService queue the intent. onHandleIntent looks the
 * map up by name, writes it and reports the outcome as a local broadcast.
 */
package com.zenmelio.alanwalker.hitss;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered under FILENAME in AudioCacheService to the app's private file of that
 * name. It broadcasts "…AudioCacheSaver.broadcast." SAVED, CANCELLED when no map is registered
 * under the name, or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification a cache service started with startForegroundService shows while it works.
     * It shares the download notification's id and AudioCacheService's channel, so the cache
     * shows one notification at a time.
     */
    static Notification foregroundNotification(Context context) {
        // setOnlyAlertOnce keeps repeated posts under the shared id from alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start through startForegroundService needs its own startForeground.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
        // super queues the intent for onHandleIntent; IntentService stops itself once its queue is
        // empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        if (map == null) {
            // No registered map means there is nothing in memory to save, so the file is left as
            // it was.
            result = "CANCELLED";
        } else {
            try {
                // The live map is written, not a snapshot; its concurrent map lets serialization
                // proceed while other threads change entries.
                map.write(this, filename);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent resultIntent = new Intent("com.zenmelio.alanwalker.hitss.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.zenmelio.alanwalker.hitss.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
