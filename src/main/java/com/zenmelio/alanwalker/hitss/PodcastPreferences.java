/*
 * Reads the play mode, with STREAM when nothing is stored.
 */
package com.zenmelio.alanwalker.hitss;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the default shared preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayMode getPlayMode(Context context) {
        // An unknown stored name makes valueOf throw IllegalArgumentException.
        return PlayMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAY_MODE", PlayMode.STREAM.name()));
    }
}
