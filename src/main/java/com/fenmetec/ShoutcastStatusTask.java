/*
 * lookUp fetches the server's status page over HTTP and parses its seven comma-separated fields
 * into a new ShoutcastInfo. Where it can't read a status it returns null, and errorCode records
 * how far it got, so fail reports the reason together with the stream URL saved by lookUp. deliver
 * and fail only pass the result or the error on to the listener.
 */
package com.fenmetec;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status of a live Shoutcast stream from its server's status page, 7.html beside the
 * stream, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
class ShoutcastStatusTask extends MetadataTask<String, ShoutcastInfo> {

    /**
     * Receives the status, or the failure, on the main thread.
     */
    interface ResultListener {
        void onResult(ShoutcastInfo info);

        /**
         * @param url the stream's URL
         * @param code -1 for an HTTP error status, -2 for a network failure, -3 for a page that is
         *             not the status text
         */
        void onError(String url, int code);
    }

    /**
     * Groups 1 to 6 must be digits; group 7 is greedy and, with DOTALL, runs across line breaks up
     * to the last </body>. For example, "<body>12,1,40,100,9,128,Song</body>" gives 12 current
     * listeners, status 1, peak 40, max 100, 9 unique listeners, bitrate 128 and title "Song".
     */
    private static final Pattern PAGE = Pattern.compile(
            "<body>(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ResultListener listener;
    private String streamUrl;
    /** The code that fail reports: a network failure (-2) until the server has answered. */
    private int errorCode = -2;

    ShoutcastStatusTask(ResultListener listener) {
        super(null, null);
        this.listener = listener;
    }

    @Override
    ShoutcastInfo lookUp(String url) throws IOException {
        streamUrl = url;
        // An absolute path resolves against the host, not beside the stream: a stream at
        // /live/stream on port 8000 asks for /7.html on that same host and port.
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
        // Without a browser's User-Agent the server answers with the stream itself.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            // If getResponseCode throws, errorCode is still -2, a network failure.
            if (connection.getResponseCode() >= 400) {
                errorCode = -1;
                return null;
            }
            // Set before the body is read, so a read failure or a page that doesn't match both
            // report -3.
            errorCode = -3;
            // The \A delimiter makes the whole body a single token, so next() returns the entire
            // page.
            Matcher page = PAGE.matcher(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
            if (!page.find()) {
                return null;
            }
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(page.group(1));
            info.status = Integer.parseInt(page.group(2));
            info.peakListeners = Integer.parseInt(page.group(3));
            info.maxListeners = Integer.parseInt(page.group(4));
            info.uniqueListeners = Integer.parseInt(page.group(5));
            info.bitrate = Integer.parseInt(page.group(6));
            info.songTitle = page.group(7);
            return info;
        } finally {
            // Runs on every path, the early null returns included.
            connection.disconnect();
        }
    }

    @Override
    void deliver(ShoutcastInfo info) {
        listener.onResult(info);
    }

    @Override
    void fail() {
        listener.onError(streamUrl, errorCode);
    }
}
