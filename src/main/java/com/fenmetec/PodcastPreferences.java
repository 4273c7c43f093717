/*
 * Reads the player type from the default shared preferences, with STREAM when nothing is stored; a
 * stored name that matches no constant makes valueOf throw IllegalArgumentException.
 */
package com.fenmetec;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast settings, from the app's default preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
