/*
 * Runs each queued download on the IntentService's single worker thread. It checks for a cancel,
 * skips the work when the target exists, connects over HTTP, rejects non-2xx replies and listed
 * MIME types, then streams into TO_PATH plus ".part" and renames that into place. A CANCEL intent
 * has two paths: onStartCommand records it at once on the calling thread, where a running loop can
 * see it, and onHandleIntent later removes it in queue order. Every outcome is a local broadcast
 * built by result, so receivers match it to its request by FROM_URI and TO_PATH.
 */
package com.zenmelio.alanwalker.hitss;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one intent at a time, and reports each step as a
 * local broadcast "…FileDownloader.broadcast." DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR. Every broadcast carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME; DOWNLOADED also
 * carries AUTOPLAY and AUTOPLAY_INTENT back.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.zenmelio.alanwalker.hitss.extra.";
    private static final String BROADCAST = "com.zenmelio.alanwalker.hitss.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.zenmelio.alanwalker.hitss.FileDownloader.action.CANCEL";

    /**
     * Cancel requests by uri, each with its TIMESTAMP. onStartCommand records them as they arrive,
     * while a download may be running on the worker thread; a download whose own TIMESTAMP is not
     * later stops. A request is dropped when its intent's turn comes, after every download queued
     * before it has run.
     */
    private final Map<String,Long> cancels = new ConcurrentHashMap<>();

    /**
     * The name labels the worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // A cancel without TIMESTAMP uses its arrival time, so it stops every download
                // stamped no later. A newer cancel for the same uri overwrites the older one.
                cancels.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // CANCEL intents are still queued, so onHandleIntent can drop the record after the
        // downloads queued ahead of it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancels.get(uri);
        // Example: a download stamped 1000 is stopped by a record of 1200 or of 1000, while a
        // retry stamped 1500 runs. A download with no TIMESTAMP gets 0 and is stopped by any
        // record.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (fromUri == null) {
            return;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The two-argument remove drops the record only if it still holds this intent's stamp,
            // so a newer cancel for the same uri stays.
            cancels.remove(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", 0L));
            return;
        }
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        // Checked before any network work, so a download queued before its cancel ends without
        // connecting.
        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        // TO_PATH is required, since a null path makes the File constructor throw.
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Without OVERWRITE a file already at TO_PATH is the download. Downloads are written to a
        // ".part" file first, so a file at TO_PATH is always complete.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            // The same reply as a fresh download, so AUTOPLAY still applies.
            broadcast(intent, "DOWNLOADED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        // Example: TO_PATH "/c/a.mp3" is written as "/c/a.mp3.part" until complete.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // 15 s to connect and 30 s between reads. A timeout is an IOException and ends as
            // ERROR below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Example: 404 gives 404 / 100 = 4 and an ERROR like "HTTP 404 Not Found"; 200 and 206
            // both give 2 and pass.
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // The MIME type is compared without its parameters, e.g. "text/html; charset=utf-8"
            // as "text/html".
            String contentType = connection.getContentType();
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // The received type is lower-cased before the lookup, so the list must hold lower-case
            // entries to match.
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                error(intent, "Unacceptable content type " + mimeType);
                return;
            }
            // -1 when the server sends no length. It is passed on unchanged as TOTAL_BYTES, so
            // receivers must allow for it.
            long total = connection.getContentLength();
            long progress = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            // Truncates any .part left over from an earlier attempt.
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per block, so a cancel takes effect within one read, and the
                    // block just read is not written.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    // The first block is reported, then at most two reports a second.
                    long now = SystemClock.elapsedRealtime();
                    // Example: blocks at 0, 200 and 600 ms are reported at 0 and 600. The first
                    // block always reports, whatever lastProgressTime starts at.
                    if (progress == count || now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progressIntent = result(intent, "PROGRESS");
                        progressIntent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
                        progressIntent.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                    }
                }
            } finally {
                // Both streams are closed before the rename, so the file moved into place is
                // complete.
                in.close();
                out.close();
            }
            // The partial file is deleted on cancel, so nothing half-written is left next to
            // TO_PATH.
            if (cancelled) {
                part.delete();
                broadcast(intent, "CANCELLED");
            } else if (part.renameTo(file)) {
                broadcast(intent, "DOWNLOADED");
            } else {
                part.delete();
                error(intent, "Unable to write " + file.getPath());
            }
        } catch (IOException e) {
            part.delete();
            error(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Builds the common reply: the name appended to the prefix, CATEGORY_DEFAULT, and the three
     * request extras copied as they are, nulls included.
     */
    private Intent result(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void broadcast(Intent request, String name) {
        Intent intent = result(request, name);
        // Only DOWNLOADED carries the autoplay extras back. AUTOPLAY becomes false when the
        // request had none.
        if (name.equals("DOWNLOADED")) {
            intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            // Without the guard a reply would always hold the key. As written, receivers can test
            // for AUTOPLAY_INTENT's presence.
            if (request.hasExtra(EXTRA + "AUTOPLAY_INTENT")) {
                intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void error(Intent request, String message) {
        // ERROR carries the common extras and the message, never the autoplay ones.
        Intent intent = result(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
