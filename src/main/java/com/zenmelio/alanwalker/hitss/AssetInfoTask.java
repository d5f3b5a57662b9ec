/*
 * Runs along PendingTask's background path. doInBackground points a MediaMetadataRetriever at the
 * byte range the descriptor covers and hands the retriever to readMetadata. onPostExecute then
 * passes that result, cast to AudioItem, to the listener given at construction.
 */
package com.zenmelio.alanwalker.hitss;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a bundled track from its AssetFileDescriptor in the background. The
 * descriptor is closed when done.
 */
public class AssetInfoTask extends PendingTask<AssetFileDescriptor> {
    private final PendingTask.Listener listener;

    public AssetInfoTask(PendingTask.Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns the metadata, or null when the file can't be read or has none.
     */
    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used. The start offset and length are passed because the
        // descriptor can span a larger file than the track itself.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever and the descriptor are released in finally, on success and failure
            // alike; if close throws, the error is only printed and the returned result stands.
            try {
                retriever.release();
                descriptor.close();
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
