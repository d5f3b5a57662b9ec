package com.zenmelio.alanwalker.hitss;

/**
 * Receives a track's info once it has been read.
 */
public interface TrackInfoListener {
    /**
     * trackInfo is null when nothing could be read.
     */
    void onMetadata(TrackInfo trackInfo);
}
