/*
 * Runs each request on the IntentService worker thread, one intent at a time. onHandleIntent reads
 * the track, folder and sound type from the extras, picks the matching public folder and
 * MediaStore flag, and has copyTrack stream the bytes from an asset or URL into that folder. It
 * then swaps in a fresh MediaStore row for the copied file, sets that row as the system default
 * and reports through sendResult. The local file and the inserted URI are the state the failure
 * path checks to decide what to undo.
 */
package com.zenmelio.alanwalker.hitss;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * IntentService that makes a track the default ringtone, notification sound or alarm sound. The
 * track is copied into the shared Ringtones, Notifications or Alarms folder, registered with the
 * MediaStore as that kind of sound and set as the default for its type. The outcome goes out as
 * the local broadcast RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and broadcast action carries this prefix, so senders and receivers must use
     * the full prefixed strings.
     */
    private static final String PREFIX = "com.zenmelio.alanwalker.hitss.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    /**
     * The name labels the worker thread that runs onHandleIntent.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * The type is RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). Any
     * failure, from opening the track to setting the default, sends ERROR, and a copy that was
     * not registered is removed again.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item leaves null here; item.uri then throws inside the try below, which ends
        // in ERROR.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type counts as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directory;
        String flag;
        // Any value other than notification or alarm gets the Ringtones folder and the IS_RINGTONE
        // flag, yet the raw type is still what goes to setActualDefaultRingtoneUri.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
        }

        File file = null;
        Uri uri = null;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is not checked; a folder that can't be made shows up as an
            // exception when the file is opened for writing, which ends in ERROR.
            dir.mkdirs();
            // The copy is named after the last segment of the track URI, so "music/song.mp3"
            // becomes song.mp3, and a second track with the same last segment overwrites it.
            file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            copyTrack(item, folder, file);

            String path = file.getAbsolutePath();
            // The path picks the MediaStore table, internal or external, that both the delete and
            // the insert below use.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // A row left by an earlier copy to the same path is replaced.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{path});
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.ARTIST, item.artist);
            // The MIME type is guessed from the file extension and is null for an extension it
            // doesn't know.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(flag, true);
            // uri stays null until the insert succeeds; the catch block relies on that to tell an
            // unregistered copy from a registered one.
            uri = getContentResolver().insert(contentUri, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + path);
            }
            // If this throws, uri is already set, so the copy and its MediaStore row are kept
            // while ERROR is still sent.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendResult(BROADCAST_RINGTONE_SET);
        } catch (Exception e) {
            e.printStackTrace();
            // Only a copy that never got a MediaStore row is deleted, including a partly written
            // one from a failed download.
            if (file != null && uri == null) {
                file.delete();
            }
            sendResult(BROADCAST_ERROR);
        }
    }

    /**
     * Assets are opened relative to the playlist folder (an empty or null folder uses the URI
     * alone); anything else is downloaded from its URL.
     */
    private void copyTrack(AudioItem item, String folder, File file) throws IOException {
        // Stays null for assets and is set only for downloads, so the finally block knows whether
        // there is a connection to close.
        HttpURLConnection connection = null;
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        } else {
            // The cast assumes an http or https URL; any other scheme throws ClassCastException
            // here, which the caller turns into ERROR.
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            in = connection.getInputStream();
        }
        try {
            // The output is opened only after the input, and the outer finally still closes the
            // input if opening the file fails.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendResult(String action) {
        // The default category is added to the broadcast, and delivery goes only to receivers
        // registered with this process's LocalBroadcastManager.
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
