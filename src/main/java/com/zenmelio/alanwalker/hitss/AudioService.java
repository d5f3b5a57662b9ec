/*
 * Runs one MediaPlayer at a time for the current item of a playlist, moving through Stopped,
 * Preparing, Playing and Paused. Commands arrive as startService intents through onStartCommand,
 * while bound screens call the public getters and setters directly. A playlist loaded elsewhere
 * comes in through the static hand-over methods, which reach the live instance and move to the
 * main thread. startTrack is the only place a player is built, and every MediaPlayer callback
 * compares its player with the current field, so events from a released player are ignored. Each
 * state, text, track or position change is broadcast locally for the screens.
 */
package com.zenmelio.alanwalker.hitss;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer. The screens bind it (action START) to read its
 * state and hand it their playlist, and drive it with startService intents: PLAY (extra
 * TRACK_INDEX), PAUSE, STOP, NEXT and PREVIOUS. Every change goes out as a local broadcast with
 * CATEGORY_DEFAULT: STATE_CHANGED (STATE, PLAYER_TYPE), NOW_PLAYING_TEXT_CHANGED
 * (NOW_PLAYING_TEXT), POSITION_CHANGED (SEEK_POSITION), TRACK_CHANGED and ERROR (ERROR_MESSAGE).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The STATE extra carries the constant name, and the screens parse it with valueOf.
     */
    public enum State {
        Preparing, Stopped, Playing, Paused
    }

    private static final String ACTION_PREFIX = "com.zenmelio.alanwalker.hitss.audio.action.";
    public static final String ACTION_START = ACTION_PREFIX + "START";
    public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    public static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String EXTRA_PREFIX = "com.zenmelio.alanwalker.hitss.extra.";
    public static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    public static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.zenmelio.alanwalker.hitss.broadcast.";
    public static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The running service, so the PlaylistManagers can hand it a playlist through the static
     * onPlaylistLoaded and onPlaylistExpanded. Set in onCreate, cleared in onDestroy.
     */
    private static volatile AudioService instance;

    /**
     * Callers reset it to 0 each time they hand over a playlist; the service resets it when a
     * track starts.
     */
    public int retryCount;

    /**
     * The shared cache file the screens make AudioCacheService's current one.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Main-thread handler; handOver posts through it, so a handed-over playlist is applied on the
     * same thread as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * Null whenever no track is loaded. startTrack replaces it and releasePlayer nulls it, so
     * callers check it or the state before use.
     */
    private MediaPlayer player;
    /**
     * Change it only through setState, so the broadcast and the playlist's copy stay in step.
     */
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Set by startTrack for each item and not reset on stop, which is why isStreaming also checks
     * the state.
     */
    private boolean streaming;
    /**
     * Taken from the PLAYER_TYPE extra of any command intent. An intent without it keeps the
     * previous value, which is echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    /**
     * Reported by getRepeatMode only while no playlist is held.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * A PLAY request for a playlist the service does not hold yet: the id and track it waits for.
     * It plays when a playlist with that id is handed over while autoStart is still true; the
     * screens call setAutoStart(false) when they take over, which drops it.
     */
    private boolean autoStart;
    private String pendingPlaylistId;
    /**
     * play copies the intent's TRACK_INDEX here; playPending accepts it only if it is valid for
     * the arriving playlist.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // handOver reads this static from a worker thread, so it is published once
        // broadcastManager is ready.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // A newer instance may already have replaced this one, so the static is cleared only if it
        // still points here.
        if (instance == this) {
            instance = null;
        }
        // Frees the native player even when the service is destroyed mid-track without a STOP.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created on each bind.
        return new AudioServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            // Read before dispatch, so the state broadcasts this command causes already carry the
            // new player type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stopPlayback();
            } else if (ACTION_NEXT.equals(action)) {
                // next and previous report whether they moved. On false nothing is restarted and
                // the current track goes on.
                if (playlist != null && playlist.next(Playlist.AdvanceSource.MANUAL)) {
                    startTrack();
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.previous()) {
                    startTrack();
                }
            }
            // START only creates the service for binding.
        }
        // The system does not restart the service on its own after its process is killed.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY intent naming a playlist the service does not hold sends its PLAYLIST_LOAD_INTENT
     * and waits for the manager to hand the playlist over. Otherwise a paused track resumes when
     * the index is -1 or names the paused track, and any other index starts that track (an
     * index outside the playlist starts the first one).
     */
    private void play(Intent intent) {
        // -1 when the extra is missing, which the resume check below treats as "resume".
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: holding playlist "a", a PLAY for "b" stores "b" and the index and waits, while
        // a PLAY for "a" or one with no PLAYLIST_ID goes on below.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            autoStart = true;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent the request still waits and plays only if a matching playlist
            // is handed over later.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The load cannot run, so the wait is abandoned and the error names the TITLE
                    // extra.
                    autoStart = false;
                    sendError(getString(R.string.unable_to_play, intent.getStringExtra(EXTRA_TITLE)));
                }
            }
            return;
        }
        // No playlist or an empty one: PLAY is ignored and nothing is broadcast.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: paused on track 2 of 5, a PLAY with -1 or 2 resumes at the paused position,
        // while 3 starts track 3 from the beginning. areSame makes a playlist swapped in by
        // setPlaylist restart, not resume, a different item at the same index.
        if (state == State.Paused && currentItem != null && (index < 0 ||
                (index == playlist.getCurrentIndex() && AudioItem.areSame(playlist.getItem(index), currentItem)))) {
            player.start();
            setState(State.Playing);
            return;
        }
        // Also catches -1 when nothing is paused: in a 5-item playlist both 7 and -1 start track
        // 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    /**
     * Opens the playlist's current item in a new MediaPlayer and prepares it asynchronously;
     * onPrepared starts it. An asset is opened relative to the playlist's asset folder, a
     * downloaded track from its cached file, any other item by its URL.
     */
    private void startTrack() {
        // Released first, so callbacks still queued for the old player fail the mediaPlayer ==
        // player checks.
        releasePlayer();
        AudioItem item = playlist.getItem(playlist.getCurrentIndex());
        // A current index that yields no item ends playback just as STOP does.
        if (item == null) {
            stopPlayback();
            return;
        }
        currentItem = item;
        // Reset on every track start, whether it comes from PLAY, NEXT, PREVIOUS, completion or
        // hand-over.
        retryCount = 0;
        // Example: a title of "" or null with uri "x.mp3" shows "x.mp3".
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // Must come before prepareAsync, because onPrepared starts the player only while still
        // Preparing. A STOP in between moves to Stopped and releases the player, so nothing
        // starts.
        setState(State.Preparing);
        // Order seen by receivers: STATE_CHANGED (Preparing), then TRACK_CHANGED, then the new
        // text.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(textIntent);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (!item.isAsset()) {
                // A track downloaded to the shared cache plays from its file; anything else streams.
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
                String path = cacheMap != null && cacheMap.isCached(item.uri) ? cacheMap.getPath(item.uri) : "";
                // Decided by whether the cached file is on disk, so an entry whose file has been
                // deleted falls back to streaming the URI.
                streaming = !new File(path).exists();
                player.setDataSource(streaming ? item.uri : path);
            } else {
                streaming = false;
                // A non-empty asset folder is prefixed, so folder "a" and URI "b.mp3" open
                // "a/b.mp3". An empty or null folder uses the URI alone.
                String folder = playlist.assetFolder;
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer allows the descriptor to be closed once setDataSource returns.
                    // The finally closes it even when that call throws.
                    afd.close();
                }
            }
            // Preparation does not block the main thread; the result arrives in onPrepared or
            // onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void pause() {
        // Acts only from Playing: a PAUSE during Preparing is ignored and the track still starts
        // when ready.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    /**
     * Releases the player and clears the now-playing text; the service stops itself, and stays
     * alive only while a screen is bound to it.
     */
    private void stopPlayback() {
        releasePlayer();
        // The state and text broadcasts happen only on the first STOP. Repeated STOPs broadcast
        // nothing, but stopSelf runs each time.
        if (state != State.Stopped) {
            setState(State.Stopped);
            nowPlayingText = "";
            Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
            broadcast(textIntent);
        }
        stopSelf();
    }

    /**
     * Stopped goes out before ERROR, so the screen's Stopped handling does not blank the error
     * message it then shows.
     */
    private void fail() {
        // Captured before the text is cleared, so the error names the track that failed.
        String title = nowPlayingText;
        releasePlayer();
        nowPlayingText = "";
        setState(State.Stopped);
        sendError(getString(R.string.unable_to_play, title));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        // The list shows the playing or paused marker from the playlist's state.
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    /**
     * The message is shown by the screens in place of the title.
     */
    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Both must hold, so a prepared event for a replaced player, or one arriving after the
        // state moved on, starts nothing.
        if (mediaPlayer == player && state == State.Preparing) {
            mediaPlayer.start();
            setState(State.Playing);
        }
    }

    /**
     * At the end of a track the playlist advances by its repeat mode: ONE_TRACK plays the same
     * track again, ALL_TRACKS wraps to the first track, OFF stops after the last one.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Completion of a replaced player is ignored, so it cannot skip a track.
        if (mediaPlayer != player) {
            return;
        }
        // Passes AUTOMATIC where the NEXT command passes MANUAL. A false result stops playback and
        // lets the service stop itself.
        if (playlist != null && playlist.next(Playlist.AdvanceSource.AUTOMATIC)) {
            startTrack();
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // An error from a released player is ignored, but still reported as handled.
        if (mediaPlayer == player) {
            fail();
        }
        // Handled, so onCompletion does not follow.
        return true;
    }

    /**
     * Hands a loaded playlist to the service; called on the PlaylistManager's worker thread. If a
     * PLAY request waits for this playlist, it plays on the main thread.
     */
    public static void onPlaylistLoaded(Playlist loadedPlaylist) {
        handOver(loadedPlaylist);
    }

    /**
     * Like onPlaylistLoaded, for the playlist an EXPAND built.
     */
    public static void onPlaylistExpanded(Playlist expandedPlaylist) {
        handOver(expandedPlaylist);
    }

    private static void handOver(final Playlist newPlaylist) {
        // Read once into a local: onDestroy may null the static meanwhile, and the Runnable keeps
        // the service seen here.
        final AudioService service = instance;
        // With no running service or a null playlist, the hand-over is dropped, not queued.
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public final void run() {
                    service.playPending(newPlaylist);
                }
            });
        }
    }

    /**
     * A playlist that does not hold the waited-for track leaves the request waiting.
     */
    private void playPending(Playlist newPlaylist) {
        // A playlist arriving with no matching request, or after setAutoStart(false), is not
        // stored at all.
        if (autoStart && pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)
                && newPlaylist.isValidIndex(pendingTrackIndex)) {
            // Clearing the request first means a second hand-over of the same playlist does not
            // restart the track.
            autoStart = false;
            pendingPlaylistId = null;
            // Replaces whatever playlist was held, even one that is playing.
            playlist = newPlaylist;
            playlist.setCurrentIndex(pendingTrackIndex);
            startTrack();
        }
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPreparing() {
        return state == State.Preparing;
    }

    /**
     * True while the current track is played from a URL (a remote file or a live stream) rather
     * than from a bundled asset or a downloaded file.
     */
    public boolean isStreaming() {
        // streaming keeps its last value after a stop, so the state check makes this false once
        // stopped.
        return state != State.Stopped && streaming;
    }

    /**
     * True while a track is preparing, playing or paused.
     */
    public boolean hasTrack() {
        return state != State.Stopped && currentItem != null;
    }

    /**
     * The item last started; it stays after a stop. Null before any track.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * In ms. -1 means the service has no position yet (stopped or preparing).
     */
    public int getCurrentPosition() {
        // Only Playing and Paused: during Preparing the player has not finished preparing, and
        // once stopped it is null.
        if (player != null && (state == State.Playing || state == State.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * In ms. -1 means unknown (stopped or preparing).
     */
    public int getDuration() {
        if (player != null && (state == State.Playing || state == State.Paused)) {
            return player.getDuration();
        }
        return -1;
    }

    /**
     * Seeks a playing or paused track and broadcasts POSITION_CHANGED with the new position.
     */
    public void seekTo(int position) {
        if (player != null && (state == State.Playing || state == State.Paused)) {
            // The broadcast carries the requested position, not one read back from the player.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    /**
     * The current track's title (its URI when it has none); empty when stopped.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The new playlist is used from the next PLAY, NEXT or PREVIOUS; a track already playing
     * goes on.
     */
    public void setPlaylist(Playlist playlist) {
        // Neither restarts nor stops anything, and does not copy the service's repeat mode into
        // the new playlist.
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        // Setting true again re-arms a request whose playlist id is still stored, because false
        // does not clear that id.
        this.autoStart = autoStart;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The held playlist's mode wins over the field.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported while no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // These let a bound client build command intents from the instance.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
