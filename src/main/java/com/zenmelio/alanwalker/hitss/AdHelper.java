/*
 * Offers two static hooks whose bodies are empty, so callers can invoke them at any point without
 * effect; the private constructor blocks instantiation.
 */
package com.zenmelio.alanwalker.hitss;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Ad stand-in: this build has no ad network, so no ad is loaded and the ad layout stays empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    static void onActivityRestart() {
    }
}
