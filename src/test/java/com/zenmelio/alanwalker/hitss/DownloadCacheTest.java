/*
 * Exercises AudioCacheService end to end against a local HttpServer whose handler varies by path:
 * /gone.mp3 fails with 500, /page.mp3 claims to be HTML, /slow.mp3 sends one chunk and then waits
 * on a latch, and any other path gets the full song. ServiceHost starts the services, runs the
 * ones queued by startService on demand and records the cache's broadcasts into a list that each
 * test reads through actions(). Tests either drive the cache from a screen's context menu with a
 * playlist injected by reflection, or call the service directly. They then check files on disk,
 * item statuses, broadcasts, foreground state and which services were started next.
 */
package com.zenmelio.alanwalker.hitss;

import static com.zenmelio.alanwalker.hitss.ServiceHost.choose;
import static com.zenmelio.alanwalker.hitss.ServiceHost.idle;
import static com.zenmelio.alanwalker.hitss.ServiceHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The download cache, driven from the screens' context menu and through
 * AudioCacheService as the app calls it, downloading from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {

    /**
     * The shared cache file name; tests check it both on disk and as the key of the in-memory
     * registry.
     */
    private static final String SHARED = "audio_cache.dat";
    /**
     * Prefix of the cache's broadcast actions; the assertions compare only the part after it.
     */
    private static final String CACHE = "com.zenmelio.alanwalker.hitss.AudioCache.broadcast.";
    /**
     * 3000 bytes of the value 7, filled in setUp and served whole or, for /slow.mp3, as a
     * 1000-byte CHUNK followed by the remaining 2000 bytes.
     */
    private static final byte[] SONG = new byte[3000];
    private static final int CHUNK = 1000;

    /**
     * Holds back the rest of /slow.mp3 until a test counts it down; tearDown always counts it
     * down, so a waiting handler does not stall server shutdown.
     */
    private final CountDownLatch slowRest = new CountDownLatch(1);
    /**
     * Gets the Accept header of every request, so its size is the number of fetches the server
     * saw.
     */
    private final List<String> accepts = new ArrayList<>();
    /**
     * Filled by the ServiceHost recorder and cleared by tests to drop broadcasts sent during
     * setup.
     */
    private List<Intent> broadcasts;
    private HttpServer server;
    private Application app;
    private ServiceHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(SONG, (byte) 7);
        server = ServiceHost.serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            if (path.equals("/gone.mp3")) {
                // A length of -1 means no response body, only the 500 status.
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().add("Content-Type",
                    path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length of 3000 tells the downloader the total size, which the cancel
            // test reads back as the notification's progress maximum.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/slow.mp3")) {
                    out.write(SONG, 0, CHUNK);
                    out.flush();
                    // Waits up to ten seconds for the latch; on timeout the rest is sent anyway.
                    slowRest.await(10, TimeUnit.SECONDS);
                    out.write(SONG, CHUNK, SONG.length - CHUNK);
                } else {
                    out.write(SONG);
                }
            } catch (InterruptedException e) {
                // An interrupted wait fails the exchange with an unchecked exception, since the
                // handler may only throw IOException.
                throw new RuntimeException(e);
            }
        });
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost();
        // The service instance that tests call directly; record subscribes to the eight cache
        // actions a test may see.
        cache = host.service(AudioCacheService.class);
        broadcasts = host.record(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE",
                CACHE + "LOADED", CACHE + "SAVED", CACHE + "CANCELLED", CACHE + "ERROR", CACHE + "DELETED");
    }

    @After
    public void tearDown() {
        slowRest.countDown();
        // Stops with no delay, after the latch release above has let any blocked handler finish.
        server.stop(0);
    }

    private String url(String path) {
        return ServiceHost.url(server, path);
    }

    private List<String> actions() {
        return ServiceHost.names(broadcasts);
    }

    /** Gives the screen a playlist of remote tracks, one per path. */
    private Playlist usePlaylist(Activity screen, String... paths) throws Exception {
        String[] uris = new String[paths.length];
        String[] types = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            uris[i] = url(paths[i]);
            types[i] = "remote";
        }
        // The screen's private playlist field is replaced by reflection; the same URL array goes
        // in for the first three expand arguments, and every track is typed "remote".
        Field field = screen.getClass().getDeclaredField("playlist");
        field.setAccessible(true);
        Playlist playlist = new Playlist.PlaylistExpander("test", "Test").expand(uris, uris, uris, types).build();
        field.set(screen, playlist);
        return playlist;
    }

    /**
     * Broadcasts are cleared only after the screen's own start-up services have run, so each test
     * sees just the actions its menu choice causes.
     */
    private Audio556030 screenWith(String... paths) throws Exception {
        Audio556030 screen = Robolectric.buildActivity(Audio556030.class).setup().get();
        host.runStartedServices();
        usePlaylist(screen, paths);
        broadcasts.clear();
        return screen;
    }

    /** Download from the menu caches the track and saves the cache; delete removes the file. */
    @Test
    public void downloadFromTheMenuCachesTheTrackAndDeleteRemovesIt() throws Exception {
        Audio556030 screen = screenWith("/song.mp3");
        choose(screen, 12, 0);
        // Runs the services the menu choice queued, so the download has finished before the checks
        // below.
        host.runStartedServices();

        String uri = url("/song.mp3");
        File file = new File(cache.getCachePath(uri));
        assertTrue(Arrays.equals(SONG, Files.readAllBytes(file.toPath())));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getCacheItem(uri).status);
        assertEquals("audio/*", accepts.get(0));
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), actions());
        // After the last download, the cache service leaves the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Reading the map back from the file shows that the saved cache holds the track.
        assertTrue(AudioCacheMap.read(app, SHARED).isCached(uri));

        choose(screen, 19, 0);
        // The deletion is checked only once DELETED has arrived, because it isn't finished when
        // choose returns.
        waitUntil(() -> actions().contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // Deleting leaves the item in the map with status READY instead of removing it.
        assertEquals(CacheItem.CacheItemStatus.READY, cache.getCacheItem(uri).status);
    }

    @Test
    public void downloadAndPlayStartsTheTrackWhenItIsCached() throws Exception {
        Audio556030 screen = Robolectric.buildActivity(Audio556030.class).setup().get();
        host.runStartedServices();
        // The player holds the screen's list, as the screen hands it over once bound.
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(usePlaylist(screen, "/gone.mp3", "/song.mp3"));
        // Every media source reports a duration of 2000 ms and no preparation delay, so the player
        // can start the cached file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Position 1 is /song.mp3; the track at position 0 points at the failing /gone.mp3.
        choose(screen, 11, 1);
        host.runStartedServices();

        assertTrue(cache.isCached(url("/song.mp3")));
        assertTrue(player.isPlaying());
        // The player moved to the chosen track and plays it from the cache rather than streaming
        // it.
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertEquals(url("/song.mp3"), player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsTheRunningDownloadAfterItShowedProgress() throws Exception {
        Audio556030 screen = screenWith("/slow.mp3");
        String uri = url("/slow.mp3");
        choose(screen, 12, 0);
        // The downloader runs on its own worker thread, as on a phone.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // Start ids 1 and 2 go to the two started intents in the order the menu choices queued
        // them.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress above zero means the first 1000 bytes have arrived while the handler still
        // holds back the rest.
        waitUntil(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        // The maximum equals the 3000 bytes the server declared.
        assertEquals(SONG.length, shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADING, cache.getCacheItem(uri).status);

        choose(screen, 13, 0);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releasing the rest lets the blocked read return, so the downloader can act on the cancel
        // request.
        slowRest.countDown();
        waitUntil(() -> cache.getCacheItem(uri).status == CacheItem.CacheItemStatus.CANCELLED);
        String path = cache.getCachePath(uri);
        // Neither the finished file nor the .part file written during the download may remain.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
        assertFalse(cache.isCached(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void savedCacheIsLoadedByTheNextService() throws Exception {
        String uri = url("/song.mp3");
        // Services started by switching to the shared file run before the item is changed.
        cache.setCurrentFile(SHARED);
        host.runStartedServices();
        cache.setItemPinned(uri, true);
        cache.setItemStatus(uri, CacheItem.CacheItemStatus.QUEUED);
        // The save is requested by sending the SAVE_CACHE action straight to onStartCommand.
        cache.onStartCommand(new Intent("com.zenmelio.alanwalker.hitss.AudioCache.action.SAVE_CACHE"), 0, 1);
        host.runStartedServices();
        assertTrue(actions().contains("SAVED"));

        // A new process: the registry is empty and the file is all there is.
        cache = host.restart(AudioCacheService.class);
        // Dropping the registry entry forces the new service to read SHARED from disk instead of
        // reusing the old map.
        AudioCacheService.putCacheMap(SHARED, null);
        cache.setCurrentFile(SHARED);
        host.runStartedServices();
        assertTrue(actions().contains("LOADED"));
        assertTrue(cache.isCached(uri));
        // Both the pinned entry and its QUEUED status survive the save and load.
        assertEquals(CacheItem.CacheItemStatus.QUEUED, cache.getCacheItem(uri).status);
    }

    @Test
    public void screenCacheFileIsMergedIntoTheSharedOneAndRetired() throws Exception {
        String uri = url("/song.mp3");
        // The per-screen file of Audio556033 holds one DOWNLOADED entry.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);
        old.write(app, "Audio556033_cache.dat");

        // Opening that screen is what triggers the merge into the shared map.
        Robolectric.buildActivity(Audio556033.class).setup();
        host.runStartedServices();
        assertTrue(cache.hasItem(uri));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getCacheItem(uri).status);
        // The service's map is the very object registered under SHARED, not a copy.
        assertSame(cache.cacheMap, AudioCacheService.getCacheMap(SHARED));
        // The old file is removed in the background, so the test waits for it to disappear.
        waitUntil(() -> !app.getFileStreamPath("Audio556033_cache.dat").exists());
        // The retired file is remembered in preferences as "notfound_" followed by its name.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_Audio556033_cache.dat", false));
    }

    @Test
    public void unacceptableTypeAndServerErrorEndInError() throws Exception {
        cache.setCurrentFile(SHARED);
        host.runStartedServices();
        broadcasts.clear();
        // Both downloads are queued before either runs, so they run in this order.
        cache.queueDownload(url("/page.mp3"));
        cache.queueDownload(url("/gone.mp3"));
        host.runStartedServices();

        for (String path : new String[] {"/page.mp3", "/gone.mp3"}) {
            assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getCacheItem(url(path)).status);
            assertFalse(new File(cache.getCachePath(url(path))).exists());
        }
        List<String> messages = new ArrayList<>();
        for (Intent intent : broadcasts) {
            messages.add(intent.getStringExtra("com.zenmelio.alanwalker.hitss.extra.FILE"));
        }
        // Each download is expected to send two broadcasts, so entries 1 and 3 carry the second of
        // each: the page's message names text/html and the other names status 500. The list itself
        // serves as the failure message.
        assertTrue(messages.toString(), messages.get(1).contains("text/html") && messages.get(3).contains("500"));
    }

    @Test
    public void cachedFileIsNotFetchedAgainUnlessItIsGone() throws Exception {
        String uri = url("/song.mp3");
        cache.setCurrentFile(SHARED);
        cache.queueDownload(uri);
        host.runStartedServices();
        File file = new File(cache.getCachePath(uri));
        broadcasts.clear();

        cache.queueDownload(uri);
        idle();
        // With the file still on disk, only ALREADY_IN_CACHE is sent and the status goes back to
        // READY.
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), actions());
        assertEquals(CacheItem.CacheItemStatus.READY, cache.getCacheItem(uri).status);
        // No download starts; the request ends at once, saving the changed status.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The only service started is AudioCacheSaver; the null that follows shows that no
        // FileDownloader was queued.
        assertEquals(AudioCacheSaver.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        // With the file gone, the same request downloads again, giving a second Accept entry.
        assertTrue(file.delete());
        cache.queueDownload(uri);
        host.runStartedServices();
        assertTrue(file.exists());
        assertEquals(2, accepts.size());
    }

    @Test
    public void foregroundEndsAndCacheIsSavedWhenTheLastDownloadEnds() throws Exception {
        cache.setCurrentFile(SHARED);
        host.runStartedServices();
        cache.queueDownload(url("/song.mp3"));
        cache.queueDownload(url("/gone.mp3"));
        // runNextStartedService runs one queued service and reports whether there was one; after
        // the first download the second is still pending, so the foreground stays.
        assertTrue(host.runNextStartedService());
        assertFalse(shadowOf(cache).isForegroundStopped());

        assertTrue(host.runNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals(AudioCacheSaver.class.getName(),
                shadowOf(app).peekNextStartedService().getComponent().getClassName());
        host.runStartedServices();
        assertTrue(app.getFileStreamPath(SHARED).exists());
    }

    /**
     * A download that fails after the service moved to a cache file without its track, or one
     * that can not start offline, still leaves the foreground.
     */
    @Test
    public void foregroundEndsForDownloadsTheCurrentMapDoesNotHold() throws Exception {
        cache.setCurrentFile(SHARED);
        host.runStartedServices();
        String gone = url("/gone.mp3");
        cache.queueDownload(gone);
        // Switching files before the queued download runs leaves it outside the current map; its
        // failure must still clear the pending state and end the foreground.
        cache.setCurrentFile("other.dat");
        host.runStartedServices();
        assertFalse(cache.isPending(gone));
        assertTrue(shadowOf(cache).isForegroundStopped());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, queueDownload refuses at once and returns false, yet the
        // foreground is still left.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.queueDownload(url("/song.mp3")));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cacheSyncKeepsRequeuesAndStops() throws Exception {
        ActivityController<Audio556030> controller = Robolectric.buildActivity(Audio556030.class).setup();
        host.runStartedServices();
        String[] paths = {"/a.mp3", "/b.mp3", "/c.mp3", "/d.mp3"};
        usePlaylist(controller.get(), paths);
        // Pausing and stopping first lets the restart below run the screen's sync on return.
        controller.pause().stop();
        String a = url(paths[0]), b = url(paths[1]), c = url(paths[2]), d = url(paths[3]);
        // a is kept but its file is gone; b is downloaded and its file is there; c is queued; d
        // is marked playing but the player is on another playlist.
        cache.setItemPinned(a, true);
        // b gets a file name and an empty file in the cache directory, so its cache path really
        // exists.
        cache.cacheMap.setFilename(b, "b.mp3");
        new File(cache.cacheMap.getDirectory()).mkdirs();
        assertTrue(new File(cache.getCachePath(b)).createNewFile());
        cache.setItemStatus(b, CacheItem.CacheItemStatus.DOWNLOADED);
        cache.setItemStatus(c, CacheItem.CacheItemStatus.QUEUED);
        cache.setItemStatus(d, CacheItem.CacheItemStatus.PLAYING);

        controller.restart();
        // The sync is done once d, left PLAYING while the player is on another playlist, has been
        // set to STOPPED.
        waitUntil(() -> cache.getCacheItem(d).status == CacheItem.CacheItemStatus.STOPPED);
        // a is pinned but has no file, so it does not count as cached.
        assertFalse(cache.isCached(a));
        assertTrue(cache.isCached(b));
        Intent started;
        List<String> downloads = new ArrayList<>();
        // Drains every started service, keeping the source URI of each FileDownloader intent; only
        // c's download should be there.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                downloads.add(started.getStringExtra("com.zenmelio.alanwalker.hitss.extra.FROM_URI"));
            }
        }
        assertEquals(Arrays.asList(c), downloads);
    }
}
