/*
 * Runs an HTTP server in the test's own process, on the loopback address, so that feeds,
 * enclosures and status pages get fixed answers. The constructor binds the server and starts it. A
 * test then chains serve calls, each giving one path a content type and body, and closes the
 * server with try-with-resources so the port is free for the next test. Every handler counts its
 * requests in hits, which tests poll to see that a fetch happened.
 */
package com.fenmetec;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tests' HTTP server on this machine, at the port that the tests' resources name: each path
 * answers with the type and body given to it.
 */
final class LocalServer implements AutoCloseable {
    /**
     * The port is fixed, not picked by the system, because FEED builds its enclosure URLs from it.
     * A second server open at the same moment would fail to bind.
     */
    static final int PORT = 18089;
    /** The tests' podcast feed: two items, served by serveFeed. */
    static final String FEED = "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Feed</title><description>The feed</description><language>en</language>"
            + "<itunes:author>Fenmetec</itunes:author>"
            + "<item><title>First</title><enclosure url=\"" + url("/1.ogg") + "\" type=\"audio/ogg\"/></item>"
            + "<item><title>Second</title><description>Two</description>"
            + "<enclosure url=\"" + url("/2.ogg") + "\" type=\"audio/ogg\"/></item></channel></rss>";

    private final HttpServer server;
    /** The requests answered, by path. */
    final Map<String, Integer> hits = new ConcurrentHashMap<>();

    LocalServer() throws IOException {
        // A backlog of 0 leaves the queue length to the system default. No executor is set, so
        // handlers run on the server's own dispatcher thread.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.start();
    }

    static String url(String path) {
        return "http://127.0.0.1:" + PORT + path;
    }

    LocalServer serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    LocalServer serve(String path, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            // The count rises before the response goes out, so a test polling hits can see the
            // request while its body is still being sent.
            hits.merge(path, 1, Integer::sum);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Returns this so paths can be chained. Registering the same path twice makes
        // createContext throw.
        return this;
    }

    /** Serves the feed and its items' audio. */
    LocalServer serveFeed() {
        return serve("/feed.xml", "application/rss+xml", FEED).serve("/1.ogg", "audio/ogg", new byte[4096])
                .serve("/2.ogg", "audio/ogg", new byte[4096]);
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
