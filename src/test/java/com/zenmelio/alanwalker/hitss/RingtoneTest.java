/*
 * Drives the Audio556030 screen's track context menu under Robolectric and checks what reaches
 * SetRingtoneService and what that service leaves behind. Each test gets a fresh ServiceHost, a
 * fake media provider and a recorder for the service's RINGTONE_SET and ERROR local broadcasts,
 * all set up before the screen is built. Menu picks go through choose, which idles the main looper
 * so toasts, dialogs and started intents are visible. host.runStartedServices then runs the
 * service's intents on the test thread, so provider rows, copied files and default sound URIs can
 * be asserted straight after.
 */
package com.zenmelio.alanwalker.hitss;

import static com.zenmelio.alanwalker.hitss.ServiceHost.idle;
import static com.zenmelio.alanwalker.hitss.ServiceHost.shown;
import static com.zenmelio.alanwalker.hitss.ServiceHost.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound from the screen's context
 * menu, its checks and permission flows, and SetRingtoneService's copy, MediaStore entry, default
 * and reply broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The storage permission the screen asks for; tests either grant it up front or answer the
     * request through answerStorageRequest.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Prefix of SetRingtoneService's extra keys and broadcast actions; ServiceHost.names strips
     * everything up to the last dot, leaving RINGTONE_SET or ERROR.
     */
    private static final String PREFIX = "com.zenmelio.alanwalker.hitss.SetRingtoneService.";
    /**
     * Asset folder of the screen's tracks; the service gets it as AUDIO_FOLDER, and the first test
     * reads track1.wav from it to compare bytes.
     */
    private static final String FOLDER = "Audio556030/playlist_998982_779295_556030";

    /** Stands in for the phone's media provider: keeps the inserted rows, answers their MIME type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Copies of every inserted row in insert order; the row with id n is at index n - 1, which
         * getType and the tests' rows.get(0) rely on.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Copied, so later changes the caller makes to its ContentValues do not alter the
            // recorded row.
            rows.add(new ContentValues(values));
            // The id is the new row count: the first insert answers .../1 and the second .../2,
            // which is why the tests expect id 1 in the default sound URIs.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Maps the id back to a list index (id 1 gives rows.get(0)); an id that was never
            // inserted throws IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per test, registered in setUp under the "media" authority so MediaStore inserts
     * land in its rows.
     */
    private final MediaProvider media = new MediaProvider();
    /**
     * Filled by the receiver that host.record registers; read only after runStartedServices has
     * idled the looper.
     */
    private List<Intent> replies;
    private ServiceHost host;
    private Audio556030 screen;

    @Before
    public void setUp() throws Exception {
        // Built first, because its constructor drops the broadcast manager and clears static
        // caches; a recorder or screen created earlier would be cut off.
        host = new ServiceHost();
        // Allowed by default, so only the permission test meets the settings-screen flow.
        allowWriteSettings(true);
        // Mounted by default; the refusal test switches it to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MediaStore URIs use the "media" authority, so the service's inserts and MIME lookups
        // reach this provider.
        ShadowContentResolver.registerProviderInternal("media", media);
        // Registered after the host reset, so it lives on the manager the service will broadcast
        // through.
        replies = host.record(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
        screen = Robolectric.buildActivity(Audio556030.class).setup().get();
        // Drains the intents the screen started while being built, so each test's started-service
        // checks see only what its own menu pick started.
        host.runStartedServices();
    }

    @Test
    public void ringtoneFromTheMenuIsACopyOfTheAssetTrack() throws Exception {
        // With storage granted and write-settings allowed, the pick starts the service directly,
        // with no dialog.
        shadowOf(app).grantPermissions(STORAGE);
        // Group 1 is the ringtone entry; position 0 is the first shown track, track1.wav titled
        // "Low Tone".
        choose(1, 0);
        // peek leaves the intent queued, so runStartedServices below still runs it.
        assertEquals(SetRingtoneService.class.getName(),
                shadowOf(app).peekNextStartedService().getComponent().getClassName());
        host.runStartedServices();

        assertEquals("[RINGTONE_SET]", ServiceHost.names(replies).toString());
        ContentValues row = media.rows.get(0);
        // The default ringtone must point at the inserted row: the content URI for the copy's path
        // with id 1, the first insert's id.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        String path = row.getAsString(MediaStore.MediaColumns.DATA);
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(path), 1), ringtone);
        File copy = new File(path);
        // The copy sits directly in the public Ringtones directory, not in a subfolder.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                copy.getParentFile());
        // Byte-for-byte equal to the asset the row was chosen from.
        try (InputStream asset = app.getAssets().open(FOLDER + "/track1.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        assertEquals("Low Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
    }

    @Test
    public void liveStreamAndMissingStorageAreRefusedWithTheirToasts() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // The shipped list holds no live stream, so its first track is made one.
        AudioItem item = shown(screen, 0);
        item.type = AudioItem.Type.LIVE;
        // Group 2 is the notification sound; a live track is refused with a toast naming that
        // sound type.
        choose(2, 0);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // Back to an asset track, so the next refusal comes from the storage check and not from
        // the stream check.
        item.type = AudioItem.Type.ASSET;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Group 3 is the alarm sound, now with storage removed.
        choose(3, 0);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Neither refusal started the service; setUp had already drained the screen's own starts.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Write-settings goes through the settings screen (request 50), then storage through the
     * permission request: a denial drops the job, a grant starts the service with the sound type.
     */
    @Test
    public void missingPermissionsAreRequestedAndTheirAnswersFollowed() throws Exception {
        ShadowActivity activity = shadowOf(screen);
        // Write-settings denied, so the pick first shows a dialog whose positive button opens the
        // settings screen.
        allowWriteSettings(false);
        // Group 1 on position 1, the second track (track2.wav).
        choose(1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Read with peek, then consumed with get, so answerStorageRequest later takes the
        // permission request and not this entry.
        Intent settings = activity.peekNextStartedActivityForResult().intent;
        assertEquals(50, activity.getNextStartedActivityForResult().requestCode);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // Granted before the result comes back, so the screen's recheck passes and it moves on to
        // the storage request.
        allowWriteSettings(true);
        activity.receiveResult(settings, Activity.RESULT_OK, null);
        // The storage request uses the menu group as its request code: 1 here, 3 for the alarm
        // pick below.
        assertEquals(1, activity.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{STORAGE}, activity.getLastRequestedPermission().requestedPermissions);
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        // A denial drops the job: nothing was started.
        assertNull(shadowOf(app).getNextStartedService());

        // Write-settings is still allowed, so the alarm pick goes straight to the storage request.
        choose(3, 1);
        assertEquals(3, activity.getLastRequestedPermission().requestCode);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        Intent started = shadowOf(app).getNextStartedService();
        // The started intent carries the sound type, the chosen item and its asset folder.
        assertEquals(RingtoneManager.TYPE_ALARM, started.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
        assertEquals("track2.wav", ((AudioItem) started.getParcelableExtra(PREFIX + "AUDIO_ITEM")).uri);
        assertEquals(FOLDER, started.getStringExtra(PREFIX + "AUDIO_FOLDER"));
    }

    /**
     * A remote file is downloaded into the Notifications folder and becomes the notification sound;
     * a copy that fails (the server answers 404) sends ERROR and sets nothing.
     */
    @Test
    public void remoteTrackIsDownloadedAndAFailedCopySendsError() throws Exception {
        // The bytes served at /tone.wav; any other path gets a 404.
        final byte[] tone = "RIFF fake tone".getBytes("US-ASCII");
        HttpServer server = ServiceHost.serve(exchange -> {
            if (exchange.getRequestURI().getPath().equals("/tone.wav")) {
                exchange.sendResponseHeaders(200, tone.length);
                exchange.getResponseBody().write(tone);
            } else {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        try {
            // Started straight on the application, bypassing the screen; run in start order, so
            // the replies come as RINGTONE_SET and then ERROR.
            app.startService(serviceIntent(new AudioItem(url(server, "/tone.wav"), AudioItem.Type.REMOTE, "Tone", null),
                    RingtoneManager.TYPE_NOTIFICATION));
            app.startService(serviceIntent(new AudioItem(url(server, "/missing.wav"), AudioItem.Type.REMOTE, "Gone", null),
                    RingtoneManager.TYPE_ALARM));
            host.runStartedServices();
        } finally {
            // Stopped in finally, so a failing run still frees the port.
            server.stop(0);
        }
        assertEquals("[RINGTONE_SET, ERROR]", ServiceHost.names(replies).toString());
        // Only the successful download was inserted.
        assertEquals(1, media.rows.size());
        File copy = new File(media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        // Saved under the URL's file name in the public Notifications directory.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "tone.wav"), copy);
        assertArrayEquals(tone, Files.readAllBytes(copy.toPath()));
        assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        // Id 1 from the fake provider's first insert.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION)
                .toString().endsWith("/1"));
        // The failed alarm copy set no default and left no file behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "missing.wav").exists());
    }

    /** The switch the system's write-settings screen turns for the app. */
    private void allowWriteSettings(boolean allowed) {
        // Sets the app-op for this process's uid and package; MODE_ERRORED is the denied state.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the screen's pending permission request as the system's permission dialog does. */
    private void answerStorageRequest(int result) {
        // Takes the permission activity Robolectric recorded for the request, emptying that queue
        // for later checks.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Names and results travel as parallel arrays, one entry each for the single storage
        // permission.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        // Idled, so the screen's handling of the answer runs before the caller asserts.
        idle();
    }

    /**
     * Picks a menu item, then idles, so the resulting toast, dialog or service start is visible.
     */
    private void choose(int group, int position) {
        ServiceHost.choose(screen, group, position);
        idle();
    }

    private Intent serviceIntent(AudioItem item, int type) {
        // The same three extras the screen puts on its start intent; remote items are fetched by
        // URL, so the folder is left empty.
        return new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "").putExtra(PREFIX + "RINGTONE_TYPE", type);
    }
}
