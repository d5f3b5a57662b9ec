/*
 * Only declares the nested Callback, through which a lookup reports the item's details and its
 * page result.
 */
package com.zenmelio.alanwalker.hitss;

/**
 * Holds the callback of a lookup made for one item.
 */
public interface DownloadListener {

    interface Callback {
        /**
         * Called with the server's figures for the item.
         */
        void onTrackInfo(TrackDetails details);

        /**
         * Called with the page html and a result code; negative codes are failures.
         */
        void onPathResult(String html, int code);
    }
}
