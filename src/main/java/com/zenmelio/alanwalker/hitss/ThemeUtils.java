/*
 * Static helpers that look up attributes in a context's theme and derive colors from them;
 * getPrimaryTextColor and getSecondaryColor both build on resolveColor.
 */
package com.zenmelio.alanwalker.hitss;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and resources from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The color the theme gives the attribute.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // An attribute the theme doesn't set gives 0, a fully transparent color.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The resource id the theme gives the attribute, or 0 when it gives none.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, a reference attribute keeps TYPE_REFERENCE and its data holds
        // the resource id; a literal value such as a color gives 0.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The primary color at the opacity of the theme's secondary text color.
     */
    static int getSecondaryColor(Context context, int primaryColor) {
        // Takes the alpha byte of the secondary text color and the RGB of the primary: secondary
        // 0x8A000000 with primary 0xFF3366CC gives 0x8A3366CC.
        return (resolveColor(context, android.R.attr.textColorSecondary) & 0xff000000) | (primaryColor & 0x00ffffff);
    }
}
