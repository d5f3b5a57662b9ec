/*
 * A serializable record of one track in an AudioCacheMap, with public fields read and written
 * directly. A new item starts with status NONE, not kept, no file and position 0.
 */
package com.zenmelio.alanwalker.hitss;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the state of a track's download and playback.
 */
public class CacheItem implements Serializable {

    /**
     * Fixed, so stored maps still deserialize as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheItemStatus status = CacheItemStatus.NONE;
    /**
     * The cached flag: the downloaded file is kept and played from the cache.
     */
    public boolean keep;
    /**
     * Name of the downloaded file inside the cache directory, or null before any download.
     */
    public String fileName;
    /**
     * Stored playback position in ms.
     */
    public int progress;

    /**
     * A fresh entry with no status, file or position.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
