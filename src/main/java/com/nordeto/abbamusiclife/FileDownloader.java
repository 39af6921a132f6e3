/*
 * Downloads files over HTTP on an IntentService worker, one request at a time in arrival order.
 * Each step is reported as a local broadcast built by result, which copies FROM_URI and
 * AUDIO_CACHE_FILENAME so listeners can match the request. Cancels skip the queue: onStartCommand
 * runs on the main thread as each intent arrives and records the cancel time in cancelTimes at
 * once. The worker checks that map before it connects and before each write.
 */
package com.nordeto.abbamusiclife;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts, each with FROM_URI and AUDIO_CACHE_FILENAME
 * as the request gave them. A CANCEL for a URI stops its downloads asked for before the cancel's
 * TIMESTAMP, running or queued, and deletes their part-files.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.nordeto.abbamusiclife.extra.";
    private static final String BROADCAST = "com.nordeto.abbamusiclife.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.nordeto.abbamusiclife.FileDownloader.action.CANCEL";
    /**
     * PROGRESS broadcasts are limited to about one per 250 ms, however small the reads.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * The time of the last cancel of each URI. Written on the main thread, read on the worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Without TIMESTAMP, the cancel takes the current time and so covers every request
            // already made. A later cancel for the same URI replaces the earlier time.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long requestTime) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Example: a cancel at 1000 stops requests stamped 1000 or earlier but not one stamped
        // 1001, so a URI can be requested again after a cancel.
        return (cancelTime != null) && (requestTime <= cancelTime);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP counts as time 0, so any recorded cancel of its URI stops
        // it.
        final long requestTime = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        // A request cancelled while queued ends here, with no connection and no DOWNLOADING
        // broadcast.
        if (isCancelled(fromUri, requestTime)) {
            send(result(intent, "CANCELLED"));
            return;
        }
        // DOWNLOADING carries the target path, so listeners know where the file will appear.
        send(result(intent, "DOWNLOADING").putExtra(EXTRA + "TO_PATH", toPath));
        File file = new File(toPath);
        Intent outcome;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // A missing Content-Type becomes "", which is rejected only if the list contains "".
            String type = (connection.getContentType() != null) ? connection.getContentType() : "";
            // Parameters and case are dropped: "Audio/MPEG; charset=x" becomes "audio/mpeg" before
            // the list lookup.
            type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Any status outside 200 to 299, such as 304 or 404, becomes ERROR with the code and
            // message. It is checked before the content type.
            if ((code < 200) || (code > 299)) {
                outcome = error(intent, "HTTP " + code + " " + connection.getResponseMessage());
            } else if ((unacceptable != null) && unacceptable.contains(type)) {
                outcome = error(intent, "Unacceptable content type " + type);
            } else {
                outcome = copy(intent, connection, file, requestTime);
            }
        } catch (IOException e) {
            // Connection failures, a malformed URL included, become ERROR with the exception's
            // text.
            outcome = error(intent, e.toString());
        } finally {
            if (connection != null) {
                // Released on every path, after copy has closed its streams.
                connection.disconnect();
            }
        }
        // DOWNLOADED is the only outcome that keeps the file; ERROR and CANCELLED delete whatever
        // was written.
        if (!outcome.getAction().endsWith("DOWNLOADED")) {
            file.delete();
        }
        send(outcome);
    }

    /**
     * Writes the response to the file, with PROGRESS broadcasts, and returns the DOWNLOADED or
     * CANCELLED result.
     */
    private Intent copy(Intent intent, HttpURLConnection connection, File file, long requestTime) throws IOException {
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // -1 when the server sends no length, and TOTAL_BYTES is then -1 too.
        final long total = connection.getContentLength();
        long bytes = 0;
        long lastProgress = System.currentTimeMillis();
        // Both streams close before either result is returned, so the caller can delete the file
        // afterwards.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                // Checked after each read and before its bytes are written, so a cancel stops the
                // copy within one more buffer of 8192 bytes.
                if (isCancelled(fromUri, requestTime)) {
                    return result(intent, "CANCELLED");
                }
                out.write(buffer, 0, n);
                bytes += n;
                // Example: with reads 100 ms apart, PROGRESS goes out on about every third read.
                if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgress = System.currentTimeMillis();
                    send(result(intent, "PROGRESS")
                            .putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                            .putExtra(EXTRA + "TOTAL_BYTES", total)
                            .putExtra(EXTRA + "TO_PATH", file.getPath()));
                }
            }
        }
        // A cancel recorded after the last read is still caught here, so a complete file can end
        // as CANCELLED and be deleted.
        if (isCancelled(fromUri, requestTime)) {
            return result(intent, "CANCELLED");
        }
        // AUTOPLAY and AUTOPLAY_INTENT are passed through from the request, defaulting to false
        // and null, for whoever acts on the finished download.
        return result(intent, "DOWNLOADED")
                .putExtra(EXTRA + "TO_PATH", file.getPath())
                .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                .putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
    }

    private Intent error(Intent intent, String message) {
        return result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message);
    }

    /**
     * Every event, PROGRESS included, is built from the request, so all carry the same FROM_URI
     * and AUDIO_CACHE_FILENAME.
     */
    private static Intent result(Intent request, String event) {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
