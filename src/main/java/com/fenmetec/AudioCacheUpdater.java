/*
 * Runs on AudioCacheSaver's foreground worker; its only steps before the inherited save are
 * loading the catalog and editing one entry. The reply uses this class's own prefix, so listeners
 * can tell it from a plain save.
 */
package com.fenmetec;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a catalog that is not AudioCacheService's current one: with the
 * action SET_DOWNLOADED, marks KEY cached at PATH in the catalog AUDIO_CACHE_FILENAME (the
 * registered map, else the file, else a new one), saves it, and answers
 * com.fenmetec.AudioCacheUpdater.broadcast.SAVED or ERROR with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT). A saver that edits first: it runs in the foreground too.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.fenmetec.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fenmetec.extra.KEY");
        AudioCacheMap map = AudioCacheService.findCache(filename);
        try {
            if (map == null) {
                map = AudioCacheMap.read(getFileStreamPath(filename), AudioCacheService.cacheCapacity());
            }
        } catch (FileNotFoundException e) {
            // A missing file starts an empty catalog, so the first download can still be recorded.
            map = new AudioCacheMap(AudioCacheService.cacheCapacity(), null);
        } catch (IOException e) {
            // A catalog file that exists but cannot be read is not replaced: map stays null, and
            // save answers ERROR without writing anything.
            map = null;
        }
        if (map != null) {
            // The path and the cached flag are set before the status, so a status listener sees a
            // complete entry; the first setter may create the entry and evict the least recently
            // used one.
            map.setFilePath(key, intent.getStringExtra("com.fenmetec.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        }
        save(intent, filename, map, "com.fenmetec.AudioCacheUpdater.broadcast.");
    }
}
