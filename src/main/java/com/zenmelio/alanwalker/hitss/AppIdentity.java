/*
 * Looks up the app's display name: getDefaultNameId reads the resource id of the manifest label,
 * and getAppName turns any string id into text.
 */
package com.zenmelio.alanwalker.hitss;

import android.content.Context;

/**
 * The app's name, shared when there is no track title to share.
 */
final class AppIdentity {
    private AppIdentity() {
    }

    /**
     * The string resource id of the app's label.
     */
    static int getDefaultNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
