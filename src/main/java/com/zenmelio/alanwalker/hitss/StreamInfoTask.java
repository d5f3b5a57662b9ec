/*
 * Points a MediaMetadataRetriever at the first URL on the background thread, lets readMetadata
 * build the result from it and releases the retriever whatever happens. onPostExecute then hands
 * the result, cast to AudioItem, to the listener's onMetadata.
 */
package com.zenmelio.alanwalker.hitss;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a remote track from its URL in the background.
 */
public class StreamInfoTask extends PendingTask<String> {
    private final PendingTask.Listener listener;

    public StreamInfoTask(PendingTask.Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns the metadata, or null when the URL can't be read or has none.
     */
    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map takes a remote URL; the map is empty, so no extra
            // headers are sent.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on success and failure alike, so the retriever is never left open.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onMetadata((AudioItem) result);
    }
}
