/*
 * Declares the listener type through which a cache entry's state changes are reported, keyed by
 * the entry's id.
 */
package com.fenmetec;

/**
 * What AudioCacheService offers its bound clients.
 */
public interface CacheBinding {

    /**
     * Told of each change of a cache entry's state, with the entry's URI.
     */
    interface StatusListener {
        void onStatusChanged(String id, CacheItem.CacheState status);
    }
}
