/*
 * Pairs a MediaPlayer with a bit set of allowed controls and drops requests that the content does
 * not allow.
 */
package com.fenmetec;

import android.media.MediaPlayer;

/**
 * The player of the current track and the controls that its content allows: a live stream
 * cannot seek.
 */
class PlayerControls {

    /** The controls, as bits. */
    static final class CONTENT_CONTROL_MASK {
        static final int SEEK_TO = 1;

        private CONTENT_CONTROL_MASK() {
        }
    }

    final MediaPlayer player;
    private final int controls;

    PlayerControls(MediaPlayer player, int controls) {
        this.player = player;
        this.controls = controls;
    }

    boolean supports(int control) {
        // For example, controls 1 allows SEEK_TO (1 & 1 = 1), while controls 0 makes seekTo do
        // nothing.
        return (controls & control) != 0;
    }

    void seekTo(int position) {
        if (supports(CONTENT_CONTROL_MASK.SEEK_TO)) {
            player.seekTo(position);
        }
    }
}
