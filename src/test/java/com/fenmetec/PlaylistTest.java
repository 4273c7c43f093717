/*
 * Checks Playlist's movement rules on playlists built from plain file names, with no context or
 * resources. The helper makes tracks track0.ogg, track1.ogg and so on, uses the same strings as
 * titles and descriptions, and passes an empty type array. Each test moves the current index with
 * next, previous, setCurrentIndex or shuffle, and asserts where it lands and what next returns.
 */
package com.fenmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules that playing a playlist rests on: advance, previous, repeat and shuffle.
 */
public class PlaylistTest {

    private static Playlist playlist(int size, Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio589553/playlist", null);
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".ogg";
        }
        builder.expand(files, files, files, new String[0]);
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist off = playlist(2, Playlist.RepeatMode.OFF);
        // At the last track with repeat off, a MANUAL next is expected to return true and stay at
        // 1. A COMPLETED next returns false and leaves index -1, meaning no current track.
        off.setCurrentIndex(1);
        assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, off.getCurrentIndex());
        assertFalse(off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(-1, off.getCurrentIndex());

        Playlist one = playlist(2, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK replays the track on completion, but a manual next still moves from 0 to 1.
        assertTrue(one.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, one.getCurrentIndex());
        one.setCurrentIndex(0);
        one.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, one.getCurrentIndex());

        Playlist all = playlist(2, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(1);
        // ALL_TRACKS wraps from the last index, 1, back to 0.
        assertTrue(all.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void previousStopsAtTheFirstTrackUnlessAllRepeat() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        // A new playlist starts at index 0, and with repeat off previous never goes below it.
        off.previous();
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        off.previous();
        assertEquals(1, off.getCurrentIndex());
        off.setCurrentIndex(0);
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(0);
        // With ALL_TRACKS, previous from 0 wraps to the last index, 2 of 3.
        all.previous();
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndSequentialRestoresTheOrder() {
        Playlist playlist = playlist(20, Playlist.RepeatMode.OFF);
        // A second, unshuffled playlist gives the reference order.
        Playlist original = playlist(20, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // With 20 tracks, a shuffle that leaves the order unchanged is unlikely enough that the
        // test treats it as a failure.
        assertFalse(playlist.hasSameOrder(original));
        // The shuffle is expected to keep track5 current; its index may change, but the index must
        // still point at it.
        assertEquals("track5.ogg", playlist.getCurrentItem().uri);
        assertEquals("track5.ogg", playlist.getUri(playlist.getCurrentIndex()));

        // Setting SEQUENTIAL alone, with no other call, is expected to restore the original order
        // and put the current index back at 5.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue(playlist.hasSameOrder(original));
        assertEquals(5, playlist.getCurrentIndex());
    }
}
