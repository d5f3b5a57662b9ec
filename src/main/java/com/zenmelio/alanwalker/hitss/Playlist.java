/*
 * Models one playlist, along with the two helpers that produce it. PlaylistExpander collects
 * tracks from parallel resource arrays, opening M3U files from assets or over HTTP, and build()
 * turns them into a Playlist. PlaylistStore writes a Playlist to a private JSON file and reads it
 * back together with its save time. Both helpers run on a worker thread and carry a volatile state
 * that another thread may set to CANCELLED, and that state never leaves CANCELLED. Finished
 * playlists are handed over under the Playlist class lock, which syncState() also takes.
 */
package com.zenmelio.alanwalker.hitss;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A playlist: its id and name, its tracks, the current track, the repeat and shuffle modes and the
 * playback state last copied from AudioService. The asset folder of its bundled tracks is its id.
 * Playlists are built by PlaylistExpander (from the resource arrays, expanding M3U files) and
 * saved and loaded as JSON by PlaylistStore.
 */
public class Playlist {

    /**
     * The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    public enum RepeatMode {
        /**
         * next() consults ONE_TRACK and OFF only for AUTOMATIC advances; a MANUAL advance wraps in
         * every mode.
         */
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Stored by name in the preferences, so the names must not change.
     */
    public enum ShuffleMode {
        /**
         * build() shuffles the tracks when SHUFFLE is set. toJson stores the mode by name() and
         * fromJson restores it with valueOf.
         */
        SEQUENTIAL, SHUFFLE
    }

    /**
     * How an expandable playlist is kept up to date: AUTOMATIC re-expands it when the saved copy
     * is missing or older than the manager's max age.
     */
    public enum UpdatePolicy {
        AUTOMATIC
    }

    /**
     * Why the current track moves on: MANUAL is the user's next button, AUTOMATIC is the end of a
     * track, which follows the repeat mode.
     */
    public enum AdvanceSource {
        MANUAL, AUTOMATIC
    }

    /**
     * Types are compared after trimming and lower-casing with Locale.US, so " Playlist " in the
     * types array also counts.
     */
    private static final String TYPE_PLAYLIST = "playlist";

    /**
     * The application context, taken from the Contexts handed to the playlist calls. The managers
     * build their expander from id and name alone, yet expanding a bundled M3U needs the app's
     * assets; every playlist a manager expands was first built or loaded through a call that
     * passed a Context, so this is set by then.
     */
    private static volatile Context appContext;

    public String id;
    public String name;
    /**
     * Bundled tracks ship as assets/&lt;assetFolder&gt;/&lt;uri&gt;; it is the playlist's id.
     */
    public String assetFolder;
    public String directory;
    public String album;
    public String artist;
    public String genre;
    /**
     * Defaults for a playlist that is built directly. build() and fromJson overwrite them, and
     * fromJson sets them to null when the saved JSON lacks the key.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State state = AudioService.State.Stopped;

    /**
     * The expander and the store fill this private list directly through their nested-class
     * access.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Index into items of the current track. It is not range-checked when set, so readers go
     * through isValidIndex.
     */
    private int currentIndex = -1;

    /**
     * Package-private, so playlists come from the expander's build() or the store's fromJson.
     * fromJson afterwards replaces the default asset folder with the saved one.
     */
    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        this.assetFolder = id;
    }

    /**
     * Keeps the application context rather than the one passed, so a short-lived Context is not
     * held statically. It falls back to the passed context when getApplicationContext() gives
     * null, and a null argument leaves the earlier value in place.
     */
    private static void rememberContext(Context context) {
        if (context != null) {
            Context application = context.getApplicationContext();
            appContext = application != null ? application : context;
        }
    }

    /**
     * True when the track types hold a playlist file, which EXPAND replaces by the tracks it
     * lists.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Runs with a Context before any expansion, so it also seeds appContext.
        rememberContext(context);
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter of the two arrays. Example: types {"mp3", " Playlist"} with files
        // {"a.mp3", "list.m3u"} returns true at index 1, but an empty file name at that index
        // would not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i].trim().toLowerCase(Locale.US)) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists are built and loaded on the manager's worker thread and handed to the main thread.
     * build() and getPlaylist() publish them while holding the Playlist class lock; taking the
     * same lock here makes everything they wrote visible to the caller before it compares the
     * service's playlist with a newly loaded one. It changes no playlist.
     */
    public static void syncState() {
        synchronized (Playlist.class) {
            // Entering and leaving the lock is the whole point.
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        // Both bounds are checked, so -1 (no current track) is never valid.
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Stores any value, even one out of range. getCurrentItem then gives null, while next() and
     * previous() treat a value past the end as the end.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // An out-of-range index is never current, even when currentIndex holds that same value.
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The index of the first item that is the same track (same URI and type), or -1.
     */
    public int indexOf(AudioItem item) {
        // AudioItem.areSame decides the match, which is the same test isSamePlaylist relies on.
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index of the first item with this URI, whatever its type, or -1.
     */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                // Calls equals on the argument, so an item with a null uri never matches, and a
                // null argument returns -1 without looping.
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Equality: the same id and the same tracks. Order is not compared, so a shuffled copy is still
     * the same playlist. False for null.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Equal sizes plus every track of this list found somewhere in the other. Example: tracks
        // A,B,C against C,A,B under the same id give true.
        if (!hasSameId(other) || other.size() != size()) {
            return false;
        }
        // Each lookup scans the other list, so the check costs about size squared comparisons.
        for (AudioItem item : items) {
            if (other.indexOf(item) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Identity: the very same object.
     */
    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /**
     * The same id, the same tracks in the same order and the same current index, so the other
     * playlist's indices hold here unchanged and nothing needs carrying over. False for null.
     */
    public boolean isSameSource(Playlist other) {
        // currentIndex is compared too, so the same tracks with a different current track are not
        // the same source.
        if (!hasSameId(other) || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Compares position by position, unlike isSamePlaylist.
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    private boolean hasSameId(Playlist other) {
        // Compares ids with null in mind, so two playlists whose ids are both null match.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * Puts the tracks in random order. The current item stays current at its new index.
     */
    public void shuffle() {
        // Taken before shuffling so the current track can be found again afterwards.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // Example: current item at index 0 of A,B,C, shuffled to C,A,B, makes currentIndex 1.
            // With no current item the index is left as it was, for instance -1.
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Moves to the next track. MANUAL always wraps from the last track to the first. AUTOMATIC (a
     * finished track) follows the repeat mode: ONE_TRACK stays on the track, ALL_TRACKS wraps and
     * OFF returns false at the end, leaving the index unchanged. False for an empty playlist.
     */
    public boolean next(AdvanceSource source) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only a valid current index. With no current track (-1), a finished
        // track falls through and selects index 0.
        if (source == AdvanceSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Example with three tracks: from index 2 the next would be 3, past the end. AUTOMATIC
        // with OFF then returns false, and every other case wraps to 0. From -1 the next index is
        // 0.
        int index = currentIndex + 1;
        if (index >= items.size()) {
            if (source == AdvanceSource.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            index = 0;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Moves to the previous track, wrapping from the first to the last. False for an empty
     * playlist.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Example with three tracks: from 0 or from -1 the index becomes 2, as it does from any
        // out-of-range value; from 2 it becomes 1.
        int index = currentIndex - 1;
        if (index < 0 || index >= items.size()) {
            index = items.size() - 1;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Builds a playlist, either at once from the resource arrays (withTracks) or by expanding
     * every playlist file they name into the tracks it lists (expand), then build(). An expansion
     * runs on the manager's worker thread and can be cancelled from another thread.
     */
    public static class PlaylistExpander {
        /**
         * Applies to both connecting and reading a remote M3U, so a stalled server fails the
         * expansion after 15 seconds in either phase.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String name;
        public UpdatePolicy updatePolicy;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * The class name of the screen the playlist belongs to.
         */
        public String ownerClassName;
        public String directory;
        public String album;
        public String artist;
        public String genre;

        /**
         * Filled in order by withTracks and expand, then copied into the playlist by build().
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile, so a cancel() from another thread is seen by the loops in expand and
         * readPlaylistFile. It borrows PlaylistStore's LoadState values.
         */
        private volatile PlaylistStore.LoadState state = PlaylistStore.LoadState.PENDING;

        /**
         * Only seeds the application context; id and name are set through the public fields.
         */
        public PlaylistExpander(Context context) {
            rememberContext(context);
        }

        /**
         * Sets no context. A bundled M3U then opens through the context stored by an earlier call,
         * and fails with an IOException when there is none.
         */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == PlaylistStore.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStore.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.LoadState.CANCELLED;
        }

        /**
         * A running expansion stops at its next line or track; build() then returns null.
         */
        public void cancel() {
            // Overwrites any state, FINISHED included, so build() returns null even after a
            // completed expansion.
            state = PlaylistStore.LoadState.CANCELLED;
        }

        private void moveTo(PlaylistStore.LoadState next) {
            // CANCELLED is final: later steps can not move a cancelled expansion back to RUNNING
            // or FINISHED.
            if (state != PlaylistStore.LoadState.CANCELLED) {
                state = next;
            }
        }

        /**
         * Adds one track per entry of the four parallel resource arrays, as they are: a playlist
         * file stays one item of type PLAYLIST.
         */
        public PlaylistExpander withTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            rememberContext(context);
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // files sets the count, so types must be at least as long as files. titles and
            // descriptions may be shorter, since entry() gives null past their end.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], AudioItem.Type.fromToken(types[i]), entry(titles, i),
                        entry(descriptions, i)));
            }
            // The state is left untouched, so build() right after withTracks alone finds PENDING
            // and returns the playlist.
            return this;
        }

        /**
         * Adds the tracks of the four parallel arrays, replacing each playlist file (an asset path
         * under the asset folder, or an http(s) URL) by the tracks it lists. A file that can not
         * be read fails the expansion, and build() then returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before the call keeps the tracks already added and adds nothing more.
            if (isCancelled()) {
                return this;
            }
            moveTo(PlaylistStore.LoadState.RUNNING);
            try {
                // The cancel check between entries stops the loop. The state then stays CANCELLED,
                // because moveTo ignores the FINISHED below.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.fromToken(types[i]);
                    // A PLAYLIST entry adds no item of its own; its title and description go
                    // unused, and only the tracks listed inside are added.
                    if (type == AudioItem.Type.PLAYLIST) {
                        readPlaylistFile(files[i]);
                    } else {
                        tracks.add(new AudioItem(files[i], type, entry(titles, i), entry(descriptions, i)));
                    }
                }
                moveTo(PlaylistStore.LoadState.FINISHED);
            } catch (IOException e) {
                e.printStackTrace();
                moveTo(PlaylistStore.LoadState.FAILED);
            }
            return this;
        }

        /**
         * The playlist with the tracks added so far, or null when the expansion failed or was
         * cancelled. Its asset folder is its id; in SHUFFLE mode its tracks come shuffled.
         */
        public Playlist build() {
            // PENDING, RUNNING and FINISHED all build; only FAILED and CANCELLED give null.
            if (state == PlaylistStore.LoadState.FAILED || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.directory = directory;
            playlist.album = album;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // The playlist gets its own list of the tracks, so later additions to the expander do
            // not reach it.
            playlist.items.addAll(tracks);
            // Shuffling here leaves currentIndex at -1, since no track is current yet.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // The lock pairs with syncState() and getPlaylist(), publishing the new playlist's
            // fields to any thread that takes the same lock. Returning inside the block keeps the
            // FINISHED move and the hand-over together.
            synchronized (Playlist.class) {
                moveTo(PlaylistStore.LoadState.FINISHED);
                return playlist;
            }
        }

        private static String entry(String[] values, int index) {
            // Gives null for a missing array or for an index past its end.
            return values != null && index < values.length ? values[index] : null;
        }

        private static boolean isHttp(String uri) {
            String lower = uri.toLowerCase(Locale.US);
            return lower.startsWith("http://") || lower.startsWith("https://");
        }

        /**
         * Reads an M3U file. "#EXTINF:length,Artist - Title" gives the next entry's artist and
         * title (without " - " the whole text is the title), and a length of -1 marks a live
         * stream. http(s) entries are remote; other entries are relative: to the M3U's own URL for
         * a remote M3U, else to its place in the asset folder, as asset items.
         */
        private void readPlaylistFile(String file) throws IOException {
            HttpURLConnection connection = null;
            InputStream in;
            String assetDir = "";
            URL base = null;
            // A remote M3U becomes the base URL for its relative entries. An asset M3U instead
            // records its own directory in assetDir.
            if (isHttp(file)) {
                base = new URL(file);
                connection = (HttpURLConnection) base.openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // getResponseCode() performs the request, so both timeouts must be set before it.
                int code = connection.getResponseCode();
                // Anything outside 2xx fails the expansion. The connection is closed here because
                // the finally below has not been entered yet.
                if (code < 200 || code > 299) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " for " + file);
                }
                in = connection.getInputStream();
            } else {
                // expand runs on a worker thread without a Context, so the static one stored by an
                // earlier call is the only way to reach the assets.
                if (appContext == null) {
                    throw new IOException("No context to open asset " + file);
                }
                // Example: file sub/list.m3u gives assetDir sub/, so the entry x.mp3 becomes
                // sub/x.mp3. A file name without a slash gives an empty assetDir.
                int slash = file.lastIndexOf('/');
                assetDir = slash >= 0 ? file.substring(0, slash + 1) : "";
                // The folder is the expander's id, which matches the playlist's default
                // assetFolder. With a null or empty id the file opens from the assets root.
                String folder = id;
                in = appContext.getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + file : file);
            }
            // M3U text is always decoded as UTF-8.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
            try {
                String artistName = null;
                String title = null;
                boolean live = false;
                String line;
                // A cancel ends the read at the next line and keeps the entries already added.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.length() == 0) {
                        continue;
                    }
                    if (line.startsWith("#")) {
                        // Other comment lines, the #EXTM3U header among them, are skipped.
                        if (line.startsWith("#EXTINF:")) {
                            String info = line.substring("#EXTINF:".length());
                            int comma = info.indexOf(',');
                            // The length is the first word before the comma. Example:
                            // #EXTINF:-1,DJ - Night Mix gives length -1, so the entry is live,
                            // with artist DJ and title Night Mix. #EXTINF:215,Intro gives an
                            // ordinary track titled Intro with no artist.
                            String length = (comma >= 0 ? info.substring(0, comma) : info).trim().split("\\s+")[0];
                            live = length.startsWith("-");
                            // Without a comma there is no display text, so artist and title both
                            // end up null.
                            String text = comma >= 0 ? info.substring(comma + 1).trim() : "";
                            int dash = text.indexOf(" - ");
                            artistName = dash >= 0 ? text.substring(0, dash).trim() : null;
                            title = dash >= 0 ? text.substring(dash + 3).trim() : (text.length() > 0 ? text : null);
                        }
                        continue;
                    }
                    AudioItem item;
                    // For a remote M3U every entry is remote, even a relative one. Absolute
                    // http(s) entries are remote whatever the M3U's source.
                    if (isHttp(line) || base != null) {
                        // A relative entry resolves against the M3U's URL: b.mp3 in a list at
                        // /lists/a.m3u becomes /lists/b.mp3 on the same host.
                        String uri = isHttp(line) ? line : new URL(base, line).toString();
                        item = new AudioItem(uri, live ? AudioItem.Type.LIVE : AudioItem.Type.REMOTE, title, null);
                    } else {
                        // Asset entries are never LIVE; a length of -1 only matters for remote
                        // ones.
                        item = new AudioItem(assetDir + line, AudioItem.Type.ASSET, title, null);
                    }
                    item.artist = artistName;
                    tracks.add(item);
                    // The EXTINF values belong to one entry only, so they are cleared before the
                    // next line.
                    artistName = null;
                    title = null;
                    live = false;
                }
            } finally {
                // Closing the reader also closes the stream beneath it, asset or HTTP.
                reader.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Saves a playlist as JSON to, and loads it from, a file in the app's files directory. The
     * file also holds the save time (timestamp), which the manager's max-age check reads. A load
     * can be cancelled from another thread by setting loadState to CANCELLED.
     */
    public static class PlaylistStore {

        public enum LoadState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Volatile, so a cancel written on another thread is seen by the read loop in load.
         */
        public volatile LoadState loadState = LoadState.PENDING;
        /**
         * The save time in epoch milliseconds: set by save, read back by load.
         */
        public long timestamp;

        /**
         * Set by the constructor for a save, or by load. load writes it and getPlaylist reads it
         * under the Playlist class lock.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return loadState == LoadState.PENDING;
        }

        public boolean isRunning() {
            return loadState == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return loadState == LoadState.FAILED;
        }

        private void moveTo(LoadState next) {
            // Once CANCELLED, no later step changes the state, so callers can always tell a
            // cancelled load from a finished or failed one.
            if (loadState != LoadState.CANCELLED) {
                loadState = next;
            }
        }

        /**
         * Reads the playlist and its timestamp. A missing file throws FileNotFoundException; a
         * file that is not a saved playlist throws IOException. A cancel stops the read, leaving
         * no playlist.
         */
        public void load(Context context, String fileName) throws IOException {
            rememberContext(context);
            // A store cancelled before the call reads nothing and keeps its old playlist.
            if (isCancelled()) {
                return;
            }
            moveTo(LoadState.RUNNING);
            try {
                // openFileInput reads from the app's private files directory and throws
                // FileNotFoundException when the file is absent. The IOException catch below then
                // marks FAILED and rethrows it.
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The whole file is read into memory before parsing. A cancel between chunks
                    // returns with the state still CANCELLED and the old playlist kept, and the
                    // finally still closes the stream.
                    while ((count = in.read(buffer)) != -1) {
                        if (isCancelled()) {
                            return;
                        }
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // fromJson and the timestamp lookup can both throw, so nothing is stored until
                // both have succeeded.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
                Playlist loaded = fromJson(json);
                long savedAt = json.getLong("timestamp");
                // A cancel that arrives during parsing still discards the result.
                if (isCancelled()) {
                    return;
                }
                // Playlist and timestamp change together under the lock that getPlaylist() and
                // syncState() take, so a reader on another thread sees both.
                synchronized (Playlist.class) {
                    playlist = loaded;
                    timestamp = savedAt;
                }
                moveTo(LoadState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(LoadState.FAILED);
                throw new IOException("Not a saved playlist: " + fileName, e);
            } catch (IOException e) {
                moveTo(LoadState.FAILED);
                throw e;
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String fileName) throws IOException {
            rememberContext(context);
            moveTo(LoadState.RUNNING);
            try {
                // The timestamp is set before writing and stays set even when the write fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                moveTo(LoadState.FINISHED);
            } catch (JSONException e) {
                moveTo(LoadState.FAILED);
                throw new IOException("Can not write playlist " + fileName, e);
            } catch (IOException e) {
                moveTo(LoadState.FAILED);
                throw e;
            }
        }

        /**
         * The loaded playlist, or null before a load finished.
         */
        public Playlist getPlaylist(Context context) {
            rememberContext(context);
            // Takes the same lock as load's assignment, so a playlist loaded on the worker thread
            // is seen whole here.
            synchronized (Playlist.class) {
                return playlist;
            }
        }

        /**
         * Writes every field that fromJson reads. Enums go out as name() and come back through
         * valueOf, so renaming a constant breaks files already saved.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("assetFolder", playlist.assetFolder);
            json.put("directory", playlist.directory);
            json.put("album", playlist.album);
            json.put("artist", playlist.artist);
            json.put("genre", playlist.genre);
            json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
            json.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
            json.put("state", playlist.state != null ? playlist.state.name() : null);
            // Saved as it is, including -1 for no current track.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("uri", item.uri);
                track.put("description", item.description);
                track.put("type", item.type != null ? item.type.name() : null);
                tracks.put(track);
            }
            json.put("items", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // Starts like any new playlist, then overwrites assetFolder with the saved value,
            // which may differ from the id.
            Playlist playlist = new Playlist(text(json, "id"), text(json, "name"));
            playlist.assetFolder = text(json, "assetFolder");
            playlist.directory = text(json, "directory");
            playlist.album = text(json, "album");
            playlist.artist = text(json, "artist");
            playlist.genre = text(json, "genre");
            String repeat = text(json, "repeatMode");
            // A missing mode stays null rather than falling back to OFF or SEQUENTIAL, and an
            // unknown name throws IllegalArgumentException.
            playlist.repeatMode = repeat != null ? RepeatMode.valueOf(repeat) : null;
            String shuffle = text(json, "shuffleMode");
            playlist.shuffleMode = shuffle != null ? ShuffleMode.valueOf(shuffle) : null;
            String state = text(json, "state");
            playlist.state = state != null ? AudioService.State.valueOf(state) : null;
            // currentIndex and items are required: a file without either throws JSONException.
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                String type = text(track, "type");
                // Uses the same four-argument constructor as new tracks; artist, album and year
                // are set afterwards because it does not take them.
                AudioItem item = new AudioItem(text(track, "uri"), type != null ? AudioItem.Type.valueOf(type) : null,
                        text(track, "title"), text(track, "description"));
                item.artist = text(track, "artist");
                item.album = text(track, "album");
                item.year = text(track, "year");
                playlist.items.add(item);
            }
            return playlist;
        }

        /**
         * A missing key stands for null, as JSONObject.put drops a null value.
         */
        private static String text(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
