/*
 * Holds one catalog entry's cache state: whether its file is complete, where that file lives, the
 * entry's state, its download progress and its saved play position.
 */
package com.fenmetec;

/**
 * One entry of the cache catalog (AudioCacheMap), kept under its track's URI.
 */
public class CacheItem {

    /**
     * Where the entry's download or playback stands. NONE: nothing has happened to it yet.
     */
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /** The file at path holds the whole download. */
    public boolean cached;
    /** The absolute path of the entry's file in the cache directory; empty before one is chosen. */
    public String path = "";
    /**
     * The state starts at NONE, matching what empty() returns.
     */
    public CacheState state = CacheState.NONE;
    /** The download's progress in percent. */
    public int progress;
    /** The track's saved play position in milliseconds. */
    public int position;

    /**
     * An entry with nothing in it: not cached, no path, NONE. Each call gives a new one.
     */
    public static CacheItem empty() {
        // A new object is returned on each call, so changing one empty entry never affects
        // another.
        return new CacheItem();
    }
}
