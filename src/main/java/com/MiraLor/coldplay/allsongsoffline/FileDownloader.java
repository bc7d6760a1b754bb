/*
 * Handles one download per start intent on the IntentService worker thread. When TO_PATH already
 * exists and OVERWRITE is unset, it answers DOWNLOADED at once without a connection. Otherwise it
 * checks the HTTP status and content type, announces DOWNLOADING, and streams the body into the
 * partial file with throttled PROGRESS broadcasts. It ends with DOWNLOADED after a successful
 * rename, CANCELLED when onDestroy set cancelled during the copy, or ERROR with a message, and
 * deletes the partial file when the copy is cancelled or fails.
 */
package com.MiraLor.coldplay.allsongsoffline;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to TO_PATH off the main thread and reports by local broadcast; each
 * broadcast carries the start intent's extras. While it runs, the bytes go to the partial path,
 * renamed to TO_PATH once complete.
 */
public class FileDownloader extends AudioCacheWorker {

    private static final String BROADCAST_PREFIX = "com.MiraLor.coldplay.allsongsoffline.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.MiraLor.coldplay.allsongsoffline.extra.";
    /**
     * Minimum gap between PROGRESS broadcasts. Since lastProgressTime starts at 0, the first chunk
     * always sends one; with later chunks 200 and 600 ms after it, only the one at 600 sends the
     * next.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A broadcast of the action with the start intent's extras.
     */
    private static Intent broadcast(Intent startIntent, String action) {
        // Calls the base class's one-argument broadcast; copying the start extras lets a receiver
        // tell which request a broadcast is about.
        return broadcast(BROADCAST_PREFIX + action).putExtras(startIntent.getExtras());
    }

    private void sendError(Intent startIntent, String message) {
        send(broadcast(startIntent, "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void sendProgress(Intent startIntent, long progress, long total) {
        Intent broadcastIntent = broadcast(startIntent, "PROGRESS").putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress);
        // getContentLengthLong gives -1 when the length is unknown, so TOTAL_BYTES is then left
        // out.
        if (total >= 0) {
            broadcastIntent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
        }
        send(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final File target = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        if (!intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false) && target.exists()) {
            send(broadcast(intent, "DOWNLOADED"));
            return;
        }
        // The bytes land at TO_PATH plus ".part", so the target only appears once the whole body
        // is written.
        final File partial = new File(AudioCacheMap.partialPath(target.getPath()));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx passes; a 404 becomes an ERROR such as "HTTP 404 Not Found", and the
            // finally block still disconnects.
            if (code < 200 || code >= 300) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // "Audio/MPEG; charset=x" becomes "audio/mpeg"; the list is matched exactly, so its
            // entries must be lower case, and a missing header yields "".
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                sendError(intent, "Unacceptable content type " + mimeType);
                return;
            }

            send(broadcast(intent, "DOWNLOADING"));

            long total = connection.getContentLengthLong();
            long progress = 0;
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                int n;
                // cancelled is checked before each 16 KB read, so a stop takes effect once the
                // read in progress returns.
                while (!cancelled && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    progress += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        sendProgress(intent, progress, total);
                        lastProgressTime = now;
                    }
                }
            }
            if (cancelled) {
                partial.delete();
                send(broadcast(intent, "CANCELLED"));
            } else if (partial.renameTo(target)) {
                sendProgress(intent, progress, total);
                send(broadcast(intent, "DOWNLOADED"));
            } else {
                partial.delete();
                sendError(intent, "Unable to move " + partial + " to " + target);
            }
        } catch (IOException e) {
            partial.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
