/*
 * Static getters for the two download switches in the default SharedPreferences. Each call reads
 * the stored value fresh, so a change applies on the next call.
 */
package com.zenmelio.alanwalker.hitss;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's download settings, kept in the app's default preferences and read through the
 * application context that AudioCacheService keeps. Both are on until the user turns them off.
 */
public final class CachePreferences {

    private CachePreferences() {
    }

    private static SharedPreferences preferences() {
        // AudioCacheService.appContext must already be set when any getter runs.
        return PreferenceManager.getDefaultSharedPreferences(AudioCacheService.appContext);
    }

    /**
     * Downloaded files stay in the cache and are played from it.
     */
    public static boolean keepDownloads() {
        // true is returned whenever the key has never been written.
        return preferences().getBoolean("keep_downloads", true);
    }

    /**
     * Downloads still queued when the app last ran are queued again.
     */
    public static boolean resumeQueuedDownloads() {
        return preferences().getBoolean("resume_queued_downloads", true);
    }
}
