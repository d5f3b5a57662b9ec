/*
 * Drives playback from the screens down to AudioService. Audio556030 and Audio556033 are built
 * with Robolectric, and their taps and menu picks reach the service, whose queued work a
 * ServiceHost runs before the service's state and the views are read. Later tests call
 * onStartCommand on the same service with play, next and previous actions and feed it asset or
 * remote playlists. Time moves only when idle() advances the main looper, so track ends, the pause
 * blink and time labels happen at exact millisecond offsets. Broadcasts are captured through
 * host.record, and the chosen modes are read back from SharedPreferences.
 */
package com.zenmelio.alanwalker.hitss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback. The screen's jobs run through Audio556030 as the app starts it, with the real
 * AudioService behind bindService and startService; then the service's own rules. Every data
 * source plays for 2 s unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The id assetPlaylist() gives its playlist and the one a play request names;
     * playRequestLoadsItsPlaylistThenPlays checks that the loaded playlist carries it.
     */
    private static final String ID = "Audio556030/playlist_998982_779295_556030";

    private Application app;
    private ServiceHost host;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every source reports a 2000 ms duration and no preparation delay, which is why the total
        // reads 0:02 and an idle of 2100 ms runs past a track's end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        host = new ServiceHost();
        // Tests read state from this instance; host.restart later replaces it, so the field must
        // be reassigned at that point.
        service = host.service(AudioService.class);
    }

    @Test
    public void tapPlaysAndTheControlsFollow() throws Exception {
        Audio556030 screen = openScreen(null);
        // Index 1 is Middle Tone; the service and the labels are only checked after
        // runStartedServices has run the started work.
        screen.onTrackClick(1);
        host.runStartedServices();
        assertTrue(service.isPlaying());
        assertEquals("Middle Tone", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // One simulated second of playback moves the current-time label from 0:00 to 0:01.
        idle(1000);
        assertEquals("0:01", text(screen, R.id.time_current));

        // A drag on the seek bar seeks the service, which reports the new position.
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser true marks the change as a drag; progress 1500 is on the same millisecond scale
        // as the service position of the 2000 ms track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        idle(0);
        // Greater-or-equal because playback keeps moving after the seek lands.
        assertTrue(service.getCurrentPosition() >= 1500);

        // Pause: play shows and the time blinks; play resumes the same track where it was.
        screen.findViewById(R.id.pause).performClick();
        host.runStartedServices();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // Worked blink: the label is INVISIBLE right after the pause and VISIBLE again 500 ms
        // later.
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        screen.findViewById(R.id.play).performClick();
        host.runStartedServices();
        assertTrue(service.isPlaying());
        // Resuming keeps index 1 and does not rewind below the 1500 ms the seek reached.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.getCurrentPosition() >= 1500);

        // Next from Middle Tone moves to High Tone and Prev comes back, each taking effect once
        // the started work has run.
        screen.findViewById(R.id.next).performClick();
        host.runStartedServices();
        assertEquals("High Tone", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        host.runStartedServices();
        assertEquals("Middle Tone", text(screen, R.id.track_title));
        assertTrue(service.isPlaying());

        // Restart from the context menu puts the playing track back at its start.
        service.seekTo(1500);
        // The position is first set to 1500 ms, so a reading below 1000 ms afterwards proves the
        // restart went back toward the start.
        ServiceHost.choose(screen, 18, 1);
        assertTrue(service.getCurrentPosition() < 1000);

        // Stop from the options menu.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        // After Stop the labels reset to the no-track text and 0:00, and the play control shows
        // again.
        host.runStartedServices();
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /**
     * Audio556033's playlist comes later, through its manager (bundled M3U), so the extra is
     * played once the list arrives.
     */
    @Test
    public void autoPlayTrackExtraPlaysOnStart() throws Exception {
        // The extra asks for the third track; track3.wav can only play after the manager delivers
        // the playlist, which is why the checks follow runStartedServices.
        Robolectric.buildActivity(Audio556033.class, new Intent(app, Audio556033.class).putExtra("AutoPlayTrack", 2))
                .setup();
        host.runStartedServices();
        assertTrue(service.isPlaying());
        assertEquals("track3.wav", service.getCurrentItem().uri);
    }

    @Test
    public void shuffleAndRepeatCycleAndPersist() throws Exception {
        Audio556030 screen = openScreen(null);
        View repeat = screen.findViewById(R.id.indicator_repeat);
        // Each click moves repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and the
        // indicator's drawable follows the mode.
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) repeat).getDrawable()).getCreatedFromResId());
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Shuffling keeps all three tracks in the playlist.
        assertEquals(3, service.getPlaylist().size());

        // The options sub-menus set the same modes.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        // The modes are stored in private preferences under this name; the shuffle mode lives
        // under the PLAYLIST_MODE key, where SEQUENTIAL means shuffle off.
        SharedPreferences prefs = app.getSharedPreferences("com.zenmelio.alanwalker.hitss.AudioActivity", 0);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        // A new screen with a new service starts from the stored modes.
        service = host.restart(AudioService.class);
        openScreen(null);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void shareTexts() throws Exception {
        // Before any track has played, the share text wraps the app name in R.string.listening_to.
        Audio556030 screen = openScreen(null);
        // Nothing played yet: the app name.
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)),
                shared(screen, new RoboMenuItem(R.id.share)));
        screen.onTrackClick(0);
        host.runStartedServices();
        assertEquals("Listening to Low Tone", shared(screen, new RoboMenuItem(R.id.share)));
        // One track from its context menu.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(4);
        assertEquals("Listening to High Tone", shared(screen, item));
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        // The service gets the asset playlist directly, without a screen, so play() can pick
        // tracks by index.
        service.setPlaylist(assetPlaylist());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        // 2100 ms runs past the 2000 ms end of track3; with repeat OFF the last track ends
        // playback.
        idle(2100);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(2);
        // With ONE_TRACK the same index 2 starts over instead of stopping.
        idle(2100);
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Switching to ALL_TRACKS while index 2 plays makes its end wrap to index 0, which is
        // track1.wav.
        idle(2100);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("track1.wav", service.getCurrentItem().uri);
    }

    @Test
    public void nextAndPreviousWrapAtTheEnds() {
        service.setPlaylist(assetPlaylist());
        play(2);
        // Next from the last of three tracks wraps to the first; idle(0) runs the work the command
        // posted.
        service.onStartCommand(new Intent(service.getNextAction()), 0, 1);
        idle(0);
        assertEquals("track1.wav", service.getCurrentItem().uri);
        // Previous from the first track wraps to the last, and playback carries on.
        service.onStartCommand(new Intent(service.getPreviousAction()), 0, 1);
        idle(0);
        assertEquals("track3.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void failingSourcesBroadcastAnError() {
        String gone = "http://127.0.0.1:9/gone.mp3";
        String broken = "http://127.0.0.1:9/broken.mp3";
        // ShadowMediaPlayer throws this IOException when the source is set, so this track never
        // reaches Playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(gone), new IOException("not found"));
        ShadowMediaPlayer.MediaInfo brokenInfo = new ShadowMediaPlayer.MediaInfo(2000, 0);
        // This source prepares and plays, then reports an error 500 ms in; the provider below
        // serves that info only for it and keeps the 2000 ms default for every other source.
        brokenInfo.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                source.equals(DataSource.toDataSource(broken)) ? brokenInfo : new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Both URLs are expanded as remote items with empty descriptions, so Gone is index 0 and
        // Broken is index 1.
        service.setPlaylist(new Playlist.PlaylistExpander("remote", "Remote").expand(new String[] {gone, broken},
                new String[] {"Gone", "Broken"}, new String[] {"", ""}, new String[] {"remote", "remote"}).build());
        // Both actions go into one list in arrival order, which states() flattens so it can be
        // compared as a string.
        List<Intent> received = host.record("com.zenmelio.alanwalker.hitss.broadcast.ERROR",
                "com.zenmelio.alanwalker.hitss.broadcast.STATE_CHANGED");

        // A source that can not be opened.
        play(0);
        // Preparing comes before the failing source is set, then Stopped, then an ERROR whose
        // message names the track.
        assertEquals("[Preparing, Stopped, Unable to play Gone]", states(received));
        assertTrue(service.isStopped());

        // A source that fails while playing.
        received.clear();
        play(1);
        assertTrue(service.isStreaming());
        // 600 ms runs past the error scheduled at 500 ms.
        idle(600);
        assertEquals("[Preparing, Playing, Stopped, Unable to play Broken]", states(received));
        assertTrue(service.isStopped());
    }

    /** Each STATE_CHANGED as its state, each ERROR as its message. */
    private static String states(List<Intent> broadcasts) {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // A broadcast that carries a state adds it; otherwise the ERROR's message is added,
            // which may be null.
            String state = intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.STATE");
            states.add(state != null ? state : intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.ERROR_MESSAGE"));
        }
        return states.toString();
    }

    @Test
    public void playRequestLoadsItsPlaylistThenPlays() throws Exception {
        // Writes the asset playlist as JSON to the app's file, which the load intent below reads
        // back.
        new Playlist.PlaylistStore(assetPlaylist()).save(app, "Audio556030_playlist.json");
        // The request names its playlist by id and carries a PendingIntent that starts the
        // manager's load, so the service can obtain a playlist it does not hold yet.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.zenmelio.alanwalker.hitss.extra.TRACK_INDEX", 1)
                .putExtra("com.zenmelio.alanwalker.hitss.extra.PLAYLIST_ID", ID)
                .putExtra("com.zenmelio.alanwalker.hitss.extra.PLAYLIST_MANAGER_PREFIX", Audio556030_PlaylistManager.getPrefix())
                .putExtra("com.zenmelio.alanwalker.hitss.extra.TITLE", "Middle Tone")
                .putExtra("com.zenmelio.alanwalker.hitss.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio556030_PlaylistManager.createLoadIntent(app, "Audio556030_playlist.json"), 0));
        service.onStartCommand(play, 0, 1);
        // Nothing plays straight away; playback starts only after the pending load has delivered
        // the playlist.
        assertTrue(service.isStopped());
        // The load intent runs the manager, which hands the loaded playlist to the service.
        host.runStartedServices();
        assertTrue(service.isPlaying());
        assertEquals(ID, service.getPlaylist().id);
        // TRACK_INDEX 1 is applied to the loaded playlist, giving its second file, track2.wav.
        assertEquals("track2.wav", service.getCurrentItem().uri);
    }

    private Audio556030 openScreen(Intent intent) throws Exception {
        // setup() creates, starts and resumes the screen, and the service work it queued is run
        // before the screen is returned.
        Audio556030 screen = Robolectric.buildActivity(Audio556030.class, intent).setup().get();
        host.runStartedServices();
        return screen;
    }

    /** Audio556030's three asset tracks, built as the screen builds them. */
    private Playlist assetPlaylist() {
        // The expander built from the app gets the shared ID so the playlist matches what play
        // requests name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = ID;
        return expander.withTracks(app, R.array.Audio556030_track_files, R.array.Audio556030_track_titles,
                R.array.Audio556030_track_descriptions, R.array.Audio556030_track_types).build();
    }

    /**
     * Without PLAYLIST_ID the index refers to the playlist the service already holds; idle(0) then
     * runs what the command posted.
     */
    private void play(int index) {
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.zenmelio.alanwalker.hitss.extra.TRACK_INDEX", index), 0, 1);
        idle(0);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task due by then, so progress
        // updates, blinks and track ends fire in simulated time; 0 runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String shared(Audio556030 screen, RoboMenuItem item) {
        // Context-menu items here carry a group id and options items do not, and that choice
        // decides which handler gets the item.
        if (item.getGroupId() != 0) {
            screen.onContextItemSelected(item);
        } else {
            screen.onOptionsItemSelected(item);
        }
        // Takes the next started activity off Robolectric's queue, so each call sees the intent
        // its own menu pick sent.
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String text(Audio556030 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
