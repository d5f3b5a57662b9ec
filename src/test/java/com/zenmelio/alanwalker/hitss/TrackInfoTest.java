/*
 * Checks the Track info flow under Robolectric, with a loopback HTTP server answering a stream's
 * status-page request and the shadow metadata retriever answering for files. setUp starts the
 * server, whose handler waits on hold and then sends page, maps asset descriptors to
 * "asset@offset" data-source names, and only then builds a ServiceHost so statics are reset. Tests
 * register metadata or exceptions for a data source and pick group 6 on a list row. They then call
 * finish on the screen's task, so its background work and posted result run before the info
 * dialog's views are read.
 */
package com.zenmelio.alanwalker.hitss;

import static com.zenmelio.alanwalker.hitss.ServiceHost.choose;
import static com.zenmelio.alanwalker.hitss.ServiceHost.idle;
import static com.zenmelio.alanwalker.hitss.ServiceHost.shown;
import static com.zenmelio.alanwalker.hitss.ServiceHost.url;
import static com.zenmelio.alanwalker.hitss.ServiceHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * "Track info" from the context menu, through the screens as the app starts them: dialog 3
 * while the task runs, then dialog 2 with the track's metadata or the stream server's figures.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Asset folder of the first screen's tracks; the trailing slash lets file names be appended.
     */
    private static final String FOLDER_030 = "Audio556030/playlist_998982_779295_556030/";
    /**
     * The info text joins its lines with the platform separator, so the expected strings do too.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * Started in setUp and stopped in tearDown; every path gets the same answer.
     */
    private HttpServer server;
    /** The body the test server sends for /7.html. */
    private volatile String page;
    /** The server answers once this is counted down. */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    /**
     * Built in setUp for its constructor's reset; only the second screen's test runs its services.
     */
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        // Every request waits up to ten seconds on hold, continuing on timeout, then sends page as
        // UTF-8 with status 200.
        server = ServiceHost.serve(exchange -> {
            try {
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupt is wrapped in one.
                throw new IOException(e);
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // An asset opens as the resource APK's descriptor at the asset's offset, so the offset
        // names the data source the metadata is registered for.
        DataSource.setFileDescriptorTransform((FileDescriptor fd, long offset) -> "asset@" + offset);
        // Built after the server and transform are in place.
        host = new ServiceHost();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Opens the asset's descriptor to read its start offset, giving the same name the transform
     * produces when the screen opens that asset.
     */
    private static String assetSource(String path) throws Exception {
        try (AssetFileDescriptor descriptor = app().getAssets().openFd(path)) {
            return "asset@" + descriptor.getStartOffset();
        }
    }

    /**
     * Chooses "Track info" (group 6) for the track at position. Dialog 3 shows at once; the main
     * looper is not idled, so a task's result waits for finish().
     */
    private static void chooseTrackInfo(Activity screen, int position) {
        choose(screen, 6, position);
    }

    /** Waits for the task's background work, if any, then runs what is posted to the main thread. */
    private static void finish(PendingTask task) throws Exception {
        // A null task is allowed; then only the main looper is idled.
        if (task != null) {
            // A bounded wait for the background work; its result reaches the screen only through
            // the idle below.
            task.get(10, TimeUnit.SECONDS);
        }
        idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean visible(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void assetTrackInfoShowsItsArtistAndAlbum() throws Exception {
        // The data-source name the retriever will see for track1.wav, so the metadata below
        // applies to row 0.
        String source = assetSource(FOLDER_030 + "track1.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low C");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        Audio556030 screen = Robolectric.buildActivity(Audio556030.class).setup().get();

        chooseTrackInfo(screen, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Dialog 3 is a ProgressDialog and is already showing before the looper runs.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        finish(screen.currentTask);

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Low C", text(info, R.id.title_text));
        assertEquals("Tone Band", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        // Asset metadata without a year shows neither the year rows nor the stream figures.
        assertFalse(visible(info, R.id.year_heading) || visible(info, R.id.year_text) || visible(info, R.id.shoutcast_text));
        // The description comes from the item itself, not from the metadata.
        assertEquals("A short low tone.", text(info, R.id.description_text));
    }

    @Test
    public void liveStreamInfoShowsTheServerFiguresAlsoAfterRotation() throws Exception {
        // The fields map to the figures below: 12 listeners, 40 peak, 100 max, 9 unique, 128 kbps;
        // everything after the sixth comma, its comma included, is the song.
        page = "<html><body>12,1,40,100,9,128,Tone Band - Low C, live</body></html>";
        ActivityController<Audio556030> controller = Robolectric.buildActivity(Audio556030.class).setup();
        AudioItem stream = shown(controller.get(), 0);
        stream.type = AudioItem.Type.LIVE;
        // The server answers every path with page, whatever path the task asks for.
        stream.uri = url(server, "/;stream.mp3");

        chooseTrackInfo(controller.get(), 0);
        finish(controller.get().currentTask);

        Dialog info = ShadowDialog.getLatestDialog();
        String figures = "Server is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps";
        // The title shows the item's own title, a blank line, then the song from the page.
        assertEquals("Low Tone" + NL + NL + "Tone Band - Low C, live", text(info, R.id.title_text));
        assertEquals(figures, text(info, R.id.shoutcast_text));
        // The artist row is hidden for a stream.
        assertFalse(visible(info, R.id.artist_text));

        // Rotation: the values travel in the saved state. Robolectric keeps its own dialog table
        // and restores no managed dialog, so dialog 2 is shown again as Android's restore does.
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // setup(saved) passes the bundle through create and restoreInstanceState, as a recreated
        // activity gets it.
        Audio556030 rotated = Robolectric.buildActivity(Audio556030.class).setup(saved).get();
        rotated.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        // A new dialog object, with the showing flag restored to true.
        assertTrue(restored != info && rotated.showingTrackInfo);
        assertEquals(figures, text(restored, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        page = "12,1,40,100,9,128,Song";
        // The server holds its answer until countDown, so the task is still running when it is
        // cancelled.
        hold = new CountDownLatch(1);
        Audio556030 screen = Robolectric.buildActivity(Audio556030.class).setup().get();
        AudioItem stream = shown(screen, 0);
        stream.type = AudioItem.Type.LIVE;
        stream.uri = url(server, "/stream");
        chooseTrackInfo(screen, 0);
        // Kept here, because the screen drops its reference on cancel.
        PendingTask task = screen.currentTask;

        // cancel, not dismiss, so the dialog's cancel listener runs.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(task.isCancelled());
        assertNull(screen.currentTask);
        assertNull(screen.pendingItem);
        // Once the page arrives, the cancelled task's result is not delivered: no info dialog.
        hold.countDown();
        // Polls while the background thread finishes; each round's idle runs anything the task
        // posted.
        waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(screen.trackInfoView);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void unreadableAssetsShowTheItemsOwnFields() throws Exception {
        // track3.wav, row 2, throws when its metadata is read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(assetSource(FOLDER_030 + "track3.wav")),
                new IllegalArgumentException("unreadable"));
        Audio556030 screen = Robolectric.buildActivity(Audio556030.class).setup().get();
        // Row 0 now names an asset that does not exist, so opening it fails.
        shown(screen, 0).uri = "missing.wav";
        String[] titles = {"Low Tone", "Middle Tone", "High Tone"};

        // 0: the asset can't be opened; 1: it has no metadata (a null result); 2: it can't be read.
        for (int position = 0; position < 3; position++) {
            // Robolectric's showDialog prepares a dialog only when it creates it.
            screen.removeDialog(2);
            chooseTrackInfo(screen, position);
            finish(screen.currentTask);
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            // Each row falls back to its own title, with the artist and album rows hidden and the
            // description shown.
            assertEquals(titles[position], text(info, R.id.title_text));
            assertFalse(visible(info, R.id.artist_text) || visible(info, R.id.album_text));
            assertTrue(visible(info, R.id.description_text));
        }
    }

    @Test
    public void sevenHtmlThatIsShortNotNumericOrUnreachableGivesEmptyDetails() throws Exception {
        // Binds a free loopback port and closes it, so a connection there is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int closedPort = closed.getLocalPort();
        closed.close();
        String served = url(server, "/stream");
        // Six fields with no song, a non-numeric peak, and a refused connection.
        String[][] cases = {
                {"<html><body>12,1,40,100,9,128</body></html>", served},
                {"<html><body>12,1,forty,100,9,128,Song</body></html>", served},
                {"", "http://127.0.0.1:" + closedPort + "/stream"}};
        for (String[] c : cases) {
            page = c[0];
            // A one-element array lets the callback lambda store what it receives.
            TrackDetails[] delivered = new TrackDetails[1];
            ShoutcastInfoTask task = new ShoutcastInfoTask(details -> delivered[0] = details);
            // Run directly, with no screen involved.
            task.execute(new String[]{c[1]});
            finish(task);
            // Compared by identity, so the task must deliver the very object empty() returns; the
            // page text is the failure message.
            assertSame(c[0], TrackDetails.empty(), delivered[0]);
        }
    }

    @Test
    public void secondScreenShowsAStreamsMetadata() throws Exception {
        // This screen keeps its task in pendingTask rather than currentTask.
        Audio556033 screen = Robolectric.buildActivity(Audio556033.class).setup().get();
        // Runs the intents this screen started before its list is read.
        host.runStartedServices();
        AudioItem remote = shown(screen, 1);
        remote.type = AudioItem.Type.REMOTE;
        remote.uri = url(server, "/track2.mp3");
        remote.description = "Remote copy";
        // A remote item's data source is its URL string, so the metadata is keyed by uri.
        ShadowMediaMetadataRetriever.addMetadata(remote.uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(remote.uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        chooseTrackInfo(screen, 1);
        finish(screen.pendingTask);

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone Band", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        // No album was registered, so that row is hidden.
        assertFalse(visible(info, R.id.album_text));
        // The description comes from the item's field that the test set.
        assertEquals("Remote copy", text(info, R.id.description_text));
    }
}
