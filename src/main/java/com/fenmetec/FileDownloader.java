/*
 * Runs downloads in start order on one worker thread. The main thread and the worker share the
 * cancelled set: a cancel marks a URI at once, and the worker checks the mark before each read.
 * Every queued job ends with stopSelf(startId), so the service ends after its last job. All status
 * broadcasts repeat the start intent's extras, and receivers match them by those extras.
 */
package com.fenmetec;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one file at a time on a worker thread, and reports
 * each step as a local broadcast (DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR) that
 * carries the request's extras. A start with the CANCEL action and FROM_URI cancels that URI's
 * download, queued or running. Stops itself once nothing is left to do.
 */
public class FileDownloader extends Service {
    private static final String ACTION_CANCEL = "com.fenmetec.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.fenmetec.FileDownloader.broadcast.";
    private static final String FROM_URI = "com.fenmetec.extra.FROM_URI";
    /** At most one PROGRESS broadcast in this many milliseconds. */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * A single thread runs the downloads one after another in the order they were started.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The set is concurrent because the main thread adds URIs while the worker reads and removes
     * them.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each start queues its job, and the stop that follows it: stopSelf(startId) stops the
     * service only when no later start has come. A cancel for a URI that is not downloading is
     * dropped once the jobs before it are done.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final boolean cancel = ACTION_CANCEL.equals(intent.getAction());
        if (cancel) {
            // The mark is added immediately, so a running download stops at its next read. A
            // queued download of the same URI ends CANCELLED before writing any data.
            cancelled.add(intent.getStringExtra(FROM_URI));
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (cancel) {
                    // The cancel's own job clears the mark once the jobs before it are done.
                    // Example: a cancel for A that arrives while nothing for A is queued is
                    // cleared here, so a later download of A runs normally.
                    cancelled.remove(intent.getStringExtra(FROM_URI));
                } else {
                    download(intent);
                }
                // stopSelf(startId) stops the service only when no later start has come.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown accepts no new jobs but lets queued ones finish.
        worker.shutdown();
        super.onDestroy();
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(FROM_URI);
        File file = new File(request.getStringExtra("com.fenmetec.extra.TO_PATH"));
        broadcast(request, "DOWNLOADING");
        // result starts as CANCELLED, and a download becomes DOWNLOADED only when its cancel mark
        // is absent at the end.
        String result = "CANCELLED";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra("com.fenmetec.extra.ACCEPT_HEADER"));
            // Status codes of 400 and above are raised as IOException with the status line, so the
            // ERROR broadcast carries them.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // Parameters are stripped from the content type; for example, "audio/mpeg; charset=x"
            // becomes "audio/mpeg". A missing type becomes the string "null".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.fenmetec.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type " + type + " at " + fromUri);
            }
            // getContentLength returns -1 when the length is unknown, so TOTAL_BYTES may be -1.
            long total = connection.getContentLength();
            long done = 0;
            // lastProgress starts at 0, so the first chunk always sends a PROGRESS broadcast.
            long lastProgress = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int n;
                // The cancel mark is checked before each read, so at most one more buffer of up to
                // 8192 bytes is written after a cancel.
                while (!cancelled.contains(fromUri) && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Example: with chunks arriving every 100 ms, roughly every fifth chunk sends
                    // a PROGRESS broadcast.
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = System.currentTimeMillis();
                        // The progress extras go on a copy, so the final broadcast carries only
                        // the request's own extras.
                        broadcast(new Intent(request).putExtra("com.fenmetec.extra.PROGRESS_BYTES", done)
                                .putExtra("com.fenmetec.extra.TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            }
            // remove both consumes the cancel mark and reports whether it was there; when it was,
            // the result stays CANCELLED even if the whole stream was read.
            if (!cancelled.remove(fromUri)) {
                result = "DOWNLOADED";
            }
        } catch (IOException e) {
            // When an exception has no message, its toString is used so ERROR always carries some
            // text.
            request.putExtra("com.fenmetec.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            result = "ERROR";
        }
        // Every result other than DOWNLOADED deletes the file, including a partial one.
        if (!result.equals("DOWNLOADED")) {
            file.delete();
        }
        broadcast(request, result);
    }

    /** Sends the request's extras under the broadcast action BROADCAST + what. */
    private void broadcast(Intent extras, String what) {
        // putExtras copies all of the request's extras, so receivers can match each broadcast to
        // its download by FROM_URI or TO_PATH.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(extras));
    }
}
