/*
 * Reads two cache switches from the default shared preferences, using the static context that the
 * cache service sets.
 */
package com.fenmetec;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The cache settings, read from the app's default preferences.
 */
public final class CachePrefs {
    /** The application context; AudioCacheService sets it in onCreate, before anything asks. */
    static Context context;

    /**
     * The private constructor means the class is used only through its static readers.
     */
    private CachePrefs() {
    }

    /**
     * Downloads are kept in the cache; on unless turned off.
     */
    public static boolean isCachingEnabled() {
        // The preference is read on every call, so a changed setting applies to the next check
        // without any reload.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("caching_enabled", true);
    }

    /**
     * Queued tracks are downloaded without being asked; off unless turned on.
     */
    public static boolean isAutoCacheEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_cache_enabled", false);
    }
}
