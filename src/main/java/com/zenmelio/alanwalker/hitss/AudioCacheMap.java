/*
 * Keeps one cache file's entries in memory and persists them. read and write serialize the whole
 * object to the app's private files, and the helpers create, flag and look up entries keyed by
 * track uri. Setters that go through item() add a missing entry, while getItem, getStatus and
 * setProgress never add one. Status changes notify statusListener on the calling thread.
 */
package com.zenmelio.alanwalker.hitss;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, by track uri. It is written to and read from the app's
 * private files with Java serialization; the listeners are not saved. Entries are read from
 * background tasks too, so they are kept in a concurrent map.
 */
public class AudioCacheMap implements Serializable {

    /**
     * Saved files carry this number; changing it makes read throw for files written before the
     * change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Told when a cached file was deleted.
     */
    public interface CacheListener {
        void onDeleted(String uri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are transient, so a map returned by read has them null until a caller sets
     * them again.
     */
    public transient CacheListener cacheListener;
    public transient AudioCacheApi.AudioCacheStatusListener statusListener;

    /**
     * ConcurrentHashMap refuses null keys, which is why the methods check uri for null before
     * touching it.
     */
    private final Map<String,CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    /**
     * Reads the map saved under filename in the app's private files.
     */
    public static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename));
        try {
            return (AudioCacheMap) in.readObject();
        } finally {
            in.close();
        }
    }

    /**
     * Saves this map under filename in the app's private files, replacing what was there.
     */
    public void write(Context context, String filename) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            out.writeObject(this);
        } finally {
            out.close();
        }
    }

    /**
     * The entry of the uri, created when missing. A null uri gets a throwaway entry.
     */
    private CacheItem item(String uri) {
        // A null uri's entry is never put in the map, so changes made to it are lost.
        if (uri == null) {
            return CacheItem.empty();
        }
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    public boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public boolean isCached(String uri) {
        return hasItem(uri) && items.get(uri).keep;
    }

    public void setCached(String uri, boolean cached) {
        item(uri).keep = cached;
    }

    /**
     * The status listener hears of every change; setting the same status again is no change.
     */
    public void setStatus(String uri, CacheItem.CacheItemStatus status) {
        CacheItem item = item(uri);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public CacheItem.CacheItemStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * The entries of other are copied into this map; where both hold a uri, other's entry wins.
     */
    public void merge(AudioCacheMap other) {
        // After this the CacheItem objects are shared by both maps rather than copied, so a later
        // change through one shows in the other.
        items.putAll(other.items);
    }

    /**
     * The cache directory: "audio_cache" in the app's external files, or in its internal files
     * when no external storage is mounted.
     */
    public String getDirectory() {
        // AudioCacheService.appContext must be set before any path is built, or this throws
        // NullPointerException.
        Context context = AudioCacheService.appContext;
        File dir = context.getExternalFilesDir("audio_cache");
        // getExternalFilesDir returns null when shared storage is unavailable; the fallback path
        // is returned without the directory being created here.
        return (dir != null ? dir : new File(context.getFilesDir(), "audio_cache")).getPath();
    }

    /**
     * The full path of the uri's file in the cache directory. A key that is no entry is taken as
     * a file name in that directory, so getPath(item.fileName) gives the same path. "" when the
     * entry has no file name yet.
     */
    public String getPath(String uri) {
        String name = hasItem(uri) ? items.get(uri).fileName : uri;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    /**
     * A name unique to the uri (a UUID made from it), with the extension of the uri's last path
     * segment. For example "http://host/a/song.mp3" gives "<uuid>.mp3".
     */
    public String makeFilename(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        // The limit of 5 includes the dot, so extensions of up to four letters are kept.
        // "song.mp3" has its dot at 4 and length 8, so 8-4=4 gives ".mp3". "clip.backup" has its
        // dot at 4 and length 11, so 11-4=7 gives no extension.
        String extension = (dot >= 0 && segment.length() - dot <= 5) ? segment.substring(dot) : "";
        // nameUUIDFromBytes is deterministic, so the same uri always maps to the same name; uri
        // must not be null.
        return UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)) + extension;
    }

    public void setFilename(String uri, String filename) {
        item(uri).fileName = filename;
    }

    /**
     * Stores the playback position of a uri that has an entry.
     */
    public void setProgress(String uri, int progress) {
        // Unlike setFilename, a missing entry is not created here, so the progress is dropped.
        if (hasItem(uri)) {
            items.get(uri).progress = progress;
        }
    }

    /**
     * Never null: a uri without an entry gives an empty one.
     */
    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }
}
