/*
 * Runs each load on IntentService's single worker thread, one intent at a time. onHandleIntent
 * checks that the file exists, reads it with AudioCacheMap.read and registers the result in
 * AudioCacheService. It then sends a local broadcast whose action ends in the outcome, so only
 * receivers inside this process hear of it.
 */
package com.zenmelio.alanwalker.hitss;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Reads the app's private cache file FILENAME and registers its map in AudioCacheService under
 * that name. It broadcasts "…AudioCacheLoader.broadcast." LOADED, FILE_NOT_FOUND or ERROR, with
 * FILENAME and MERGE_AND_DELETE passed through. Nothing cancels a load, so it never sends
 * CANCELLED.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.FILENAME");
        String result = "LOADED";
        if (!getFileStreamPath(filename).exists()) {
            // A missing file is reported apart from ERROR, so receivers can tell an absent file
            // from an unreadable one.
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // The map is registered before LOADED, which reads it from the registry.
                AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
            } catch (Exception e) {
                // Any failure of read, whether I/O, an unknown class or a bad cast, gives ERROR
                // and registers nothing.
                result = "ERROR";
            }
        }
        Intent resultIntent = new Intent("com.zenmelio.alanwalker.hitss.AudioCacheLoader.broadcast." + result);
        // Receivers' filters must list CATEGORY_DEFAULT, because an intent matches only filters
        // that hold all of its categories.
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.zenmelio.alanwalker.hitss.extra.FILENAME", filename);
        resultIntent.putExtra("com.zenmelio.alanwalker.hitss.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.zenmelio.alanwalker.hitss.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
