/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService handles downloads and per-track cache states.
 * Loading, expanding and saving the playlist are sent as intents to Audio556030_PlaylistManager.
 * Its local broadcasts come back to PlaylistManagerReceiver, which swaps in the new playlist,
 * reconciles it with the service's playlist and redraws the list. Playback broadcasts go to
 * AudioServiceReceiver, which updates the seek bar, time labels, title and play/pause buttons.
 * Both services are bound from onStart and released in onStop, along with three local receivers;
 * shuffle and repeat modes persist in shared preferences.
 */
package com.zenmelio.alanwalker.hitss;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's row click and context
 * menu listener, so every user action on this screen arrives at a method of this class.
 */
public class Audio556030 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing the tag "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Swatch colour from onToolbarSwatchReady, painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state and compared with the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;
    /**
     * Taken from the binder when the connection comes up and cleared in onDestroy; it is null
     * before that, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop, so
     * null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * When null, cache actions from the context menu fall back to starting AudioCacheService with
     * an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started once per cache connection and cancelled in onStop; its loops stop at the next item
     * once cancelled.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info dialog
    View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog; captured in onSaveInstanceState, reapplied by a
     * post in onPrepareDialog, and reset to 0 for each new track.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line server status text for live streams, built in showTrackInfo; an empty value hides
     * its section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up while the progress dialog is up. onPrepareDialog starts
     * the lookup for it, and it is parcelled into instance state so a recreated screen knows a
     * lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * Lookup task in flight; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when its result is shown.
     */
    PendingTask currentTask;
    /**
     * Stream URL whose last lookup gave no details. isNewBadHtml is false for that URL, so the
     * next info request for it shows empty details without a new lookup. Written from posted work
     * and read when dialogs are prepared.
     */
    volatile String lastBadHtml;

    /**
     * Whether the track resources must go through the playlist manager. It decides whether
     * onCreate loads a saved playlist, onStop saves it and onRestart reloads or re-expands it; it
     * is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the service and the playlist exist; onServiceConnected
     * and refreshPlaylistAdapter clear it after acting.
     */
    private boolean startPlaybackPending;
    /**
     * Set when a configuration-change instance is being retained, and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item; null before the menu is created or when refresh is removed, in which
     * case showRefreshProgress records the request in progressPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * A refresh progress request made before the menu item existed; onCreateOptionsMenu applies
     * it, and it survives recreation through instance state.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh entry; set from playlistExpandable in onCreate.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is meant to be open; cleared by its OK button and by cancel, and
     * saved so a recreated screen can restore the dialog's content.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; it may be replaced by the service's instance of the same
     * playlist or by one the playlist manager has loaded or expanded.
     */
    private Playlist playlist;
    private AudioCacheApi cacheServiceRef;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the default app name resource; share texts fall back to this
     * name.
     */
    int appTitleResId = -1;
    /**
     * Sound type code (1 ringtone, 2 notification, 3 alarm) and track position waiting on a
     * permission step. -1 in both means nothing is pending, and every end of the flow, whether
     * granted, denied or cancelled, resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences each time the screen starts.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * One Toast is reused, so a quick series of messages replaces the shown text rather than
     * queueing toasts.
     */
    private Toast toast = null;
    /**
     * Default control colours until applyThemeColors derives them from the toolbar theme or
     * swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * bindRequested is set as soon as a bind starts, before the connection arrives, so onStart
     * does not bind a second time while one is pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Context menu options
    private boolean ringtoneEnabled = true;
    /**
     * These flags, with ringtoneEnabled above, each gate both the context menu entry and its
     * handler, so turning one off hides and disables that action.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether the toolbar share action is shown; when false onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;

    /**
     * Visibility the blinker applies on its next tick; each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity; used to run dialog changes
     * requested from lookup callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track from the AutoPlayTrack intent extra; -1 means none. It is played at most once, by
     * whichever of onServiceConnected and refreshPlaylistAdapter first has both the service and
     * the playlist, and then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService: on connect it reconciles the screen's playlist with the
     * service's, runs any pending autoplay and redraws the controls.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes from the binder's serviceRef and can be null, which the checks
            // below allow for.
            audioService = (AudioService) ((AudioServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are drawn from the service's state before the playlists are reconciled.
            updatePlaybackUi();

            // A service already paused on this playlist starts the blink at once rather than
            // waiting for the next state change.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this screen's playlist; autostart is turned off
                // and the retry count reset, so nothing plays until the user or a pending autoplay
                // asks.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the service's instance of the same playlist
                    playlist = servicePlaylist;
                    // Sharing one instance lets the screen and the service see the same current
                    // index and state, and the adapter is repointed to it just below.
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An autoplay track wins over startPlaybackPending; both are cleared so the
                // request runs only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Icons are redrawn from the stored modes after reconciliation.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag drops; onStop still unbinds because bindRequested stays set.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: on connect it sets up the cache files and starts a
     * CacheSyncTask to bring the rows' cache states in line.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is set first, and this screen's own cache file is then loaded
            // and merged; both names are fixed for this screen.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio556030_cache.dat");
            // The rows' cache states are brought in step once the service is there.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field in the background,
            // so it is set before execute.
            cacheSyncTask.activity = Audio556030.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The cache service reference itself is kept; only the flag and cacheServiceRef are
            // cleared.
            cacheBound = false;
            cacheServiceRef = null;
        }
    };

    // Blinks the current time while playback is paused
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            // Ticks with no time view do nothing and leave blinkVisible unchanged.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the position once a second. It reposts itself only while the service reports playing,
     * so polling ends on its own after a pause or stop and is restarted from updatePlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 means none is known, and the label shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Title "T" with artist "A", album "B" and year "Y" gives
     * "T (A, B, Y)". With only album and year it gives "T (B, Y)", and with none of the three just
     * "T". If the item says its URI should be shared, " " plus the URI is appended. Without a
     * title, the URI alone is used and nothing is appended. A non-empty result is wrapped in the
     * listening_to string; a null item, or one with neither title nor URI, gives "".
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                // Null and empty count alike, so an artist of "" is left out just as null is.
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                title = trackTitle;
                // Only titled items reach this step; an untitled item's URI is used as the whole
                // text regardless of shouldShareUri.
                if (audioItem.shouldShareUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Sets a track as the ringtone (code 1), notification sound (2) or alarm sound (3) once
     * external storage write permission is held. Without it, the permission request uses the code
     * itself as its request code, so onRequestPermissionsResult can map the answer back to the
     * sound type and finish with pendingTrackIndex.
     */
    private void checkStorageAndSetSound(int requestCode, int trackIndex) {
        // Stored before any dialog or request, because the permission callback reads the track
        // from these fields, not from the request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog explains first; OK requests
            // the permission, while Cancel or dismissing drops the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Audio556030.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingRequestCode);
                                } else {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // The pending pair stays set here so the permission answer can finish the job.
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Codes other than 1 to 3 do nothing but still clear the pending pair.
        switch (requestCode) {
            case 1:
                setAsSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the
     * latter leads to expandPlaylist. Callers pass one day in milliseconds, 24 × 60 × 60 × 1000 =
     * 86,400,000, or 0.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.zenmelio.alanwalker.hitss.Audio556030.PlaylistManager.action.LOAD", null, this,
                Audio556030_PlaylistManager.class);
        intent.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.FILENAME", "Audio556030_playlist.json");
        intent.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the info dialog for a live stream from the lookup's details, or with only the item's
     * title and description when there are none. Task and pending item are cleared at once; the
     * dialog work is posted to the handler, so it runs on the handler's thread whichever thread
     * calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackDetails trackInfo) {
        currentTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // The progress dialog is removed first, so it is not left behind the info dialog.
                removeDialog(3);

                String statusText;
                // No details, given as null or as the TrackDetails.empty() instance, show only the
                // item title; the empty status text keeps the server section hidden.
                if (trackInfo == null || trackInfo == TrackDetails.empty()) {
                    statusText = "";
                    trackInfoTitle = item.title;
                } else {
                    String newLine = System.getProperty("line.separator");
                    // A known song follows after a blank line: title "Radio" with song "Tune"
                    // gives "Radio", two separators, then "Tune".
                    if (trackInfo.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newLine +
                                newLine + trackInfo.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // A serverStatus of 0 picks the offline heading; any other value picks online.
                    String headerText = getString(
                            trackInfo.serverStatus == 0 ?
                                    R.string.metadata_status_offline :
                                    R.string.metadata_status_online);
                    // Five lines joined by the line separator: heading, current and unique
                    // listeners, peak, maximum, and bitrate.
                    statusText = headerText + newLine +
                            getString(R.string.metadata_current_listeners,
                                    trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners,
                                    trackInfo.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners,
                                    trackInfo.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate,
                                    trackInfo.bitrate);
                }
                trackInfoShoutcast = statusText;
                // Artist, album and year are cleared so values from an earlier file lookup do not
                // show for a stream.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                // Empty details mean the lookup failed, so this URL skips the next one.
                if ((trackInfo == null || trackInfo == TrackDetails.empty()) && isNewBadHtml(item.uri)) {
                    lastBadHtml = item.uri;
                }
            }
        });
    }

    /**
     * Clears every track info value, so values from a previous track never show through.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Writes the track info values into the info dialog's views, once the dialog has been created.
     * As in onPrepareDialog, the title falls back to "no title" and each other section, with its
     * heading and line, is shown only when its text is non-empty.
     */
    void updateTrackInfoFields() {
        if (trackInfoView == null) {
            return;
        }
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                    : getString(R.string.track_has_no_title));
        }
        String[] texts = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
        // Rows line up with texts by index; the third id in each row is the TextView that receives
        // the text.
        int[][] sectionIds = {
                {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text},
                {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};
        for (int i = 0; i < texts.length; i++) {
            boolean shown = texts[i] != null && texts[i].length() > 0;
            for (int id : sectionIds[i]) {
                View view = trackInfoView.findViewById(id);
                if (view != null) {
                    view.setVisibility(shown ? View.VISIBLE : View.GONE);
                }
            }
            TextView text = (TextView) trackInfoView.findViewById(sectionIds[i][2]);
            // Hidden sections keep whatever text they had; only their visibility changes.
            if (shown && text != null) {
                text.setText(texts[i]);
            }
        }
    }

    /**
     * Makes the info dialog open scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL and any unlisted mode draw the plain shuffle icon in the secondary colour;
     * SHUFFLE only switches the tint to the primary colour and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = primaryColor;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and the service's, redraws the icon, stores
     * the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reshuffles right away; switching to SEQUENTIAL only changes
                // the mode and leaves the order as it is.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            // If service uses the same playlist object, don't shuffle it twice.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under the enum name; getShuffleMode reads it back with valueOf, which
                // throws on a name no longer in the enum, so renaming a constant breaks stored
                // preferences.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }
        // Menu paths pass null to change the mode silently; the indicator button passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF draws the repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in the
     * primary colour, and ALL_TRACKS the repeat icon in the primary colour; any other value falls
     * back to the OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and the screen's playlist, redraws the icon and stores
     * the mode under REPEAT_MODE, which getRepeatMode reads back with valueOf.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one click listener, so it must check which button was pressed; Back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown only while playing and the service is on this screen's playlist; otherwise
     * play is shown. Both buttons are found once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean buttonPlay;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            buttonPlay = true;
        } else {
            buttonPlay = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (buttonPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (buttonPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise the service maps the
     * name to a path and the file's presence on disk decides. It touches the file system and is
     * called from CacheSyncTask's background work.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for any non-null URL other than the last one whose lookup failed; a null URL gives
     * false. After a failed lookup of "u", a request for "u" skips the lookup and a request for
     * "v" does not.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Asks for the system setting write permission through a confirm dialog. OK opens the system's
     * write-settings page for this package with request code 50, and onActivityResult resumes the
     * storage step with the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.zenmelio.alanwalker.hitss"));
                            startActivityForResult(intent, 50);
                        } else {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Makes the service use the loaded playlist, keeping the track it is currently on
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // A service playlist from the same source as the new one needs no index mapping;
                // only the state is copied.
                if (!servicePlaylist.isSameSource(playlist)) {
                    // A different playlist stays in the service untouched, and the service keeps
                    // its own.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is reused when it still points at the service's current
                    // item; otherwise the item is looked up in the new playlist, first as an item
                    // and then by URI. Example: the playing track moved from position 3 to 5 on
                    // reload, so indexOf gives 5.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = loadedPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index that was not found, -1, is not applied, and the new playlist keeps
                    // its own current index.
                    if (loadedPlaylist.isValidIndex(currentTrack)) {
                        loadedPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new playlist takes the service's play state before the service switches to
                // it.
                loadedPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Empty or null messages are dropped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the primary and secondary control colours and paints them: primary on play, pause,
     * prev, next, title and both times, secondary on the shuffle and repeat indicators.
     */
    private void applyThemeColors(int newPrimaryColor) {
        // -1 means take the primary colour from the toolbar theme's primary text colour. As an
        // ARGB int -1 is opaque white, so a white title colour also takes this path; with no
        // toolbar theme the previous primary colour stays.
        if (newPrimaryColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            primaryColor = newPrimaryColor;
        }
        // Secondary defaults to primary and is derived from the toolbar theme when there is one.
        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId),
                    primaryColor);
        }
        ImageView playPauseImageView = (ImageView) findViewById(R.id.play);
        if (playPauseImageView != null) {
            playPauseImageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        playPauseImageView = (ImageView) findViewById(R.id.pause);
        if (playPauseImageView != null) {
            playPauseImageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream and, for ringtones, that the device has a phone; the first
     * failure shows a toast and returns. Otherwise SetRingtoneService does the work and reports
     * back by local broadcast.
     */
    private void setAsSystemSound(int trackIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need a phone; notification and alarm sounds are allowed on any
                    // device.
                    if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zenmelio.alanwalker.hitss.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.zenmelio.alanwalker.hitss.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.zenmelio.alanwalker.hitss.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The view is found on first use and cached; onStop does not clear this one.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes the screen's playlist current at the given track and tells the service to play it. The
     * item is read from the adapter, so a position without an adapter item plays nothing; the
     * playlist's current index is set first either way.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            // Autostart off and retry count reset before the play intent, so the new request
            // starts with no earlier retries counted.
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.zenmelio.alanwalker.hitss.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi rewrite the title with the new
            // track's now-playing text.
            trackTitleView = null;
            // Not bound yet: bind with the same intent, and onServiceConnected then redraws the
            // controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * statusText is set even when the view is missing, so instance state and later comparisons
     * still see the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the track resources through the playlist manager: an empty
     * playlist carrying id, modes and owner is handed over, then an EXPAND intent names the
     * resource arrays and the file to save after expanding. The result arrives as
     * PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING, and either hides the refresh
     * progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zenmelio.alanwalker.hitss.Audio556030.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio556030_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio556030/playlist_998982_779295_556030";
        expander.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The playlist is handed to the manager before the EXPAND intent is started.
        Audio556030_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio556030_track_files);
        intent.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio556030_track_titles);
        intent.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio556030_track_descriptions);
        intent.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio556030_track_types);
        intent.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.FILENAME", "Audio556030_playlist.json");
        intent.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Display items in the playlist
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as row click and context menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio556030));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position comes from the activity's own preferences, written by
        // savePlaylistPosition; the modes live in the separate named file from getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending autoplay only starts when the service is stopped, or paused on another
        // playlist; a playing service, or one paused on this playlist, is left as it is. Either
        // way the request is then dropped.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: return without touching the flags. Without a playlist or
                // service the whole block is skipped and the flags stay for onServiceConnected.
                return;
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; any screen opening the same
     * name sees the same modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zenmelio.alanwalker.hitss.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode comes first, defaulting to OFF; the playlist, the service and OFF are used
     * only if no preferences are available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Stores the first fully visible row, turning -1 (none fully visible) into 0, plus the
     * playlist's state name and current index; called from onPause and before a refresh.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gates most playback UI and every service broadcast: true only when both exist and the
     * service holds the same playlist as this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From Android 6.0 (API 23) the write-settings permission is checked at run time; earlier
     * versions always answer true here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * No TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules out ringtones.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the progress; without the item, the request
     * is kept in progressPending until the menu is created.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Draws the playback controls from the service. When the service is on this playlist the seek
     * bar is enabled, filled from the current track and given a seek listener; otherwise
     * everything resets to an idle no_track state.
     */
    private void updatePlaybackUi() {
        // Found again on each call because onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Once the view is cached, the title is replaced only when none is known or it
                    // reads no_track, so other text such as an error message stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress polling while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Seeks only when the user drags and the service is on this playlist; the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            // Rows are redrawn so they show the idle state too.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager and asks it to save to the playlist file;
     * PLAYLIST_SAVED comes back and needs no further step.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zenmelio.alanwalker.hitss.Audio556030.PlaylistManager.action.SAVE", null, this,
                Audio556030_PlaylistManager.class);
        intent.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.FILENAME", "Audio556030_playlist.json");
        Audio556030_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ends visible, so a blink stopped on its hidden phase does not leave the time hidden.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other row starts playing at once.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the track position;
     * onContextItemSelected decodes both. The groups are 6 info, 1 ringtone, 2 notification, 3
     * alarm and 4 share. Ringtone is offered only on phone-capable devices. Groups 11 to 19 are
     * download and play, download, cancel download, play next, play last, pause, stop, restart
     * and delete download.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An invalid position leaves the menu empty; a null item gets the generic header and no
        // info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Groups 11 to 19 are always offered; each handler checks its own conditions.
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(14, position, 0, R.string.audio_context_menu_play_next);
            menu.add(15, position, 0, R.string.audio_context_menu_play_last);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type reported for analytics.
        return getString(R.string.Audio556030_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of this screen's parents, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings page. The outcome is judged by asking
        // canWriteSettings again rather than by resultCode; granted goes on to the storage step
        // with the pending pair, anything else drops it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStorageAndSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar: play, pause and stop go to the service as intents; prev and next go
     * to the service only when it is on this playlist and otherwise move the screen's playlist and
     * redraw; shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is handed this screen's playlist and plays from its current index,
                // or 0 without a playlist, with player type 0.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.zenmelio.alanwalker.hitss.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.zenmelio.alanwalker.hitss.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop send their actions whatever playlist the service holds.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // If audio service is using current playlist, use service for previous track.
            if (isPlayingCurrentPlaylist()) {
                // Without a service on this playlist, prev and next only move the playlist's
                // current index and redraw; nothing plays.
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceSource.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode playlistMode = getShuffleMode();
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeat = getRepeatMode();
            // Each press advances one step, OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS
            // to OFF, each with a toast naming the new mode.
            switch (repeat) {
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Decodes context menu choices: the group id picks the action and the item id is the track
     * position. Every handled group returns true even when its conditions stop the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no position and goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int type = item.getGroupId();
        switch (type) {
            case 1: {
                if (ringtoneEnabled) {
                    // The write-settings permission comes first; once it is granted the storage
                    // permission is checked next, and the code 1, 2 or 3 travels through both
                    // steps as the sound type.
                    if (canWriteSettings()) {
                        checkStorageAndSetSound(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStorageAndSetSound(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStorageAndSetSound(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            }
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String track = buildTrackDescription(audioItem);
                            // buildTrackDescription gives an empty string for an item with neither
                            // title nor URI.
                            if (track.length() == 0) {
                                // No track title, so share the app name instead.
                                track = getString(R.string.listening_to,
                                        AppIdentity.getAppName(this, appTitleResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, track);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // The lookup does not start here; showing the progress dialog runs
                        // onPrepareDialog, which starts it for pendingItem.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Offered for any row, but it acts only on downloadable items that are not
                    // live streams.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code per PendingIntent keeps each download's play intent
                        // separate, since PendingIntents whose intents differ only in extras would
                        // otherwise be reused.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // Play intent handed along with the download: it names the track index,
                        // player type, playlist id, manager prefix, title, and a pending reload of
                        // the playlist file.
                        Intent intent = new Intent("com.zenmelio.alanwalker.hitss.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.zenmelio.alanwalker.hitss.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.zenmelio.alanwalker.hitss.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.zenmelio.alanwalker.hitss.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        intent.putExtra("com.zenmelio.alanwalker.hitss.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio556030_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.zenmelio.alanwalker.hitss.extra.TITLE", title);
                        }
                        // The reload of the playlist file gets its own PendingIntent with another
                        // fresh request code.
                        Intent loadIntent = Audio556030_PlaylistManager.createLoadIntent(this,
                                "Audio556030_playlist.json");
                        intent.putExtra("com.zenmelio.alanwalker.hitss.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                intent, 0);

                        if (autoplayIntent != null) {
                            // The bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the URI, the autoplay flag and the play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false,
                                        true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.zenmelio.alanwalker.hitss.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zenmelio.alanwalker.hitss.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.zenmelio.alanwalker.hitss.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.zenmelio.alanwalker.hitss.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queues a plain download without autoplay, directly or by intent.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.zenmelio.alanwalker.hitss.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zenmelio.alanwalker.hitss.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zenmelio.alanwalker.hitss.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause and stop act only when the service is on this playlist and the row is its
                // current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    // On the current track, restart seeks to 0 and resets stored progress; on
                    // another row it only resets stored progress, which needs the cache service.
                    // Rows are redrawn when either happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        update = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        update = true;
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deletes the cached file, directly or through a DELETE intent.
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.zenmelio.alanwalker.hitss.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zenmelio.alanwalker.hitss.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the controls and the list, restores track info and refresh state, then gets the
     * playlist: while the manager is already loading or expanding it waits for that result; an
     * expandable playlist is loaded from its saved file; otherwise it is built straight from the
     * track resource arrays and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first because onStart registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio556030_activity_title);

        // The controls bar is inflated from a ViewStub. With View.NO_ID the inflated root keeps
        // the id from its own layout instead of getting one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up after the stub is inflated, so controls from the inflated layout
        // can be found.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list view is required: later code calls it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleResId == -1) {
            appTitleResId = AppIdentity.getDefaultNameId(this);
        }

        boolean showTrackInfo = false;
        // Keys must match onSaveInstanceState. A saved pendingItem means a lookup was under way,
        // which also sets the max age to 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title is shown at once, before the service connects.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        startPlaybackPending = false;
        // A load or expansion already running is not started again; its broadcast is awaited
        // instead. Expandability is recomputed only on a fresh start, and progress is shown only
        // for an expansion.
        if (Audio556030_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio556030_track_types,
                        R.array.Audio556030_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio556030_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio556030_track_types,
                    R.array.Audio556030_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day, 24 × 60 × 60 × 1000 = 86,400,000 ms, the same value onRestart passes; 0
                // when the info dialog was open or a lookup was pending.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || showTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                // Non-expandable tracks need no manager: the playlist is built from the four
                // resource arrays and shown now.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.id = "Audio556030/playlist_998982_779295_556030";

                Playlist.PlaylistExpander filledExpander = expander.withTracks(this,
                        R.array.Audio556030_track_files,
                        R.array.Audio556030_track_titles,
                        R.array.Audio556030_track_descriptions,
                        R.array.Audio556030_track_types);
                filledExpander.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClassName = getClass().getName();
                playlist = filledExpander.build();

                refreshPlaylistAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Id 2 is the info dialog and id 3 the progress dialog shown during a lookup. Managed dialogs
     * are built here once per id until removeDialog drops them, and onPrepareDialog runs before
     * each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog and updateTrackInfoFields can fill the same
                // views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog so the next request builds a
                // fresh one; with no task in flight the cancel does nothing more.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share becomes an always-visible action when enabled and is removed otherwise; refresh stays
     * only when refreshNeeded, and a progress request made earlier is applied once its item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup and drops the pending item and the service reference; bindings and
     * receivers are released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions; any item left unhandled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries act only when a playlist exists; otherwise the base class sees
                // them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                // Share text comes from the service's now-playing text unless it reads no_track,
                // plus the URI if the current item allows it; otherwise from the playlist's
                // current item through buildTrackDescription; otherwise from the app name.
                String track = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (track.length() > 0) {
                            track += " ";
                        }
                        track += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    track = buildTrackDescription(playlist.getCurrentItem());
                }

                if (track.length() == 0) {
                    // No track title, so share the app name instead.
                    track = getString(R.string.listening_to, AppIdentity.getAppName(this, appTitleResId));
                }

                Intent sendTextIntent = new Intent(Intent.ACTION_SEND);
                sendTextIntent.setType("text/plain");
                sendTextIntent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(sendTextIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so refreshPlaylistAdapter can restore it.
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * For id 2, fills the info dialog from the trackInfo values. For id 3, starts the lookup for
     * pendingItem: a ShoutcastInfoTask for live streams, an AssetInfoTask for assets and a
     * StreamInfoTask otherwise; their listeners show the info dialog. Without a pending item the
     * progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Sections follow the same rule as updateTrackInfoFields: shown with heading and line
            // only when their text is non-empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Only a shown description restores the scroll offset, posted so it runs
                        // after layout.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog is laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A stream URL whose last lookup failed skips a new one and shows empty details at
                // once.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onTrackDetails(TrackDetails details) {
                                showTrackInfo(item, details);
                            }
                        });
                        currentTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackDetails.empty());
                    return;
                }
                pendingItem = item;
                // A null metadata result falls back to the item's own fields; the description
                // always comes from the item, and the stream section is cleared.
                PendingTask.Listener metadataListener = new PendingTask.Listener() {
                    @Override
                    public void onMetadata(AudioItem metadata) {
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        AudioItem source = metadata != null ? metadata : item;
                        trackInfoTitle = source.title;
                        trackInfoArtist = source.artist;
                        trackInfoAlbum = source.album;
                        trackInfoYear = source.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    currentTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.assetFolder;
                        // Assets are opened under the playlist's asset folder when it is set:
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3"; with no folder the
                        // uri is the path.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither streams nor assets are read from their URI in the
                // background.
                StreamInfoTask streamTask = new StreamInfoTask(metadataListener);
                currentTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item: the progress dialog is removed in a later step rather than while it
            // is being prepared.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes; a repeat mode other than ALL_TRACKS
     * or ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types from checkStorageAndSetSound. A grant sets the
     * pending track; a denial, or an empty result as when the request is interrupted, does
     * nothing. Other codes go to the base class, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On returning to an expandable playlist, status EXPANDED expands again, SAVED reloads with a
     * one-day age, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio556030_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info, lookup and refresh state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // no offset is saved and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local broadcast receivers, then draws the
     * controls with whatever service is held; onServiceConnected draws them again once bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getPlayMode(this);

        // The audio service is bound only when neither bound nor pending, using the START action
        // and player type 0; BIND_AUTO_CREATE creates it if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.zenmelio.alanwalker.hitss.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.zenmelio.alanwalker.hitss.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen is started; onStop unbinds it.
        bindService(new Intent("com.zenmelio.alanwalker.hitss.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created only when null, so it is registered once per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenmelio.alanwalker.hitss.broadcast.STATE_CHANGED");
            filter.addAction("com.zenmelio.alanwalker.hitss.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenmelio.alanwalker.hitss.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenmelio.alanwalker.hitss.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenmelio.alanwalker.hitss.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenmelio.alanwalker.hitss.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenmelio.alanwalker.hitss.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Listens for all five playlist manager results.
            IntentFilter filter = new IntentFilter("com.zenmelio.alanwalker.hitss.Audio556030.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenmelio.alanwalker.hitss.Audio556030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenmelio.alanwalker.hitss.Audio556030.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenmelio.alanwalker.hitss.Audio556030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenmelio.alanwalker.hitss.Audio556030.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache sync, unbinds both services, unregisters the receivers and drops cached views so the
     * next start finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio556030_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are reset so the next onStart binds again. A bind still waiting for its
        // connection is unbound too.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // A null title view makes the next updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the controls bar colour alone; the title colour goes to
     * applyThemeColors, where -1 means the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenmelio.alanwalker.hitss.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zenmelio.alanwalker.hitss.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the screen's, keeps
     * the current modes and is reconciled with the service; a missing saved playlist triggers an
     * expansion; an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenmelio.alanwalker.hitss.Audio556030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old playlist: true when the service exists and holds either no playlist or the
                // same one.
                boolean playing = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playing = false;
                }

                // Keep the playback modes chosen since the playlist was saved
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The playlist the manager holds now; a null result changes nothing.
                Playlist loadedPlaylist = Audio556030_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved back right after it is shown.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    // A service paused on the new playlist starts the blink, as onServiceConnected
                    // does.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.zenmelio.alanwalker.hitss.Audio556030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist: build it from the resources instead.
                expandPlaylist();
            } else if ("com.zenmelio.alanwalker.hitss.Audio556030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playing = false;
                }

                // Keep the playback modes chosen since the playlist was saved
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same steps as a load, without saving again, since the expansion was asked to
                // save its own result; the refresh progress is hidden even when no playlist came
                // back.
                Playlist loadedPlaylist = Audio556030_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.zenmelio.alanwalker.hitss.Audio556030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zenmelio.alanwalker.hitss.Audio556030.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status name is parsed with valueOf; only ERROR_EXPANDING has a visible
                    // effect, hiding the refresh progress.
                    PlaylistStatus pStatus = PlaylistStatus.valueOf(statusString);
                    switch (pStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into control updates; all of them are ignored unless the
     * service is on this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.zenmelio.alanwalker.hitss.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.STATE");
                // The STATE extra holds a State name. Preparing shows the new title and pause and
                // resets the position; Stopped resets the position, shows play and blanks a real
                // title; Playing redraws everything; Paused shows play and blinks the time.
                switch (AudioService.State.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been dropped by onStop, so it is looked up again
                        // here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked only when it does not already read no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenmelio.alanwalker.hitss.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need a seek bar already found; the value defaults to 0.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.zenmelio.alanwalker.hitss.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.zenmelio.alanwalker.hitss.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text arriving while the service is
                // stopped and a real title is shown blanks the title instead.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    status = "";
                }
                setTrackTitle(status);
            } else if ("com.zenmelio.alanwalker.hitss.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.ERROR_MESSAGE");
                // Errors replace the title; a null message is ignored.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the preferences and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the background pass reads the playlist and both services through it.
         */
        Audio556030 activity;

        /**
         * Returns true when any cache item changed, which onPostExecute uses to decide whether to
         * redraw the list.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepDownloads = CachePreferences.keepDownloads();
                boolean resumeQueued = CachePreferences.resumeQueuedDownloads();
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Only a service on this playlist has a current item here; otherwise
                    // AudioItem.empty() is compared with each row.
                    AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks for cancellation on each item, so onStop's cancel ends it at
                    // the next row.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String cacheUri = item.uri;
                        boolean audioItemIsCurrent = item.isSameTrack(currentItem);
                        if (activity.audioCacheService.hasItem(cacheUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheUri);
                            // A pinned item stays pinned only while downloads are kept and its
                            // file exists. An unpinned DOWNLOADED item is pinned under the same
                            // two conditions, and otherwise its status goes back to NONE.
                            if (cacheItem.keep) {
                                if (!(keepDownloads && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemPinned(cacheUri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                if (keepDownloads && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemPinned(cacheUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheItemStatus.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheItemStatus itemStatus = cacheItem.status;
                            // Queued downloads are queued again when resuming is enabled, for
                            // downloadable non-stream items only. PLAYING or STREAMING marks on
                            // any item that is not the service's current one, or on every item
                            // when the service is on another playlist, become STOPPED.
                            if (resumeQueued && itemStatus == CacheItem.CacheItemStatus.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((itemStatus == CacheItem.CacheItemStatus.PLAYING ||
                                    itemStatus == CacheItem.CacheItemStatus.STREAMING)
                                    && (!currentPlaylist || !audioItemIsCurrent)) {
                                activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheItemStatus.STOPPED);
                                updated = true;
                            }
                        }

                        // The current item's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged in any other state.
                        if (currentPlaylist && audioItemIsCurrent) {
                            CacheItem.CacheItemStatus newStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newStatus = CacheItem.CacheItemStatus.STREAMING;
                                } else {
                                    newStatus = CacheItem.CacheItemStatus.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newStatus = CacheItem.CacheItemStatus.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(cacheUri, newStatus);
                            updated = true;
                        }
                    }
                } else {
                    // Without a service only the pinning rules apply, and continue skips items
                    // that need no change so updated stays accurate.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String cacheUri = item.uri;
                        if (activity.audioCacheService.hasItem(cacheUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheUri);
                            if (cacheItem.keep) {
                                if (keepDownloads && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemPinned(cacheUri, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (keepDownloads && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemPinned(cacheUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheItemStatus.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            // Redraws only when the pass was not cancelled, changed something and the list still
            // exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
