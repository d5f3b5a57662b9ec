/*
 * Drives one playlist screen. It gets a playlist, shows it in a RecyclerView, and sends play,
 * pause, seek, skip and mode changes to a bound AudioService, while a bound AudioCacheService
 * tracks downloaded and pinned tracks. onStart binds both services and registers local receivers
 * for playback, ringtone and playlist-manager broadcasts; onStop saves an expandable playlist,
 * cancels the cache sync and undoes those bindings and registrations. Loading and expansion run in
 * Audio556033_PlaylistManager, which hands its result back through a static current playlist plus
 * a broadcast. Autoplay from the launching intent waits in autoPlayTrack until a playlist and the
 * service both exist, whichever arrives last. Track details use two managed dialogs: 3 is a
 * progress dialog that starts a metadata fetch, and 2 shows the result.
 */
package com.zenmelio.alanwalker.hitss;

import android.Manifest;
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
import android.content.pm.PackageManager;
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
 * The activity is its own click listener for the transport buttons and the adapter's row-click and
 * context-menu listener, so row taps come back into playTrack and long-press actions into
 * onContextItemSelected.
 */
public class Audio556033 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean RELEASE = true;
    /**
     * Shared by all instances of the class; isParentReachable queries it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Playlist shown in the list. A playlist-manager broadcast replaces it outright, and
     * onServiceConnected swaps in the service's instance when the two match.
     */
    private Playlist playlist;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. It waits here until the
     * playlist and the service both exist, and is reset to -1 once onServiceConnected or
     * refreshPlaylistView has handled it.
     */
    private int autoPlayTrack = -1;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * When set and no specific track is requested, track 0 is played once service and playlist are
     * ready; the flag is cleared after use.
     */
    private boolean autoPlayPending;

    /**
     * True when the track resources describe a playlist that the manager must expand instead of
     * one built directly. It decides whether onStop saves and onRestart reloads, and survives
     * recreation under PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Set while a bindService call to the audio service is outstanding, so onStart does not bind a
     * second time; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Looked up in onCreate; its AudioListAdapter is created on the first refreshPlaylistView and
     * only has its playlist swapped after that.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Taken from the binder in onServiceConnected, null before that and cleared in onDestroy,
     * which is why most callers test it first.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder binder) {
            audioService = (AudioService) ((AudioServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlists are reconciled, so the seek bar and
            // title first show whatever the service is already doing.
            refreshControls();
            // A service paused on this same playlist starts the blinking time label, as a Paused
            // broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                startStateBlinker();
            }
            // See if the service is already playing the current playlist or if we need to tell the
            // service to play.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist is treated like none and is replaced by this
                // activity's playlist below.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Service is already playing or has a valid playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Service is already playing the current playlist, and music controls should
                        // reflect the current playing track.
                        playlist = servicePlaylist;
                        // Resetting retryCount and turning off auto start goes with each hand-over
                        // of a playlist to the service in this activity.
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        // The adapter is given the service's instance, so row states follow the
                        // service's current index.
                        final AudioListAdapter a = (AudioListAdapter) recyclerView.getAdapter();
                        if (a != null) {
                            a.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service does not have a playlist, so set the current one.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }

                // Handles a pending autoplay now that the service is bound. Example: launching
                // with AutoPlayTrack=2 plays index 2 and resets the field to -1, so a later
                // reconnect does not play it again. Unlike refreshPlaylistView, this path does not
                // check whether the service is already busy.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are updated last, once the playlist and service are settled, since the load
            // helpers can fall back to either one's modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder binder) {
            audioCacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Selects the shared cache file and then merges this screen's own cache file into it;
            // the sync task started next reads the merged records, so these calls must come first.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio556033_cache.dat");
            // The rows' cache states are brought in step once the service is there.
            cacheTask = new CacheSyncTask();
            // The task reaches the activity through this plain field, which has to be set before
            // execute because doInBackground reads its playlist and services.
            cacheTask.activity = Audio556033.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            cacheServiceBound = false;
            cacheServiceRef = null;
        }
    };
    private AudioCacheApi cacheServiceRef;

    /**
     * Plays one track by index. It marks the index current in the local playlist, hands the
     * playlist to the service and sends the play action with TRACK_INDEX through startService, so
     * playback is not tied to the binding. No intent is sent when the adapter has no item at that
     * index or the service is not connected.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        final AudioListAdapter a = (AudioListAdapter) (recyclerView.getAdapter());
        final AudioItem item = a != null ? a.getItem(track) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            final Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.zenmelio.alanwalker.hitss.extra.TRACK_INDEX", track);
            startService(audioIntent);
            // Dropping the cached title view makes the next refreshControls treat the title as
            // unset and show the service's now-playing text.
            trackTitleView = null;
            if (serviceBound) {
                refreshControls();
            } else {
                // If the service is not bound yet, the play intent itself is used to bind, and
                // onServiceConnected then refreshes the controls.
                serviceBinding = true;
                bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }

        }
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; saved on instance-state save, reapplied by
     * onPrepareDialog and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog, filled by fillTrackInfo or by the metadata listener in
     * onPrepareDialog and carried across recreation in the instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3. It is saved as GettingTrackInfo, so after
     * recreation onPrepareDialog for dialog 3 still has an item to fetch.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch; cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    PendingTask pendingTask;
    /**
     * URI of the last live stream whose lookup gave empty details; isNewErrorHtml compares against
     * it so that stream skips the network lookup next time. Saved under LastBad7Html.
     */
    volatile String lastErrorHtml;
    /**
     * Toolbar refresh item whose action view is expanded while an expansion runs; null when the
     * menu has no refresh item or is not built yet.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh indicator was asked for before the menu existed, so
     * onCreateOptionsMenu can expand it later.
     */
    private boolean progressStartPending;
    /**
     * Stays -1 until onCreate fills in the default app name id, which the fallback share text
     * uses.
     */
    int appTitleResId = -1;
    /**
     * These switches gate the context-menu sound and share entries and the toolbar share action;
     * all start as true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    private int toolbarColor;
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when they are off; applyThemeColors derives it
     * from accentColor.
     */
    private int iconTint = 0xdfffffff;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused by showToast, with its text replaced on each call.
     */
    private Toast toast = null;
    private int lastRotation = -1;

    /**
     * Asks the manager service to write the playlist to Audio556033_playlist.json. The playlist
     * travels through the manager's static current-playlist slot, which is filled before
     * startService is called.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.zenmelio.alanwalker.hitss.Audio556033.PlaylistManager.action.SAVE", null, this,
                Audio556033_PlaylistManager.class);
        saveIntent.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.FILENAME", "Audio556033_playlist.json");
        Audio556033_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Starts a load of the saved JSON playlist, passing maxAge as MAX_AGE_MILLISECS: callers pass
     * 24*60*60*1000 = 86,400,000 for one day, or 0 while track info is being restored. The result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        final Intent loadIntent = new Intent("com.zenmelio.alanwalker.hitss.Audio556033.PlaylistManager.action.LOAD", null, this,
                Audio556033_PlaylistManager.class);
        loadIntent.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.FILENAME", "Audio556033_playlist.json");
        loadIntent.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Rebuilds the playlist from the four track resource arrays through the manager's EXPAND
     * action. The seed playlist carries this screen's id, the stored shuffle and repeat modes and
     * the owner class name. SAVE_AFTER_EXPANDING has the result written as well, and the refresh
     * indicator stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.zenmelio.alanwalker.hitss.Audio556033.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio556033_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio556033/playlist_998982_779295_556033";
        expander.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio556033_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio556033_track_files);
        expandIntent.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio556033_track_titles);
        expandIntent.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio556033_track_descriptions);
        expandIntent.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio556033_track_types);
        expandIntent.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.FILENAME", "Audio556033_playlist.json");
        expandIntent.putExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    // Toggles the current time view while playback is paused
    private RepeatingTask stateBlinker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each run flips blinkOn, so successive runs alternate the label between visible
                // and invisible.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private void startStateBlinker() {
        if (stateBlinker != null) {
            stateBlinker.start();
        }
    }

    /**
     * Builds the share text for one item: the title, then the non-empty artist, album and year
     * joined by ", " in parentheses. For a streamable item, its URI follows. An item with no title
     * uses its URI alone. A non-empty result is wrapped in the listening_to string; otherwise
     * it is "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String metadata = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                metadata = item.title;
                // Example: title T, no artist, album A, year Y gives "T (A, Y)"; with none of the
                // three, no parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    metadata += " (";
                    if (hasArtist) {
                        metadata += artist;
                        if (hasAlbum) {
                            metadata += ", " + album;
                        }
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasAlbum) {
                        metadata += album;
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasYear) {
                        metadata += year;
                    }
                    metadata += ")";
                }
                if (item.shouldShareUri()) {
                    // Here metadata already holds the non-empty title, so a space always separates
                    // it from the URI.
                    metadata = metadata.length() > 0 ? (metadata + " ") : metadata;
                    metadata += item.uri;
                }
            } else {
                // Just use URI
                if (item.uri != null && item.uri.length() > 0) {
                    metadata = item.uri;
                }
            }
        }
        // The text is formatted into listening_to; a null item, or one with neither title nor URI,
        // yields "" so callers can fall back to the app name.
        return metadata.length() > 0 ? getString(R.string.listening_to, metadata) : "";
    }

    /**
     * Walks the playlist on a background thread and brings the cache service's per-URI records
     * into line with files on disk and with the audio service's state, returning whether any
     * record changed. onPostExecute then redraws the list. The task starts from the cache
     * connection and is cancelled in onStop; the loops check isCancelled between items.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio556033 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to compare, and false
            // is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Network conditions are read once for the whole pass.
                final boolean isWifi = NetworkUtils.isWifi();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                // With the audio service bound, the pass also reconciles playing states; otherwise
                // the shorter loop below only checks files.
                if (activity.audioService != null) {
                    final boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    final AudioItem currentAudioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int i = 0;
                    final int playlistSize = activity.playlist.size();
                    for (; i < playlistSize && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String audioFile = item.uri;
                        final boolean currentLocalItem = item.isSameTrack(currentAudioItem);
                        if (activity.audioCacheService.hasItem(audioFile)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioFile);
                            if (cacheItem.keep) {
                                // fileExists is true only when isWifi holds, the record has a
                                // non-empty file name and that cache path exists; when it is
                                // false, a kept record is unpinned and counted as a change.
                                boolean fileExists = isWifi && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setItemPinned(audioFile, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                // A DOWNLOADED record is pinned when its file is confirmed and
                                // reset to NONE otherwise; both outcomes count as a change.
                                boolean fileExists = isWifi && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                if (fileExists) {
                                    activity.audioCacheService.setItemPinned(audioFile, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(audioFile, CacheItem.CacheItemStatus.NONE);
                                }
                                changed = true;
                            }

                            // QUEUED records are queued again when downloads are allowed and the
                            // item is downloadable and not live; PLAYING or STREAMING records
                            // become STOPPED unless they are the service's current track on this
                            // playlist.
                            final CacheItem.CacheItemStatus cacheItemStatus = cacheItem.status;
                            if (downloadAllowed && cacheItemStatus == CacheItem.CacheItemStatus.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if (cacheItemStatus == CacheItem.CacheItemStatus.PLAYING || 
                                    cacheItemStatus == CacheItem.CacheItemStatus.STREAMING) {
                                if (!isCurrentPlaylist || !currentLocalItem) {
                                    activity.audioCacheService.setItemStatus(audioFile, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current track on this playlist is set to STREAMING,
                        // PLAYING or PAUSED to match the service, whether or not it had a cache
                        // record.
                        if (isCurrentPlaylist) {
                            if (currentLocalItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(audioFile, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioFile, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(audioFile, CacheItem.CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only files are checked: kept records with a
                    // confirmed file, and records neither kept nor DOWNLOADED, are skipped, and
                    // every other record counts as changed.
                    int i = 0;
                    final int playlistSize = activity.playlist.size();
                    for (; i < playlistSize && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String audioFile = item.uri;
                        if (activity.audioCacheService.hasItem(audioFile)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioFile);
                            if (cacheItem.keep) {
                                boolean fileExists = isWifi && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                if (fileExists) {
                                    continue;
                                }
                                activity.audioCacheService.setItemPinned(audioFile, false);
                            } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                boolean fileExists = isWifi && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                if (fileExists) {
                                    activity.audioCacheService.setItemPinned(audioFile, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(audioFile, CacheItem.CacheItemStatus.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean comes from doInBackground; a cancelled task or an unchanged pass leaves
            // the list as it is.
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Binds the playlist to the list, creating the adapter the first time and swapping its
     * playlist after that, then scrolls to the saved listIndex. It is also the second place
     * autoplay is handled, for when the service connected before any playlist existed.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio556033));
        } else {
            final AudioListAdapter a = (AudioListAdapter) (recyclerView.getAdapter());
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        // Scroll to saved position
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay never interrupts the service while it is playing. It starts only when
                // the service is stopped, or when it is paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested index is cleared even when the service was busy, so an autoplay
                // request is tried at most once here.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Reads REPEAT_MODE from getPrefs, defaulting to OFF. The playlist and then the service are
     * used only if getPrefs returns null. Example: a stored "ONE_TRACK" gives ONE_TRACK; a stored
     * name that is no RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
        if (repeatMode == null) {
            // use playlist settings if available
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
     * Applies a repeat mode to the service, the local playlist, the indicator and REPEAT_MODE in
     * prefs, then shows toastMsg if it is non-empty; menu selections pass null and get no toast.
     * commit writes before returning, so a later loadRepeatMode sees the new value.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMsg) {
        // send to service, if any
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // set on current playlist, if any
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // save in preferences
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK show their repeat drawables tinted with accentColor; OFF and
     * anything else show the plain repeat drawable with iconTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            switch (repeatMode) {
            case ALL_TRACKS:
                repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatModeIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatModeIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatModeIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                // OFF
                repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatModeIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Get shuffle mode from previous settings, otherwise get shuffle mode
     * from current playlist. Use SEQUENTIAL if no previous settings and
     * no current playlist.
     *
     * @return ShuffleMode for shuffle mode
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        // valueOf throws if the stored name is no longer a ShuffleMode constant.
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        // Since the default name is SEQUENTIAL, mode can be null here only when getPrefs returns
        // null.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, reshuffling when the new
     * mode is SHUFFLE; SEQUENTIAL only changes the field. It then updates the icon, stores
     * PLAYLIST_MODE and shows toastMsg if non-empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Shuffle the service's playlist unless it comes from the same source as the current one.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // save in preferences
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * SHUFFLE tints the indicator with accentColor; SEQUENTIAL and any other value restore the
     * shuffle drawable with iconTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton shuffleModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null) {
            switch (mode) {
            case SHUFFLE:
                shuffleModeIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                shuffleModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleModeIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Both modes are read back from storage, so the icons show the saved choice.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * Null or empty text is ignored; the shared Toast is created on first use with empty text and
     * gets its text replaced each call.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track
    // when it already plays the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // Both callers assign playlist before calling, so this compares the service's
                // playlist with newPlaylist's source; when the source matches, the index search is
                // skipped and only the state is copied.
                if (!servicePlaylist.isSameSource(playlist)) {
                    // A service playlist unrelated to the loaded one is left in place: the method
                    // returns without handing newPlaylist over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise that item is searched in newPlaylist, first as an object,
                    // then by URI. Example: the service plays URI u at index 3, the reloaded list
                    // holds u at index 5, so newPlaylist's index becomes 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // First try comparing AudioItem objects
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Try Uris as second pass
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside newPlaylist, leaves newPlaylist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // newPlaylist takes the service's state, which savePlaybackState later stores by
                // name.
                newPlaylist.state = audioService.getState();
            }
            // Reached when the service's playlist matched or when it had none; in the second case
            // newPlaylist is handed over unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Handles results from Audio556033_PlaylistManager: a loaded or expanded playlist replaces the
     * local one, a failed load falls back to expansion, and of the error statuses only
     * ERROR_EXPANDING changes anything. It is registered in onStart and unregistered in onStop, so
     * results that arrive while the screen is stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zenmelio.alanwalker.hitss.Audio556033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // forcePlaylist is decided before playlist is replaced: it is true when the
                // service has no playlist or plays the one this screen showed until now, so the
                // service moves to the reloaded copy.
                boolean forcePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes override whatever modes the loaded playlist carried.
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode playlistMode = loadShuffleMode();
                final Playlist loadedPlaylist = Audio556033_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded playlist is written back at once; the expanded branch has no such
                    // call because its request already asked the manager to save.
                    savePlaylist();

                    if (forcePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshControls();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startStateBlinker();
                    }
                }
            } else if ("com.zenmelio.alanwalker.hitss.Audio556033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is built from the resources instead.
                expandPlaylist();
            } else if ("com.zenmelio.alanwalker.hitss.Audio556033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean forcePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode playlistMode = loadShuffleMode();
                final Playlist loadedPlaylist = Audio556033_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (forcePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Runs whether or not a playlist came back, so any expansion result hides the
                // indicator.
                hideRefreshAction();
            } else if ("com.zenmelio.alanwalker.hitss.Audio556033.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String errorText = intent.getStringExtra("com.zenmelio.alanwalker.hitss.PlaylistManager.extra.STATUS");
                if (errorText != null) {
                    // valueOf needs the STATUS extra to be an exact PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
     * Mirrors playback broadcasts from the audio service into the controls, but only while the
     * service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // If the service is not playing the playlist displayed in this
                // activity, then ignore everything in this broadcast receiver.
                return;
            }

            if ("com.zenmelio.alanwalker.hitss.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.STATE");
                // The state extra must be the exact name of a State constant.
                AudioService.State newState = AudioService.State.valueOf(stateName);
                // Playing refreshes the controls and stops blinking; Paused starts the blinker;
                // Stopped zeroes progress and may clear the title; Preparing shows the service's
                // now-playing text and zeroes progress.
                switch (newState) {
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopStateBlinker();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startStateBlinker();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopStateBlinker();
                        // A title holding track text or an error is cleared, while the no_track
                        // text is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopStateBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // Each state change redraws the rows so their state follows the service.
                final RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.zenmelio.alanwalker.hitss.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // refreshControls sets from getDuration.
                    final int seekPos = intent.getIntExtra("com.zenmelio.alanwalker.hitss.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.zenmelio.alanwalker.hitss.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.NOW_PLAYING_TEXT");
                // Empty text means nothing is playing, so no_track is shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // If the service is stopped and a status is already shown, clear the title.
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                            !(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.zenmelio.alanwalker.hitss.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.ERROR_MESSAGE");
                // A null message leaves the current title alone.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Fills the track info fields for a live stream. With details, the title gains the current
     * song after two line separators and the Shoutcast block lists status, listeners, peak,
     * maximum and bitrate on separate lines; without details only title and description are set.
     * Artist, album and year are cleared so no values from an earlier item remain. Example: title
     * "R" with song "S" gives "R", two separators, "S"; an empty song title keeps "R".
     */
    private void fillTrackInfo(AudioItem item, TrackDetails details) {
        String shoutcastText;
        if (details != null && details != TrackDetails.empty()) {
            final String newline = System.getProperty("line.separator");
            trackInfoTitle = details.getSongTitle().length() > 0
                    ? item.title + newline + newline + details.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(details.serverStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                    details.currentListeners, details.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                    details.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                    details.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                    details.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The Shoutcast loader calls this when its fetch finishes, and the asset path when the asset
     * can't be opened. Clearing the pending task and item first means a later save or rotation
     * does not start the fetch again. The dialog swap is posted to the main thread through the
     * handler.
     */
    void showTrackInfo(final AudioItem item, final TrackDetails details) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds it afresh.
                    removeDialog(3);
                    fillTrackInfo(item, details);
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog(2), because onPrepareDialog
                    // fills the views only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    // Empty details mean the lookup failed, so this URL skips the next one.
                    if ((details == null || details == TrackDetails.empty()) && isNewErrorHtml(item.uri)) {
                        lastErrorHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * True for a non-null URI other than lastErrorHtml. Example: after a failed lookup of u,
     * isNewErrorHtml(u) is false and the next request for u shows empty details without a fetch.
     */
    private boolean isNewErrorHtml(String html) {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * Clears every track info value of the activity, so values from a previous track never show
     * through.
     */
    static void resetTrackInfoState(Audio556033 activity) {
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    /**
     * Writes the activity's track info values into the info dialog's views, once the dialog has
     * been created. As in onPrepareDialog, the title falls back to "no title" and each other
     * section, with its heading and line, is shown only when its text is non-empty.
     */
    static void bindTrackInfoFields(Audio556033 activity) {
        final View view = activity.trackInfoView;
        if (view == null) {
            return;
        }
        final TextView titleText = (TextView) view.findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(activity.trackInfoTitle != null && activity.trackInfoTitle.length() > 0
                    ? activity.trackInfoTitle : activity.getString(R.string.track_has_no_title));
        }
        final String[] texts = {activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoYear,
                activity.trackInfoShoutcast, activity.trackInfoDescription};
        // Row i holds the heading, line and text ids for texts[i]; the third id is the TextView
        // that receives the text.
        final int[][] sectionIds = {
                {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text},
                {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};
        for (int i = 0; i < texts.length; i++) {
            // Example: an empty album hides all three album views, while a non-empty year shows
            // its three views and sets year_text.
            final boolean shown = texts[i] != null && texts[i].length() > 0;
            for (int id : sectionIds[i]) {
                final View sectionView = view.findViewById(id);
                if (sectionView != null) {
                    sectionView.setVisibility(shown ? View.VISIBLE : View.GONE);
                }
            }
            final TextView text = (TextView) view.findViewById(sectionIds[i][2]);
            if (shown && text != null) {
                text.setText(texts[i]);
            }
        }
    }

    /**
     * Makes the activity's info dialog open scrolled to the top.
     */
    static void prepareTrackInfoDialog(Audio556033 activity) {
        activity.trackInfoScrollY = 0;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio556033_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Collapses the refresh action view and clears progressStartPending, so a menu built later
     * does not show the indicator again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStartPending = false;        
    }
    
    /**
     * Expands the refresh action view when the item exists; otherwise it sets progressStartPending
     * so onCreateOptionsMenu expands it once the item is found.
     */
    private void showRefreshAction() {
        boolean needMenuAction = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needMenuAction = false;
        }
        progressStartPending = needMenuAction;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets up the controls and list, restores track info and title state, then gets a playlist in
     * one of three ways: wait for a load or expansion already running in the manager, start a load
     * of the saved JSON when the resources describe an expandable playlist, or build the playlist
     * straight from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched first because onStart registers all three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean showingTrackInfo = false;

        setToolbarTitle(R.string.Audio556033_activity_title);
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility; the other buttons only need the listener.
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

        ImageButton shuffleModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null) {
            shuffleModeIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that changes to the items do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appTitleResId == -1) {
            appTitleResId = AppIdentity.getDefaultNameId(this);
        }

        if (savedInstanceState != null) {
            // The local flag also becomes true when a fetch was pending, which makes the load
            // below use a maximum age of 0; the field keeps only the saved dialog flag.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // These keys must match those written in onSaveInstanceState.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo = showingTrackInfo || pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved title text is put back into the title view right away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay; any other index waits in autoPlayTrack.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // A load or expansion from an earlier instance is still running and will report through a
        // broadcast, so no new request is made.
        if (Audio556033_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Only a fresh start computes these; a recreated activity restored them from the
                // bundle above.
                refreshPending = Playlist.isExpandable(this, R.array.Audio556033_track_types, R.array.Audio556033_track_files);
                playlistExpandable = refreshPending;
            }
            if (Audio556033_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio556033_track_types, R.array.Audio556033_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // A saved playlist up to 86,400,000 ms (one day) old is accepted normally; when
                // track info is being shown or fetched, 0 is passed instead.
                startPlaylistLoad(!this.showingTrackInfo && !showingTrackInfo ? 24 * 60 * 60 * 1000 : 0);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays, with
                // the same id string that expandPlaylist uses.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio556033/playlist_998982_779295_556033";
                final Playlist.PlaylistExpander resourceExpander = expander.withTracks(this,
                        R.array.Audio556033_track_files, R.array.Audio556033_track_titles,
                        R.array.Audio556033_track_descriptions, R.array.Audio556033_track_types);
                resourceExpander.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }

        // Volume should control media, not ringer/alarm
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content ad into contentAdLayout; onDelayedAdLoad does the same later.
        AdHelper.loadContentAd(this, adLayout);

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch color yet, so the colors come from the toolbar theme.
        applyThemeColors(-1);

    }

    /**
     * Builds the two managed dialogs: 2 is the track info alert around the inflated
     * audio_track_info view, which is kept in trackInfoView for onPrepareDialog and state saving;
     * 3 is an indeterminate progress dialog shown while details are fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not saved as
                        // showing.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs cancels the task and forgets the item;
                        // removeDialog makes the next request build a new progress dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2, writes the stored track info into the views, showing each section's heading,
     * line and text only when its text is non-empty, and restores the scroll offset when there is
     * a description. For dialog 3, starts the fetch that suits pendingItem: a Shoutcast lookup for
     * live streams, an asset metadata read for bundled files, or a stream metadata read otherwise.
     * Each result reaches dialog 2 through a listener.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Views are filled only while showingTrackInfo is set; otherwise the dialog keeps its
            // earlier content.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // Restore the saved scroll position of the dialog
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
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
                return;
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams use ShoutcastInfoTask, but a stream whose last lookup came back
                // empty goes straight to empty details.
                if (item.type.isLiveStream()) {
                    if (isNewErrorHtml(item.uri)) {
                        this.pendingItem = item;
                        final ShoutcastInfoTask.Listener liveListener = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onTrackDetails(TrackDetails details) {
                                showTrackInfo(item, details);
                            }
                        };
                        final ShoutcastInfoTask shoutcastLoader = new ShoutcastInfoTask(liveListener);
                        // pendingTask is set before execute, so the progress dialog's cancel can
                        // reach the running task.
                        pendingTask = shoutcastLoader;
                        shoutcastLoader.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackDetails.empty());
                    return;
                }
                this.pendingItem = item;
                final PendingTask.Listener listener = new PendingTask.Listener() {
                    @Override
                    public void onMetadata(AudioItem metadata) {
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        // When the reader returns no metadata, the playlist item's own title,
                        // artist, album and year are used; the description is taken from the
                        // playlist item in both cases.
                        final AudioItem source = metadata != null ? metadata : item;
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
                    final AssetInfoTask metadataLoader = new AssetInfoTask(listener);
                    pendingTask = metadataLoader;
                    try {
                        final String uri = item.uri;
                        final String folder = playlist.assetFolder;
                        // Example: assetFolder "music" and uri "a.mp3" open "music/a.mp3"; a null
                        // or empty folder opens "a.mp3" directly.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, TrackDetails.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                final StreamInfoTask streamLoader = new StreamInfoTask(listener);
                pendingTask = streamLoader;
                streamLoader.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed on
            // a later turn of the main loop.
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * For an expandable playlist, resumes from the manager's last status: EXPANDED starts a fresh
     * expansion, SAVED a load of a playlist up to one day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            final PlaylistStatus status = Audio556033_PlaylistManager.getStatus(this); 
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Binds both services and registers the three local receivers; onStop nulls each receiver
     * field, so each start registers them once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Load preferences
        playMode = PodcastPreferences.getPlayMode(this);
        // Start audio service, if not running
        if (!serviceBound && ! serviceBinding) {
            final Intent audioServiceIntent = new Intent("com.zenmelio.alanwalker.hitss.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.zenmelio.alanwalker.hitss.extra.PLAYER_TYPE", 0);
            serviceBinding = true;
            bindService(audioServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen is started; onStop unbinds it.
        bindService(new Intent("com.zenmelio.alanwalker.hitss.AudioCache.action.START", null, this, AudioCacheService.class),
                audioCacheConnection, BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenmelio.alanwalker.hitss.broadcast.STATE_CHANGED");
            filter.addAction("com.zenmelio.alanwalker.hitss.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenmelio.alanwalker.hitss.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenmelio.alanwalker.hitss.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenmelio.alanwalker.hitss.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = this.new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenmelio.alanwalker.hitss.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenmelio.alanwalker.hitss.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = this.new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenmelio.alanwalker.hitss.Audio556033.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenmelio.alanwalker.hitss.Audio556033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenmelio.alanwalker.hitss.Audio556033.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenmelio.alanwalker.hitss.Audio556033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenmelio.alanwalker.hitss.Audio556033.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = this.new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are refreshed even before the service connects; they show the disabled
        // state until onServiceConnected refreshes them again.
        refreshControls();

    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio556033_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding does not stop playback, because play requests go through startService. A bind
        // still waiting for its connection is unbound too.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(audioCacheConnection);
        cacheServiceBound = false;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // The cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Shows pause instead of play only when isPlaying is true and the service plays this screen's
     * playlist. Example: while the service plays another playlist, this screen shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean isCurrentPlayable = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlayable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlayable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Zeroes the seek bar and current-time label, looking the bar up again if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Brings the seek bar, times, title and buttons into line with the service. With the service
     * on this playlist and a track loaded, the bar gets the duration as maximum and the current
     * position, positions of -1 show 0:00, and a one-second progress loop starts while playing.
     * Without the current playlist the controls are disabled and reset to no_track.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached or
                    // the title is unset or no_track, so an error message stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int durationMs = audioService.getDuration();
                    String totalTimeStr = "0:00";
                    if (durationMs != -1) {
                        totalTimeStr = TimeFormatter.format(durationMs);
                    }
                    setTotalTime(totalTimeStr);

                    if (audioService.isPlaying()) {
                        // The updater posts itself again every 1000 ms while the service keeps
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Set change listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        // Only user drags seek, since progress set from code arrives with fromUser
                        // false; dragging while another playlist plays changes the label only.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopStateBlinker();
                final RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Stops blinking and makes the time label visible, so stopping during the invisible phase does
     * not leave it hidden.
     */
    private void stopStateBlinker() {
        if (stateBlinker != null && currentTimeView != null) {
            stateBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    // Updates progress and current time controls
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            // A position of -1 shows 0:00 in the label.
            final int currentPositionMs = audioService.getCurrentPosition();
            if (currentPositionMs != -1) {
                seekBar.setProgress(currentPositionMs);
                setCurrentTime(TimeFormatter.format(currentPositionMs));
            } else {
                seekBar.setProgress(currentPositionMs);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                // continue to update seek bar and progress
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }

    }

    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Uses isSamePlaylist rather than identity, so a reloaded copy of the same playlist still
     * counts as current.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A background of -1 leaves the controls' background as it is; the foreground goes to
     * applyThemeColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        if (background != -1) {
            toolbarColor = background;
            final LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foreground);
    }

    /**
     * Takes accentColor from the given foreground or, for -1, from the toolbar theme's primary
     * text color, derives iconTint from it, and tints the transport buttons, labels and mode
     * indicators. Shuffle and repeat get iconTint here; their update methods switch them to
     * accentColor when a mode is on.
     */
    private void applyThemeColors(int foreground) {
        if (foreground == -1) {
            final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.accentColor = foreground;
        }

        final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        this.iconTint = accentColor;
        if (theme != 0) {
            this.iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    private boolean retainingInstance;

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True when the toolbar should keep a refresh item, which is set when the playlist is
     * expandable; saved as NeedRefreshAction.
     */
    private boolean refreshPending;

    /**
     * Saves the dialog state, pending fetch item, playlist flags and title text under the keys
     * onCreate reads back. The scroll offset is written only while the dialog shows, so onCreate
     * otherwise defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Writes the first fully visible row (0 when none is) and, with a playlist, its state name and
     * current index into the per-activity prefs; refreshPlaylistView reads listIndex back.
     */
    private void savePlaybackState() {
        // Save settings
        if (layoutManager != null) {
            int firstScroll = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstScroll == -1) {
                firstScroll = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstScroll);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.state.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }

    }

    /**
     * Mode settings live in this named prefs file, kept apart from the per-activity store that
     * holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zenmelio.alanwalker.hitss.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Builds the long-press menu for one row. Each item's id is the row position and its group id
     * picks the action that onContextItemSelected switches on. The track info entry needs a
     * non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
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
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the local playlist to the service and starts at its
     * current index; prev and next go to the service only when it plays this playlist, and
     * otherwise move the local selection. Shuffle toggles between its two modes, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                final Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, index 0 is sent.
                int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                audioIntent.putExtra("com.zenmelio.alanwalker.hitss.extra.TRACK_INDEX", startIndex);
                audioIntent.putExtra("com.zenmelio.alanwalker.hitss.extra.PLAYER_TYPE", 0);
                startService(audioIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                final Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                final Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                final Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(audioIntent);
            } else {
                // Not playing this playlist: move the selection in the local playlist only.
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                final Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(audioIntent);
            } else {
                // Not playing this playlist: move the selection in the local playlist only.
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceSource.MANUAL);
                    final RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
            }
        }
    }

    /**
     * Inflates the options menu, shows share as an always-visible action when enabled, and keeps
     * the refresh item only when refreshPending is set, expanding it at once if a request came
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The request code is also the pending action, so a grant goes straight to setAsRingtone with
     * the track saved in pendingTrackIndex; both pending values are cleared afterwards whatever
     * the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);                
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from the write-settings screen, the storage step follows if the permission is
     * now granted and a request is still pending; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_OPEN_SETTINGS_FOR_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestStorageThenSet(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The three request codes double as the pending action type (1 ringtone, 2 notification, 3
     * alarm), while 50 marks the return from the write-settings screen.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private static final int REQUEST_RINGTONE_SET = 1;
    private static final int REQUEST_NOTIFICATION_SET = 2;
    private static final int REQUEST_ALARM_SET = 3;
    private static final int REQUEST_OPEN_SETTINGS_FOR_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Before API 23 (M) there is no runtime write-settings grant to check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the action and track, then asks the user before opening the system write-settings
     * screen for this package; declining or cancelling clears both pending values.
     */
    private void requestWriteSettings(final int permission, final int position) {
        pendingPermissionType = permission;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zenmelio.alanwalker.hitss"));
                                startActivityForResult(intent, REQUEST_OPEN_SETTINGS_FOR_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second permission step. With storage write permission already granted, the sound is set at
     * once; otherwise the permission is requested, after a rationale dialog when the system says
     * one is due. The action type is the request code, so onRequestPermissionsResult can finish
     * the job.
     */
    private void requestStorageThenSet(final int permission, final int position) {
        pendingPermissionType = permission;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio556033.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permission);
            }
        } else {
            // Permission has already been granted
            switch (permission) {
                case REQUEST_RINGTONE_SET:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SET:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SET:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener receives both buttons and tells them apart by which; the third argument handles
     * cancellation through back or an outside tap.
     */
    private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener onPositiveButtonClicked, final DialogInterface.OnCancelListener neutral) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onPositiveButtonClicked)
                .setNegativeButton(android.R.string.cancel, onPositiveButtonClicked)
                .setOnCancelListener(neutral)
                .create().show();
    }

    /**
     * True when there is no TelephonyManager or its phone type is not PHONE_TYPE_NONE; a device
     * without telephony gets false.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Each time the menu is shown, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleSubMenu = menuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem playlistModeItem = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (playlistModeItem != null) {
                    playlistModeItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatModeSubMenu = menuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatModeResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatModeResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatModeSubMenu.findItem(repeatModeResId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Mode changes from the menu apply without a toast. Repeat entries need a playlist; shuffle
     * entries are not marked consumed, so they also reach the superclass. Refresh saves scroll and
     * state and then expands the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        final int id = item.getItemId();
        if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
            consumed = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        } else if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            consumed = true;
        } else if (id == R.id.share) {
            // Share text prefers the service's now-playing text plus a shareable URI; without a
            // loaded track it is built from the playlist's current item, and an empty result falls
            // back to listening_to with the app name.
            String nowPlayingText = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && (!trackTitle.equals(getString(R.string.no_track)))) {
                    nowPlayingText = getString(R.string.listening_to, trackTitle);
                }

                final AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.shouldShareUri()) {
                    nowPlayingText = nowPlayingText.length() > 0 ? (nowPlayingText + " ") : nowPlayingText;
                    nowPlayingText += audioItem.uri;
                }
            } else {
                if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
            }

            if (nowPlayingText.length() == 0) {
                String appName = AppIdentity.getAppName(this, appTitleResId);
                nowPlayingText = getString(R.string.listening_to, appName);
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(share);
            consumed = true;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * The item id carries the row position set in onCreateTrackContextMenu, and the group id picks
     * the action. Sound actions check write-settings first, then storage; download and cache
     * actions use the bound cache service when present and a startService intent otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(REQUEST_RINGTONE_SET, position);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE_SET, position);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(REQUEST_NOTIFICATION_SET, position);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION_SET, position);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(REQUEST_ALARM_SET, position);
                        } else {
                            requestWriteSettings(REQUEST_ALARM_SET, position);
                        }
                    }
                    break;
                case 4: // share
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    String appName = AppIdentity.getAppName(this, appTitleResId);
                                    nowPlayingText = getString(R.string.listening_to, appName);
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            // pendingItem has to be set before showDialog(3), because
                            // onPrepareDialog reads it to choose the fetch.
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // track play
                    // Download the track and play it when the download completes.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && (audioItem.isDownloadable() && !audioItem.type.isLiveStream())) {
                            // The PendingIntent that plays the track and the one that reloads the
                            // playlist get separate request codes from RequestCodeGenerator, so neither
                            // replaces the other or an earlier one.
                            int pendingIntentId = RequestCodeGenerator.next();
                            final Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;
    
                            // Create an intent that will be called to play this track
                            // when the download completes.
                            final Intent audioIntent = new Intent(
                                    "com.zenmelio.alanwalker.hitss.audio.action.PLAY",
                                    null, this, AudioService.class);
                            audioIntent.putExtra("com.zenmelio.alanwalker.hitss.extra.TRACK_INDEX", position);
                            audioIntent.putExtra("com.zenmelio.alanwalker.hitss.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                audioIntent.putExtra("com.zenmelio.alanwalker.hitss.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            audioIntent.putExtra("com.zenmelio.alanwalker.hitss.extra.PLAYLIST_MANAGER_PREFIX", 
                                    Audio556033_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                audioIntent.putExtra("com.zenmelio.alanwalker.hitss.extra.TITLE", trackTitle);
                            }
    
                            final Intent loadIntent = Audio556033_PlaylistManager.createLoadIntent(this, "Audio556033_playlist.json");
                            audioIntent.putExtra("com.zenmelio.alanwalker.hitss.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
    
                            final PendingIntent autoPlayIntent =
                                PendingIntent.getService(this, pendingIntentId, audioIntent, 0);
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    // The bound call and the fallback intent both carry the same
                                    // autoPlayIntent.
                                    audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    final Intent intent = new Intent("com.zenmelio.alanwalker.hitss.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zenmelio.alanwalker.hitss.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.zenmelio.alanwalker.hitss.extra.AUTOPLAY", true);
                                    intent.putExtra("com.zenmelio.alanwalker.hitss.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // track download
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && (audioItem.isDownloadable() && !audioItem.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.zenmelio.alanwalker.hitss.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zenmelio.alanwalker.hitss.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zenmelio.alanwalker.hitss.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Play next and play last both start the track at once here.
                case 14: // queue/play next
                case 15: // queue/play last
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause track
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service is playing.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.retryCount = 0;
                                audioService.setAutoStart(false);
                                final Intent audioPauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(audioPauseIntent);
                            }
                        }
                    }
                    break;
                case 17: // stop track
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.retryCount = 0;
                                audioService.setAutoStart(false);
                                final Intent audioStopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(audioStopIntent);
                            }
                        }
                    }
                    break;
                // When the row is the service's current track, restart seeks the service to 0; in
                // both cases it clears the cached progress for that URI. A row that is not playing
                // changes nothing without the cache service.
                case 18: // restart from beginning
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            // Reset the stored progress in the cache
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            updated = true;
                        }
                        if (updated) {
                            final RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete cached track
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.zenmelio.alanwalker.hitss.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zenmelio.alanwalker.hitss.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Any handled group consumes the selection, even when it did nothing.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * statusText is updated before the view, so the text is kept for state saving even when the
     * view is missing.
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
     * Hands the item, the asset folder and the RingtoneManager type to SetRingtoneService once
     * external storage is mounted, the index is valid, the item is not a live stream and, for
     * ringtones, the device has telephony. Each failed check shows a toast instead.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zenmelio.alanwalker.hitss.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zenmelio.alanwalker.hitss.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.zenmelio.alanwalker.hitss.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String type = getRingtoneTypeLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, type), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                break;
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zenmelio.alanwalker.hitss.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zenmelio.alanwalker.hitss.SetRingtoneService.ERROR".equals(action)) {
            }
        }            
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheTask;

    /**
     * Last text put into the track title. It is compared with no_track to tell whether the title
     * shows real content, and saved as StatusText.
     */
    String statusText;

    /**
     * Cancels a running fetch and drops the service reference before the superclass is torn down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * True while dialog 2 should show track info; saved as ShowingTrackInfo and checked by
     * onPrepareDialog.
     */
    boolean showingTrackInfo;
}
