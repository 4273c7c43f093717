/*
 * Checks that each of four IntentService playlist managers saves, loads and expands a playlist,
 * and that a cancel queued before an expand ends in one error. Each test loops over MANAGERS and
 * hands a playlist over through the manager's static setter. It then starts one action through
 * run, which listens for every broadcast under the manager's prefix, and reads the result back
 * through the static getter. The static playlist is the only channel between test and service, so
 * it is always set before a request starts and read only after that request's broadcast arrives.
 */
package com.fenmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The four playlist managers, driven as a screen drives them: the playlist handed over through
 * the manager's static field, a request started, its broadcast heard.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The extra keys carry one prefix shared by all managers. Actions and broadcasts carry each
     * screen's own prefix instead.
     */
    private static final String EXTRA = "com.fenmetec.PlaylistManager.extra.";

    /**
     * Robolectric's application for the current test. The broadcast manager and the shared
     * preferences are both looked up on it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A manager's class, its screen's prefix and its static playlist. */
    private static final class Manager {
        final Class<? extends IntentService> type;
        /**
         * Ends with a dot, so "action." or "broadcast." can be appended directly, and dropping the
         * last character gives the preferences name.
         */
        final String prefix;
        /**
         * The static accessors pair with the service class: no playlist travels in the intents, so
         * these are how the test gives a playlist to the manager and reads back what the manager
         * left.
         */
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;

        Manager(Class<? extends IntentService> type, String screen, Consumer<Playlist> set, Supplier<Playlist> get) {
            this.type = type;
            // For "Audio589556" this gives com.fenmetec.Audio589556.PlaylistManager. (with the
            // trailing dot).
            this.prefix = "com.fenmetec." + screen + ".PlaylistManager.";
            this.set = set;
            this.get = get;
        }
    }

    /**
     * Audio589559's manager names its accessors "last" rather than "current". The Manager record
     * hides that difference, so every test loops over all four the same way.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audio589553_PlaylistManager.class, "Audio589553",
                Audio589553_PlaylistManager::setCurrentPlaylist, Audio589553_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio589556_PlaylistManager.class, "Audio589556",
                Audio589556_PlaylistManager::setCurrentPlaylist, Audio589556_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio589559_PlaylistManager.class, "Audio589559",
                Audio589559_PlaylistManager::setLastPlaylist, Audio589559_PlaylistManager::getLastPlaylist),
        new Manager(Audio589563_PlaylistManager.class, "Audio589563",
                Audio589563_PlaylistManager::setCurrentPlaylist, Audio589563_PlaylistManager::getCurrentPlaylist),
    };

    /**
     * Starts one request as the system starts an IntentService and waits for the broadcast that
     * ends it.
     */
    private Intent run(Manager manager, String action, Intent extras) throws InterruptedException {
        // A one-element array lets the anonymous receiver hand its result to the waiting loop.
        // Only the first broadcast is kept.
        Intent[] heard = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (heard[0] == null) {
                    heard[0] = intent;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if every category the intent carries is in the filter.
        // Adding the default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Listening for all five endings means a failure ends the wait as fast as a success, and
        // the returned action tells which one came.
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(manager.prefix + "broadcast." + broadcast);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The extras are copied into a new intent, then the prefixed action is set, e.g. prefix +
        // "action.SAVE".
        Intent intent = new Intent(extras).setAction(manager.prefix + "action." + action);
        // A fresh service is built for every call. IntentService passes the intent to its worker
        // thread, so this returns before the request is done.
        Robolectric.buildService(manager.type, intent).create().startCommand(0, 1);
        // Polls for up to ten seconds. Each sleep gives the worker thread time to run, and each
        // idle of the main looper delivers local broadcasts posted to it.
        for (long end = System.currentTimeMillis() + 10000; heard[0] == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The receiver is unregistered before the assertion, so a failed wait leaves no receiver
        // behind for the next manager.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        assertNotNull(action + " ended in no broadcast", heard[0]);
        return heard[0];
    }

    private Playlist screenPlaylist() {
        // Builds a playlist from the first screen's track arrays with repeat-all, shuffle and a
        // current index of 2. A reload can then be compared on id, order, current item and both
        // modes.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).loadResources(app,
                R.array.Audio589553_track_files, R.array.Audio589553_track_titles,
                R.array.Audio589553_track_descriptions, R.array.Audio589553_track_types);
        builder.id = "Audio589553/playlist_1028486_889520_589553";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist playlist = builder.build();
        // Shuffling after build makes the saved order the shuffled one, which hasSameOrder checks
        // after loading.
        playlist.shuffle();
        // Set after the shuffle, so the current item is the one at position 2 of the shuffled
        // order.
        playlist.setCurrentIndex(2);
        return playlist;
    }

    /** A playlist of the test's one feed, as a screen hands it over to be expanded. */
    private Playlist feedPlaylist() {
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app).loadResources(app,
                R.array.Audio589553_track_files, R.array.Audio589553_track_titles,
                R.array.Audio589553_track_descriptions, R.array.Audio589553_track_types);
        template.id = "Audio589553/playlist_1028486_889520_589553";
        // The expand test expects this owner to survive expansion unchanged.
        template.ownerClassName = "com.fenmetec.Audio589556";
        return template.build();
    }

    private static Intent expand() {
        // Every manager is given the first screen's array ids to expand from.
        return new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio589553_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio589553_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio589553_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio589553_track_types);
    }

    private static Intent file(String filename) {
        return new Intent().putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void saveThenLoadGivesBackTheSameTracksAndModes() throws Exception {
        for (Manager manager : MANAGERS) {
            Playlist saved = screenPlaylist();
            manager.set.accept(saved);
            assertTrue(run(manager, "SAVE", file("saved.json")).getAction().endsWith("PLAYLIST_SAVED"));
            // Clearing the static playlist means that after LOAD the getter can only return what
            // was read from the file.
            manager.set.accept(null);

            Intent loaded = run(manager, "LOAD", file("saved.json"));
            assertEquals(manager.prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
            Playlist playlist = manager.get.get();
            assertEquals(saved.id, playlist.id);
            // A load that kept only the resource order, not the shuffled one, would fail here.
            assertTrue(playlist.hasSameOrder(saved));
            assertEquals(saved.getCurrentItem().uri, playlist.getCurrentItem().uri);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        }
    }

    @Test
    public void staleOrMissingFilesAreNotLoaded() throws Exception {
        for (Manager manager : MANAGERS) {
            // No test saves missing.json, so the load is expected to report NOT_FOUND in its
            // STATUS extra.
            Intent missing = run(manager, "LOAD", file("missing.json"));
            assertEquals(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
            assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

            manager.set.accept(screenPlaylist());
            run(manager, "SAVE", file("old.json"));
            // The 5 ms sleep makes the file older than the 1 ms MAX_AGE_MILLISECS given to the
            // next load, so STALE is expected instead of a load.
            Thread.sleep(5);
            Intent stale = run(manager, "LOAD", file("old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
            assertEquals(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
            assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void expandTurnsTheFeedsItemsIntoTracks() throws Exception {
        // One AudioService is shared by all managers. The final size check expects each expansion
        // to reach the playlist held by the service too.
        ServiceController<AudioService> audioService = Robolectric.buildService(AudioService.class).create();
        try (LocalServer server = new LocalServer().serveFeed()) {
            for (Manager manager : MANAGERS) {
                Playlist feeds = feedPlaylist();
                manager.set.accept(feeds);
                // The same Playlist object is given to both the manager and the service.
                audioService.get().setPlaylist(feeds);

                assertEquals(manager.prefix + "broadcast.PLAYLIST_EXPANDED", run(manager, "EXPAND", expand()).getAction());
                Playlist playlist = manager.get.get();
                // The feed has two items, and the expanded playlist is expected to hold three
                // tracks, with the feed's second item at index 1 under its enclosure URL.
                assertEquals(3, playlist.size());
                assertEquals("Second", playlist.getItem(1).title);
                assertEquals(LocalServer.url("/2.ogg"), playlist.getUri(1));
                assertEquals(AudioItem.TrackType.REMOTE_FILE, playlist.getItem(0).type);
                // Author and language are expected to come from the feed's channel.
                assertEquals("Fenmetec", playlist.author);
                assertEquals("en", playlist.language);
                assertEquals("com.fenmetec.Audio589556", playlist.ownerClassName);
                assertEquals(3, audioService.get().getPlaylist().size());
            }
        } finally {
            audioService.destroy();
        }
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void anExpandAfterACancelEndsCancelledWithOneError() throws Exception {
        for (Manager manager : MANAGERS) {
            manager.set.accept(feedPlaylist());
            // The host is given the ERROR action that await waits on below.
            ServiceHost host = new ServiceHost(manager.prefix + "broadcast.ERROR");
            // CANCEL is started with id 1. The intent is then replaced with EXPAND and started
            // with id 2, so both reach one service in that order.
            Robolectric.buildService(manager.type, new Intent(manager.prefix + "action.CANCEL")).create()
                    .startCommand(0, 1).withIntent(expand().setAction(manager.prefix + "action.EXPAND")).startCommand(0, 2);
            host.await(manager.prefix + "broadcast.ERROR");
            // The pause gives any second ERROR broadcast time to arrive, so a count of one shows
            // that none came late.
            Thread.sleep(100);
            host.deliver();

            assertEquals(1, host.broadcasts.size());
            assertEquals("CANCELLED_EXPANDING", host.broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            // The status is expected to be kept in the manager's preferences as well as broadcast.
            assertEquals("CANCELLED_EXPANDING", app.getSharedPreferences(manager.prefix.substring(0, manager.prefix.length() - 1),
                    Context.MODE_PRIVATE).getString("STATUS", null));
        }
    }
}
