/*
 * Holds the shared pieces of the AsyncTasks that read track metadata. Subclasses pick the
 * parameter type P and give an Object result, and they report back through Listener. The static
 * readMetadata turns a MediaMetadataRetriever with its source already set into an AudioItem.
 */
package com.zenmelio.alanwalker.hitss;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common base of the track-info tasks. A screen keeps the running task so that cancel(true) can
 * stop it; a cancelled task never delivers its result.
 */
public abstract class PendingTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * Receives the metadata read by AssetInfoTask or StreamInfoTask, on the main thread.
     */
    public interface Listener {
        /**
         * metadata holds title, artist, album and year, or is null when nothing could be read.
         */
        void onMetadata(AudioItem metadata);
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set. Returns null
     * when none of the four is present.
     */
    static AudioItem readMetadata(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a key the source lacks, and that is how an absent field
        // shows up here.
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Null only when all four are missing. A track with just a title still yields an item
        // whose other three fields are null.
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        AudioItem metadata = new AudioItem();
        metadata.title = title;
        metadata.artist = artist;
        metadata.album = album;
        metadata.year = year;
        return metadata;
    }
}
