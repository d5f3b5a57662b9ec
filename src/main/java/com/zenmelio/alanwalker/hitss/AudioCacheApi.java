/*
 * Lists the cache operations clients call on an entry keyed by its track uri: queue, cancel or
 * delete a download; read or set its status, pinned flag and playback position; and find the path
 * of its cached file. AudioCacheStatusListener is the callback form for status changes.
 */
package com.zenmelio.alanwalker.hitss;

/**
 * What the download cache offers its clients. AudioCacheService implements it; the screens reach
 * it through the binder.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of a cache entry.
     */
    interface AudioCacheStatusListener {
        /**
         * Gets both the uri and the new status, so one listener can serve every entry.
         */
        void onStatusChanged(String uri, CacheItem.CacheItemStatus status);
    }

    /**
     * Makes the named cache file the current one.
     */
    void setCurrentFile(String filename);

    /**
     * Downloads the uri into the cache without playing it. True when it is cached, downloading
     * or queued.
     */
    boolean queueDownload(String uri);

    void cancelDownload(String uri);

    /**
     * Deletes the cached file of the uri. True when the uri was cached.
     */
    boolean deleteCached(String uri);

    /**
     * Stores the playback position of the uri, in ms.
     */
    void setItemProgress(String uri, int progress);

    CacheItem getCacheItem(String uri);

    void setItemStatus(String uri, CacheItem.CacheItemStatus status);

    void setItemPinned(String uri, boolean pinned);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    /**
     * The full path of the uri's cached file, or of a cache file name.
     */
    String getCachePath(String uri);
}
