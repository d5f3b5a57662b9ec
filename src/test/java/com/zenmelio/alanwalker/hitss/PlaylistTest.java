/*
 * Exercises the Audio556033 playlist manager: loading a saved JSON copy, expanding the bundled M3U
 * from resource arrays, saving, cancelling and reporting. Some tests open the screen, which starts
 * the manager and binds AudioService, and let a ServiceHost run the queued work. Others build the
 * manager with Robolectric, call onHandleIntent directly with an action and extras under the
 * manager's prefixes, and read the status it stores for the app. Every manager broadcast is
 * recorded in order so the last action and its STATUS extra can be checked. A local HttpServer
 * serves M3U bodies for remote expansion, and tearDown stops it along with any open screen.
 */
package com.zenmelio.alanwalker.hitss;

import static com.zenmelio.alanwalker.hitss.ServiceHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Playlists. The screen joins the PlaylistManager with startService, whose intents
 * ServiceHost runs as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of the manager's action and broadcast names, joined as PM + "action.LOAD" or PM +
     * "broadcast.ERROR".
     */
    private static final String PM = "com.zenmelio.alanwalker.hitss.Audio556033.PlaylistManager.";
    /**
     * Prefix of the extras the manager reads and writes, such as FILENAME, MAX_AGE_MILLISECS and
     * STATUS.
     */
    private static final String EXTRA = "com.zenmelio.alanwalker.hitss.PlaylistManager.extra.";
    private static final String FILE = "Audio556033_playlist.json";
    private static final String ID = "Audio556033/playlist_998982_779295_556033";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86400000, the max age most loads pass.
     */
    private static final long DAY = 86400000L;

    private Application app;
    private List<Intent> broadcasts;
    private HttpServer server;
    private ServiceHost host;
    /**
     * Set only by open(); tearDown finishes its lifecycle when it is present.
     */
    private ActivityController<Audio556033> screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost();
        // Recorded in arrival order; tests clear the list to look at a single phase.
        broadcasts = host.record(PM + "broadcast.PLAYLIST_LOADED", PM + "broadcast.PLAYLIST_NOT_LOADED",
                PM + "broadcast.PLAYLIST_EXPANDED", PM + "broadcast.PLAYLIST_SAVED", PM + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        if (screen != null) {
            // Ends the screen's lifecycle so the next test does not start with it still open.
            screen.pause().stop().destroy();
        }
        if (server != null) {
            // A delay of 0 stops the server at once, even with an exchange still open.
            server.stop(0);
        }
    }

    private Audio556033_PlaylistManager manager() {
        // Only created, never started; callers run onHandleIntent on it themselves, so the work
        // happens on the test thread.
        return Robolectric.buildIntentService(Audio556033_PlaylistManager.class).create().get();
    }

    /** Opens the screen as the launcher does, with its services bound and their work run. */
    private List<String> open() throws Exception {
        screen = Robolectric.buildActivity(Audio556033.class).setup();
        host.runStartedServices();
        return shownTitles();
    }

    private PlaylistStatus handle(String action, Intent extras) {
        // Explicit intent to the manager; the extras of the given intent are copied onto it, so
        // callers build extras on a bare Intent.
        Intent intent = new Intent(PM + "action." + action, null, app, Audio556033_PlaylistManager.class);
        manager().onHandleIntent(intent.putExtras(extras));
        idle();
        // The result is the status kept for the app, read after idle() rather than from the
        // manager instance, which is discarded.
        return Audio556033_PlaylistManager.getStatus(app);
    }

    private PlaylistStatus load(long maxAge) {
        // A max age of 0 turns the age check off, as loadHonoursTheMaxAge shows.
        return handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private Intent expandExtras() {
        // The four resource arrays describe the bundled tracks; SAVE_AFTER_EXPANDING makes the
        // manager write FILE once the expansion ends.
        return new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio556033_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio556033_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio556033_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio556033_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private String lastAction() {
        List<String> names = ServiceHost.names(broadcasts);
        // The last recorded broadcast name; with nothing recorded, get(-1) throws
        // IndexOutOfBoundsException.
        return names.get(names.size() - 1);
    }

    /** Saves a one-track playlist titled "Saved" and dates the save at the given time. */
    private void saveJson(long timestamp) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, null);
        expander.expand(new String[] {"track2.wav"}, new String[] {"Saved"}, new String[] {"d"}, new String[] {"asset"});
        new Playlist.PlaylistStore(expander.build()).save(app, FILE);
        File file = app.getFileStreamPath(FILE);
        // The store writes its own timestamp; rewriting it here sets the file's age, for example
        // now minus 3600000 for a copy one hour old.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", timestamp);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private AudioItem shown(int position) {
        return ServiceHost.shown(screen.get(), position);
    }

    private List<String> shownTitles() {
        List<String> titles = new ArrayList<String>();
        // Counts up until shown() returns null, which marks the first position past the list.
        for (int i = 0; shown(i) != null; i++) {
            titles.add(shown(i).title);
        }
        return titles;
    }

    @Test
    public void screenExpandsItsBundledM3uAndSavesIt() throws Exception {
        // With no saved JSON yet, the screen expands its bundled tracks and saves them, which the
        // SAVED status and the new file confirm.
        assertEquals("[Low C, Middle G, High C]", open().toString());
        assertEquals("Tone Band", shown(0).artist);
        assertEquals("track1.wav", shown(0).uri);
        assertTrue(shown(0).isAsset());
        assertEquals(PlaylistStatus.SAVED, Audio556033_PlaylistManager.getStatus(app));
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    /** A second start shows the saved JSON; Refresh then expands the M3U again. */
    @Test
    public void secondStartLoadsTheSavedJsonAndRefreshReExpands() throws Exception {
        // A copy saved 60000 ms ago is what the first start finds, so the screen shows it instead
        // of expanding.
        saveJson(System.currentTimeMillis() - 60000L);
        assertEquals("[Saved]", open().toString());
        assertTrue(broadcasts.get(0).getAction().endsWith("PLAYLIST_LOADED"));

        // Refresh sends a fresh expansion, whose result replaces the shown JSON copy and is saved
        // again.
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        host.runStartedServices();

        assertEquals("[Low C, Middle G, High C]", shownTitles().toString());
        assertEquals(PlaylistStatus.SAVED, Audio556033_PlaylistManager.getStatus(app));
    }

    /**
     * The screen stops while a track plays and saves its playlist; the service then moves to the
     * next track. On restart the screen reloads the saved copy, whose current track is the old
     * one, and hands it to the service with the service's current track carried over.
     */
    @Test
    public void reloadedCopyTakesOverTheServicesCurrentTrack() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioService service = host.service(AudioService.class);
        open();
        screen.get().onTrackClick(0);
        host.runStartedServices();
        screen.pause().stop();
        host.runStartedServices();
        app.startService(new Intent(service.getNextAction(), null, app, AudioService.class));
        host.runStartedServices();
        // Held so the check below can show the reloaded playlist is a different object.
        Playlist playing = service.getPlaylist();
        assertEquals(1, playing.getCurrentIndex());
        Playlist.PlaylistStore saved = new Playlist.PlaylistStore();
        saved.load(app, FILE);
        assertEquals(0, saved.getPlaylist(app).getCurrentIndex());

        broadcasts.clear();
        // Restart loads the file again; the service receives that new object with its own index 1
        // carried over, so track2.wav keeps playing instead of the saved index 0.
        screen.restart().resume();
        host.runStartedServices();
        assertTrue(broadcasts.get(0).getAction().endsWith("PLAYLIST_LOADED"));
        Playlist reloaded = service.getPlaylist();
        assertNotSame(playing, reloaded);
        assertEquals(1, reloaded.getCurrentIndex());
        assertEquals("track2.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    /** A play request waiting for the playlist plays the track of the expanded one. */
    @Test
    public void expansionPlaysTheTrackAWaitingPlayRequestNames() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioService service = host.service(AudioService.class);
        // The request names ID and index 2 before the service has any playlist of that id, so it
        // has to wait for one.
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.zenmelio.alanwalker.hitss.extra.TRACK_INDEX", 2)
                .putExtra("com.zenmelio.alanwalker.hitss.extra.PLAYLIST_ID", ID), 0, 1);
        // The screen hands the manager an empty playlist of its id, as expandPlaylist does.
        Audio556033_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(ID, null).build());
        // The expansion fills the playlist of ID, which answers the waiting request and starts
        // track3.wav.
        handle("EXPAND", expandExtras());
        assertTrue(service.isPlaying());
        assertEquals("track3.wav", service.getCurrentItem().uri);
    }

    @Test
    public void loadHonoursTheMaxAge() throws Exception {
        long now = System.currentTimeMillis();
        // Worked ages with DAY = 86400000: a copy one hour old is FRESH, while one a day and an
        // hour old is STALE and draws PLAYLIST_NOT_LOADED with STATUS STALE.
        saveJson(now - 3600000L);
        assertEquals(PlaylistStatus.FRESH, load(DAY));
        assertEquals("PLAYLIST_LOADED", lastAction());
        assertEquals("Saved", Audio556033_PlaylistManager.getCurrentPlaylist().getItem(0).title);

        saveJson(now - DAY - 3600000L);
        assertEquals(PlaylistStatus.STALE, load(DAY));
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("STALE", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
        // A max age of 0 turns the check off.
        assertEquals(PlaylistStatus.FRESH, load(0L));

        // A timestamp one hour in the future is also STALE.
        saveJson(now + 3600000L);
        assertEquals(PlaylistStatus.STALE, load(DAY));
    }

    @Test
    public void missingAndCorruptJson() throws Exception {
        // With no file yet the load gives NOT_FOUND and answers with PLAYLIST_NOT_LOADED.
        assertEquals(PlaylistStatus.NOT_FOUND, load(DAY));
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());

        OutputStream out = new FileOutputStream(app.getFileStreamPath(FILE));
        // A truncated items array makes parsing fail, giving ERROR_LOADING and leaving no current
        // playlist.
        out.write("{\"id\": \"x\", \"items\": [".getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals(PlaylistStatus.ERROR_LOADING, load(DAY));
        assertEquals("ERROR_LOADING", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio556033_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandWithoutCurrentPlaylistFails() {
        // No current playlist is set before EXPAND, and the first broadcast already carries
        // ERROR_EXPANDING.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, handle("EXPAND", expandExtras()));
        assertEquals("ERROR", lastAction());
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsLoadAndExpansion() throws Exception {
        saveJson(System.currentTimeMillis());
        Audio556033_PlaylistManager cancelled = manager();
        // CANCEL reaches onStartCommand before the LOAD is handled, so that load ends as
        // CANCELLED_LOADING with an ERROR broadcast and no playlist, although a fresh file exists.
        cancelled.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        cancelled.onHandleIntent(new Intent(PM + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE));
        idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio556033_PlaylistManager.getStatus(app));
        assertEquals("ERROR", lastAction());
        assertNull(Audio556033_PlaylistManager.getCurrentPlaylist());

        // A cancel that reaches an expansion while it waits for a remote M3U drops its result.
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final String url = serve("/list.m3u", "song.mp3\n", requested, release);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, null);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                expander.expand(new String[] {url}, new String[] {"t"}, new String[] {"d"}, new String[] {"playlist"});
            }
        });
        worker.start();
        // Waiting here ensures the expander is blocked in its download when cancel() is called,
        // neither before nor after it.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        assertTrue(expander.isRunning());
        expander.cancel();
        // Releasing the server after the cancel lets the download finish, yet the expander must
        // still drop its result, so build() returns null.
        release.countDown();
        // The wait is bounded at 10 s so a stuck worker cannot hang the run.
        worker.join(10000);
        assertTrue(expander.isCancelled());
        assertNull(expander.build());

        // An empty playlist built from the app becomes the current one, and a cancelled expansion
        // must leave this same object in place.
        Playlist source = new Playlist.PlaylistExpander(app).build();
        Audio556033_PlaylistManager.setCurrentPlaylist(source);
        Audio556033_PlaylistManager expanding = manager();
        // startId 2 marks a second start; once more the CANCEL comes before the handled request.
        expanding.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 2);
        expanding.onHandleIntent(new Intent(PM + "action.EXPAND").putExtras(expandExtras()));
        idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio556033_PlaylistManager.getStatus(app));
        assertSame(source, Audio556033_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandsAnM3uAtAUrl() throws Exception {
        // Worked M3U: "#EXTINF:12,Some Band - First Song" splits at " - " into artist and title,
        // and its relative first.mp3 resolves against the list's URL; the "#EXTINF:-1" entry with
        // an absolute URL becomes a live stream.
        String url = serve("/radio/list.m3u", "#EXTM3U\n#EXTINF:12,Some Band - First Song\nfirst.mp3\n"
                + "#EXTINF:-1,Night Radio\nhttp://127.0.0.1:1/live\n", null, null);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Radio");
        Playlist playlist = expander.expand(new String[] {"track1.wav", url}, new String[] {"Own", "List"},
                new String[] {"d1", "d2"}, new String[] {"asset", "playlist"}).build();

        // The asset item stays first and the two M3U entries follow in file order, giving three
        // items.
        assertEquals(3, playlist.size());
        assertEquals("Own", playlist.getItem(0).title);
        AudioItem song = playlist.getItem(1);
        assertEquals("Some Band", song.artist);
        assertEquals("First Song", song.title);
        assertEquals(url.replace("list.m3u", "first.mp3"), song.uri);
        assertTrue(song.isDownloadable());
        AudioItem live = playlist.getItem(2);
        assertEquals("Night Radio", live.title);
        assertTrue(live.type.isLiveStream());
        // The live stream is not downloadable, while the resolved mp3 is.
        assertFalse(live.isDownloadable());
    }

    @Test
    public void jsonRoundTripKeepsEveryField() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Name");
        expander.directory = "dir";
        expander.album = "Album";
        expander.artist = "Artist";
        expander.genre = "Genre";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // A null description is passed to check that it comes back as null rather than as text.
        Playlist saved = expander.expand(new String[] {"a.wav", "http://127.0.0.1:1/b.mp3"}, new String[] {"A", "B"},
                new String[] {"da", null}, new String[] {"asset", "live"}).build();
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.state = AudioService.State.Paused;
        // Every playlist-level field gets a non-default value, so a field the store drops shows up
        // as a mismatch.
        saved.setCurrentIndex(1);
        saved.getItem(0).artist = "Ar";
        saved.getItem(0).album = "Al";
        saved.getItem(0).year = "1999";
        Playlist.PlaylistStore store = new Playlist.PlaylistStore(saved);
        store.save(app, "round.json");

        Playlist.PlaylistStore loader = new Playlist.PlaylistStore();
        loader.load(app, "round.json");
        Playlist loaded = loader.getPlaylist(app);
        assertEquals(store.timestamp, loader.timestamp);
        assertTrue(loaded.isSamePlaylist(saved));
        // assetFolder is never set here and still comes back equal to the id; the expected string
        // joins every field with "|".
        assertEquals(ID + "|Name|" + ID + "|dir|Album|Artist|Genre|ALL_TRACKS|SHUFFLE|Paused|1",
                loaded.id + "|" + loaded.name + "|" + loaded.assetFolder + "|" + loaded.directory + "|" + loaded.album
                        + "|" + loaded.artist + "|" + loaded.genre + "|" + loaded.repeatMode + "|" + loaded.shuffleMode
                        + "|" + loaded.state + "|" + loaded.getCurrentIndex());
        for (int i = 0; i < 2; i++) {
            AudioItem a = saved.getItem(i);
            AudioItem b = loaded.getItem(i);
            // Concatenation compares all seven item fields at once; a null field prints as "null"
            // on both sides.
            assertEquals(a.title + a.artist + a.album + a.year + a.uri + a.description + a.type,
                    b.title + b.artist + b.album + b.year + b.uri + b.description + b.type);
        }
        assertNull(loaded.getItem(1).description);
    }

    /** Serves body at path on 127.0.0.1; with latches, signals the request and waits for release. */
    private String serve(String path, final String body, final CountDownLatch requested, final CountDownLatch release)
            throws Exception {
        // The handler runs on the server's thread; when latches are given it signals the request,
        // then blocks until released or for at most 10 s.
        server = ServiceHost.serve(exchange -> {
            if (requested != null) {
                requested.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the server thread can still see it.
                    Thread.currentThread().interrupt();
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Status 200 with the exact byte length, then the body and close, so the client reads
            // one complete response.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // Returns the URL of path on this server, as ServiceHost.url builds it.
        return ServiceHost.url(server, path);
    }
}
