/*
 * Gives every screen the same start. onCreate first lets AppCompatActivity set itself up, then
 * calls the subclass's argument-free setContentView(), so the subclass can look up its views right
 * after super.onCreate returns. The abstract getters let each screen report its title and type for
 * analytics, its parent classes and whether they can be reached, and its toolbar and window-colour
 * settings. ParentChecker answers reachability by API level alone, and the toolbar title and
 * options menu go through thin wrappers over the framework calls.
 */
package com.zenmelio.alanwalker.hitss;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the screen's content view through the subclass's
 * setContentView(); the subclass then finds its views straight after super.onCreate.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a style of screen can be reached on this device. "material" is reachable from
     * API 21 on.
     */
    static class ParentChecker {
        boolean isReachable(Context context, String style) {
            // For example, "material" on API 19 gives false, while any other style, null included,
            // gives true on every API level.
            return !"material".equals(style) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    /**
     * Sets the title shown in the toolbar.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called by the subclass once it has inflated its options menu. The menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Ads are loaded by the subclass into its own layout (AdHelper).
     */
    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called with the toolbar's palette colors; -1 means none.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int titleColor);
}
