/*
 * Tests the background look-ups run by HttpLookupTask and ShoutcastStatusTask, checking what each
 * passes to its callbacks. Every test records callback output in the results list, runs the task
 * through execute, then calls finish, which blocks on the task and idles the main looper so that
 * callbacks posted from onPostExecute run before the assertions. The Shoutcast tests serve the
 * status page from a local HTTP server, which stopServer shuts down after each test.
 */
package com.fenmetec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Nothing listens on this address; the shadow retriever answers from metadata registered under
     * this exact string, so no connection is made.
     */
    private static final String TRACK_URL = "http://127.0.0.1:1/track.mp3";

    /**
     * Holds whatever either callback produced, in order, so a single assertEquals can check both
     * what arrived and its order.
     */
    private final List<Object> results = new ArrayList<>();
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Waits for the task's look-up, then runs what it posted to the main thread.
     */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Throws a TimeoutException if the background work takes more than ten seconds.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The asset look-up is tested through the screens (ScreenTest). */
    @Test
    public void remoteTagLookUpGivesTheTagsThatTheRetrieverReads() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(TRACK_URL, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote");
        ShadowMediaMetadataRetriever.addMetadata(TRACK_URL, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        // A null failure runnable is passed because this test expects the success path.
        finish(new HttpLookupTask(results::add, null).execute(TRACK_URL));

        TrackMetadata remote = (TrackMetadata) results.get(0);
        assertEquals("Remote", remote.artist);
        assertEquals("1999", remote.year);
        // Only artist and year were registered for the URL, so every other tag stays null.
        assertNull(remote.title);
    }

    @Test
    public void aFileThatTheRetrieverCannotReadRunsTheFailureRunnable() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK_URL), new IllegalArgumentException());

        finish(new HttpLookupTask(results::add, () -> results.add("failed")).execute(TRACK_URL));

        // The result listener must not be called; the failure runnable's marker is the only entry.
        assertEquals(List.of("failed"), results);
    }

    /**
     * Serves 7.html with the status and body given, to a browser only, as a Shoutcast server does
     * (anything else gets the stream), and gives the stream's URL.
     */
    private String serveStatusPage(int status, String body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            // The body is sent only when the User-Agent starts with "Mozilla/", so the task has to
            // send a browser-like user agent to get it.
            byte[] bytes = (userAgent.startsWith("Mozilla/") ? body : "ICY 200 OK").getBytes(UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The task is given the /stream URL and must reach /7.html on the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private ShoutcastStatusTask statusTask() {
        return new ShoutcastStatusTask(new ShoutcastStatusTask.ResultListener() {
            @Override
            public void onResult(ShoutcastInfo info) {
                results.add(info);
            }

            @Override
            public void onError(String url, int code) {
                results.add(url + " " + code);
            }
        });
    }

    @Test
    public void statusLookUpFillsShoutcastInfoFromTheStatusPage() throws Exception {
        // The comma-separated fields are, in order, 12 current, 1 status, 40 peak, 100 max, 9
        // unique and 128 bitrate; everything after the sixth comma is the song title.
        String stream = serveStatusPage(200, "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>");

        finish(statusTask().execute(stream));

        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        // The title keeps its own comma, so only the first six commas split fields.
        assertEquals("Artist - Song, live", info.getSongTitle());
    }

    @Test
    public void statusLookUpReportsFailuresWithTheStreamsUrl() throws Exception {
        String htmlPage = serveStatusPage(200, "<html><body>Not found here</body></html>");
        // A page without the comma-separated fields is reported with code -3.
        finish(statusTask().execute(htmlPage));
        server.stop(0);
        String missingPage = serveStatusPage(404, "");
        // A 404 status is reported as -1.
        finish(statusTask().execute(missingPage));
        server.stop(0);
        // With the server stopped the connection fails, which is reported as -2 for the same URL.
        finish(statusTask().execute(missingPage));

        assertEquals(List.of(htmlPage + " -3", missingPage + " -1", missingPage + " -2"), results);
    }
}
