/*
 * Starts a local HTTP server with three paths: song.mp3 serves AUDIO as audio/mpeg, page.mp3
 * serves an HTML body, and slow.mp3 sends half its declared length, then waits on a latch. Each
 * test binds a fresh AudioCacheService set to CATALOG, drives it by intents or by direct calls,
 * and checks the broadcasts, the cached files, the saved catalog and the foreground notification.
 * ServiceHost is built with every broadcast action the tests wait for. The last two tests exercise
 * AudioCacheMap on its own: eviction and merging.
 */
package com.fenmetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Drives AudioCacheService through its intents and binder, as the screens do, against a local
 * HTTP server. The test plays the system's part: it hands each started service intent to that
 * service and runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String CATALOG = "audio_cache.dat";
    private static final String CACHE = "com.fenmetec.AudioCache.broadcast.";
    private static final String FROM_URI = "com.fenmetec.extra.FROM_URI";
    private static final String TO_PATH = "com.fenmetec.extra.TO_PATH";
    /**
     * Each byte is its index cast to byte, a repeating 0 to 255 pattern, so a truncated, shifted
     * or reordered copy fails assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[40000];

    static {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
    }

    private static final String DOWNLOADER = "com.fenmetec.FileDownloader.broadcast.";
    private static final String LOADER_LOADED = "com.fenmetec.AudioCacheLoader.broadcast.LOADED";

    private final ServiceHost host = new ServiceHost(DOWNLOADER + "CANCELLED", DOWNLOADER + "ERROR", LOADER_LOADED, CACHE + "DOWNLOADING",
            CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR", CACHE + "DELETED", CACHE + "SAVED", CACHE + "LOADED");
    private final Application app = host.app;
    /**
     * Holds the slow.mp3 response halfway so that a download stays running. Tests open it to let
     * the body finish; tearDown opens it too, so a handler still waiting ends at once instead of
     * after 10 seconds.
     */
    private final CountDownLatch releaseSlowFile = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> answer(exchange, "audio/mpeg", AUDIO));
        server.createContext("/page.mp3", exchange -> answer(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The response declares 80000 bytes but writes and flushes only the first 40000, so
            // the client sees data arrive while the download cannot finish. After the latch opens
            // or 10 seconds pass, answer with a null type writes the other 40000 without sending
            // headers a second time.
            exchange.sendResponseHeaders(200, 2 * AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.getResponseBody().flush();
            try {
                releaseSlowFile.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the response is still completed afterwards.
                Thread.currentThread().interrupt();
            }
            answer(exchange, null, AUDIO);
        });
        server.start();
        service = startCacheService();
        // The first load finds no CATALOG file and ends in an ERROR broadcast; waiting for it and
        // clearing the list leaves each test only its own broadcasts.
        host.await(CACHE + "ERROR"); // a first run: the loader finds no catalog yet
        host.broadcasts.clear();
    }

    @After
    public void tearDown() {
        releaseSlowFile.countDown();
        host.destroy();
        server.stop(0);
        // Clears the static registration for CATALOG, as the new-process step in
        // savedCatalogComesBackInANewService does, so the next test's service starts without it.
        AudioCacheService.registerCache(CATALOG, null);
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        // A null type means the status line and headers were already sent, as for slow.mp3's
        // second half, so only the body is written. Closing the body stream ends the exchange.
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** A new service instance, bound as the screens bind it and set to their catalog. */
    @SuppressWarnings("unchecked")
    private AudioCacheService startCacheService() {
        // onBind's binder is cast to ServiceBinder and its weak reference is read at once. The
        // service field then keeps the instance reachable between calls.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) host.service(AudioCacheService.class)
                .onBind(new Intent())).serviceRef.get();
        bound.setCurrentFile(CATALOG);
        return bound;
    }

    private void send(String action, String uri) {
        app.startService(new Intent(action, null, app, AudioCacheService.class).putExtra(FROM_URI, uri));
    }

    private boolean foregroundNotificationShows() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification counts as showing while foreground isn't stopped or while the download
        // notification is still posted, so assertFalse needs both to have ended.
        return !shadowOf(service).isForegroundStopped() || shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
    }

    @Test
    public void downloadCachesTheFileAndSavesTheCatalog() throws Exception {
        send(AudioCacheService.ACTION_DOWNLOAD, url("song.mp3"));
        Intent downloaded = host.await(CACHE + "DOWNLOADED");
        File file = new File(downloaded.getStringExtra(TO_PATH));
        assertEquals(url("song.mp3"), downloaded.getStringExtra(FROM_URI));
        // The downloaded file must sit directly in the service's cache directory and hold exactly
        // the bytes served.
        assertEquals(service.cacheDirectory(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        host.await(CACHE + "SAVED");
        // SAVED must come after the catalog file on disk lists the URL as cached, at the same path
        // the DOWNLOADED broadcast reported.
        AudioCacheMap saved = AudioCacheMap.read(app.getFileStreamPath(CATALOG), 10);
        assertTrue(saved.isCached(url("song.mp3")));
        assertEquals(file.getPath(), saved.getFilePath(url("song.mp3")));
        assertFalse(foregroundNotificationShows());
    }

    @Test
    public void foregroundNotificationShowsOnlyWhileAFileReallyDownloads() throws Exception {
        // With caching_enabled false, a download request starts no foreground notification and
        // adds no entry.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("caching_enabled", false).commit();
        send(AudioCacheService.ACTION_DOWNLOAD, url("song.mp3"));
        host.deliver();
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(service.hasEntry(url("song.mp3")));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("caching_enabled", true).commit();
        send(AudioCacheService.ACTION_DOWNLOAD, url("song.mp3"));
        String path = host.await(CACHE + "DOWNLOADED").getStringExtra(TO_PATH);
        assertFalse(foregroundNotificationShows());
        // A second request for a cached URL answers ALREADY_IN_CACHE with the same path and,
        // again, no lingering notification.
        send(AudioCacheService.ACTION_DOWNLOAD, url("song.mp3"));
        assertEquals(path, host.await(CACHE + "ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertFalse(foregroundNotificationShows());
    }

    @Test
    public void htmlAnswerEndsInAnErrorWithItsMessageAndUri() throws Exception {
        send(AudioCacheService.ACTION_DOWNLOAD, url("page.mp3"));
        Intent error = host.await(CACHE + "ERROR");
        // An HTML content type is refused: the error message names the type, the FILE extra
        // carries the uri, the entry's state is ERROR and no file is left at its path.
        assertTrue(error.getStringExtra("com.fenmetec.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(url("page.mp3"), error.getStringExtra("com.fenmetec.extra.FILE"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url("page.mp3")).state);
        assertFalse(new File(service.getFilePath(url("page.mp3"))).exists());
        assertFalse(foregroundNotificationShows());
    }

    @Test
    public void cancelStopsARunningDownloadAndDropsItsFile() throws Exception {
        assertTrue(service.requestDownload(url("slow.mp3"), false, false, null));
        host.await(CACHE + "DOWNLOADING");
        service.cancelDownload(url("slow.mp3"));
        // deliver runs the cancel while the body is still stalled; only then does the latch open,
        // so the download thread meets the cancellation mid-transfer.
        host.deliver();
        releaseSlowFile.countDown();
        host.await(DOWNLOADER + "CANCELLED");
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url("slow.mp3")).state);
        assertFalse(service.isCached(url("slow.mp3")));
        assertFalse(new File(service.getFilePath(url("slow.mp3"))).exists());
        assertFalse(foregroundNotificationShows());
    }

    @Test
    public void downloadEndingAfterACatalogSwitchIsRecordedInItsOwnCatalog() throws Exception {
        assertTrue(service.requestDownload(url("slow.mp3"), false, false, null));
        host.await(CACHE + "DOWNLOADING");
        // The switch happens while slow.mp3 is stalled. When the download ends it must be recorded
        // in CATALOG, the catalog it began in, and must not appear in the service's current
        // catalog.
        service.setCurrentFile("other.dat");
        host.deliver();
        releaseSlowFile.countDown();
        String path = host.await(CACHE + "DOWNLOADED").getStringExtra(TO_PATH);
        AudioCacheMap saved = AudioCacheMap.read(app.getFileStreamPath(CATALOG), 10);
        assertTrue(saved.isCached(url("slow.mp3")));
        assertEquals(path, saved.getFilePath(url("slow.mp3")));
        assertFalse(service.hasEntry(url("slow.mp3")));
        assertFalse(foregroundNotificationShows());
    }

    @Test
    public void failedOrCancelledDownloadsAfterACatalogSwitchEndTheForegroundNotification() throws Exception {
        // page.mp3 fails while the service is on another catalog; the second half cancels while
        // the catalog is switched back. Either way the foreground notification must end.
        assertTrue(service.requestDownload(url("page.mp3"), false, false, null));
        service.setCurrentFile("other.dat");
        host.await(DOWNLOADER + "ERROR");
        host.deliver();
        assertFalse(foregroundNotificationShows());

        assertTrue(service.requestDownload(url("slow.mp3"), false, false, null));
        host.await(CACHE + "DOWNLOADING");
        service.cancelDownload(url("slow.mp3"));
        service.setCurrentFile(CATALOG);
        host.deliver();
        releaseSlowFile.countDown();
        host.await(DOWNLOADER + "CANCELLED");
        host.deliver();
        assertFalse(foregroundNotificationShows());
    }

    @Test
    public void aChangeMadeWhileTheCatalogIsSavedIsSavedNextTime() throws Exception {
        send(AudioCacheService.ACTION_DOWNLOAD, url("song.mp3"));
        host.await(CACHE + "SAVED");
        // The save intent goes through onStartCommand directly, and the saver's intent is then
        // handled at once, so the file is written while its SAVED broadcast is still undelivered.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
        host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(app).getNextStartedService()); // the file is written
        Thread.sleep(5);
        // A change made in that window must not count as saved, so the ONLY_IF_CHANGED save below
        // still has to write it, and the file must then read back PAUSED.
        service.setStatus(url("song.mp3"), CacheItem.CacheState.PAUSED); // before SAVED comes back
        host.deliver();
        host.broadcasts.clear();
        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        host.await(CACHE + "SAVED");
        assertEquals(CacheItem.CacheState.PAUSED,
                AudioCacheMap.read(app.getFileStreamPath(CATALOG), 10).getStatus(url("song.mp3")));
    }

    @Test
    public void aLoadOfAnotherCatalogCanBeAskedForAgain() throws Exception {
        send(AudioCacheService.ACTION_DOWNLOAD, url("song.mp3"));
        host.await(CACHE + "SAVED");
        service.setCurrentFile("other.dat");
        host.deliver();
        // Asking twice for the same other catalog must give a LOADED with its name both times; the
        // second request is not dropped as one already made.
        for (int i = 0; i < 2; i++) {
            host.broadcasts.clear();
            app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
                    .putExtra("com.fenmetec.extra.FILENAME", CATALOG));
            assertEquals(CATALOG, host.await(LOADER_LOADED).getStringExtra("com.fenmetec.extra.FILENAME"));
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        send(AudioCacheService.ACTION_DOWNLOAD, url("song.mp3"));
        String path = host.await(CACHE + "DOWNLOADED").getStringExtra(TO_PATH);
        send(AudioCacheService.ACTION_DELETE, url("song.mp3"));
        assertEquals(path, host.await(CACHE + "DELETED").getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url("song.mp3")));
    }

    @Test
    public void savedCatalogComesBackInANewService() throws Exception {
        send(AudioCacheService.ACTION_DOWNLOAD, url("song.mp3"));
        String path = host.await(CACHE + "DOWNLOADED").getStringExtra(TO_PATH);
        host.await(CACHE + "SAVED");
        // The position is changed after the first save and then saved explicitly, so the reload
        // below has to show 1234.
        service.setPosition(url("song.mp3"), 1234);
        host.broadcasts.clear();
        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
                .putExtra("com.fenmetec.extra.FILENAME", CATALOG));
        host.await(CACHE + "SAVED");

        host.destroy(AudioCacheService.class);
        AudioCacheService.registerCache(CATALOG, null); // as in a new process
        // The latch is opened beforehand, so slow.mp3 completes in one go.
        releaseSlowFile.countDown();
        // This download finishes before any service has loaded the catalog; binding afterwards has
        // to keep its entry as well as load song.mp3's saved entry.
        send(AudioCacheService.ACTION_DOWNLOAD, url("slow.mp3")); // as a screen sends it before the cache is bound
        String earlyPath = host.await(CACHE + "DOWNLOADED").getStringExtra(TO_PATH);
        service = startCacheService(); // loads the current catalog
        assertEquals(CATALOG, host.await(CACHE + "LOADED").getStringExtra("com.fenmetec.extra.FILENAME"));
        assertEquals(earlyPath, service.getItem(url("slow.mp3")).path);
        assertTrue(service.isCached(url("slow.mp3")));
        CacheItem item = service.getItem(url("song.mp3"));
        assertTrue(item.cached);
        assertEquals(path, item.path);
        assertEquals(1234, item.position);
        // getCacheFilePath accepts either a full path or a bare file name and gives back the full
        // cached path.
        assertEquals(path, service.getCacheFilePath(path));
        assertEquals(path, service.getCacheFilePath(new File(path).getName()));
    }

    @Test
    public void mapDropsTheLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2. The eviction callback receives the id, path and a success flag, and each
        // call is recorded as "id success".
        AudioCacheMap map = new AudioCacheMap(2, (id, path, success) -> deleted.add(id + " " + success));
        File fileB = File.createTempFile("song", ".mp3");
        map.setStatus("a", CacheItem.CacheState.QUEUED);
        map.setFilePath("b", fileB.getPath());
        map.setCached("b", true);
        // Touching a makes b the least recently used entry, so adding c evicts b and deletes its
        // file; the callback reports "b true".
        map.getItem("a");
        map.setStatus("c", CacheItem.CacheState.QUEUED);
        assertFalse(map.hasEntry("b"));
        assertFalse(fileB.exists());
        assertEquals(List.of("b true"), deleted);
        // Adding d evicts a, which has no cached file, so no callback fires and the list keeps one
        // entry.
        map.setStatus("d", CacheItem.CacheState.QUEUED);
        assertFalse(map.hasEntry("a"));
        assertTrue(map.hasEntry("c"));
        assertEquals(1, deleted.size());
    }

    @Test
    public void mergeTakesTheOtherEntriesButKeepsCachedOnes() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilePath("a", "/cache/a.mp3");
        map.setCached("a", true);
        map.setStatus("b", CacheItem.CacheState.ERROR);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("a", CacheItem.CacheState.QUEUED);
        other.setStatus("b", CacheItem.CacheState.QUEUED);
        other.setCached("c", true);
        // Merging keeps a as cached with its path despite other's QUEUED, replaces b's ERROR with
        // QUEUED, and adds c, which only other holds, as cached.
        map.merge(other);
        assertTrue(map.isCached("a"));
        assertEquals("/cache/a.mp3", map.getFilePath("a"));
        assertEquals(CacheItem.CacheState.QUEUED, map.getStatus("b"));
        assertTrue(map.isCached("c"));
    }
}
