/*
 * Answers connectivity questions by asking the system ConnectivityManager about the active
 * network, reached through the context that AudioCacheService stores. Every answer falls back to
 * false when there is no context, no manager or no active network.
 */
package com.zenmelio.alanwalker.hitss;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the device's active network, read through the application context that
 * AudioCacheService keeps. With no such context yet there is no network to report.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    private static ConnectivityManager connectivity() {
        Context context = AudioCacheService.appContext;
        // Stays null until AudioCacheService.appContext is set, and every query below then reports
        // no network.
        return context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager connectivityManager = connectivity();
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }

    /**
     * True while a network is connected.
     */
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * True while the connected network is Wi-Fi.
     */
    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True while a network is connected and it is not metered, so downloads cost nothing.
     */
    public static boolean isDownloadAllowed() {
        // isAvailable() being true means a manager and an active network were found, so the
        // short-circuit keeps connectivity() from being dereferenced while no context exists.
        return isAvailable() && !connectivity().isActiveNetworkMetered();
    }
}
