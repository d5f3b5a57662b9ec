package com.zenmelio.alanwalker.hitss;

/**
 * The app's custom view attributes, as the views read them.
 */
final class ViewAttributes {

    private ViewAttributes() {
    }

    /**
     * Attribute arrays for {@link android.content.Context#obtainStyledAttributes}.
     */
    static final class Styleable {

        /**
         * {@link AspectRatioImageView}: index 0 adjust (flags: 1 width, 2 height), 1 heightRatio,
         * 2 referenceViewId, 3 widthRatio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
