/*
 * Keeps the download state of each URI in an access-ordered LinkedHashMap whose removeEldestEntry
 * trims it to the capacity. Setters make an entry on demand through item, while getItem gives
 * CacheItem.empty() for unknown keys without adding one. read and write turn the map into a JSON
 * array and back, and merge folds in another map, taking one lock at a time. directory is static,
 * so every map builds its file paths in the same place.
 */
package com.fenmetec;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache catalog: a CacheItem for each URI, with the cached files in one directory. Past its
 * capacity the least recently used entry is dropped and its cached file deleted, which
 * deleteListener is told of. Its methods hold the map's lock, so the loader and saver threads can
 * use it beside the main thread. Stored as a JSON array of entries, least recently used first.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        /**
         * Called after the file of an evicted entry has been deleted or the delete has failed;
         * success is File.delete's result.
         */
        void onDeleted(String id, String path, boolean success);
    }

    /** A map of capacity zero: it keeps nothing. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Where cached files go: AudioCacheService sets it to the app's cache directory + "audio". */
    static String directory = "";

    /**
     * Volatile, because it is read during eviction on whichever thread does the put, and it may be
     * set from another thread.
     */
    public volatile CacheDeleteListener deleteListener;
    /** Told when an entry's state changes. */
    public volatile CacheBinding.StatusListener statusListener;

    /**
     * Guarded by this map's monitor: every access happens in a synchronized method or block,
     * except in read, which fills a map that no other thread has yet.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheDeleteListener listener) {
        deleteListener = listener;
        // The true argument selects access order, so each get or put moves an entry to the end and
        // the head is always the least recently used entry.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // With capacity 2 and entries a and b, putting c makes the size 3, which is more
                // than 2, so a is removed; at capacity 0 each entry is removed as soon as it is
                // put.
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only a cached entry has a file on disk; an uncached one is dropped without a
                // delete or a listener call.
                if (item.cached) {
                    boolean deleted = new File(item.path).delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(eldest.getKey(), item.path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Reads a map written by write. Throws FileNotFoundException when there is no such file.
     */
    public static AudioCacheMap read(File file, int capacity) throws IOException {
        // The whole catalog is read into memory at once; for a missing file the stream's
        // constructor throws FileNotFoundException, which callers treat separately.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        // This map has no delete listener, so any eviction during loading deletes files without
        // telling anyone.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONArray(new String(bytes, "UTF-8"));
            // Entries are put in file order, least recently used first, so the rebuilt map keeps
            // the old order; a file with more entries than the capacity evicts the earliest ones
            // as it goes, deleting their cached files.
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = map.item(entry.getString("key"));
                item.cached = entry.getBoolean("cached");
                item.path = entry.getString("path");
                // valueOf throws IllegalArgumentException for an unknown state name, and the catch
                // below turns that into an IOException just as it does malformed JSON.
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.progress = entry.getInt("progress");
                item.position = entry.getInt("position");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Writes the entries to file, least recently used first, for read to take back.
     */
    public void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        // Only the copy into JSON is made under the lock; the file write after it runs without the
        // lock, so disk I/O does not hold up other threads.
        synchronized (this) {
            try {
                // Iterating the entry set is not an access, so writing leaves the usage order
                // unchanged.
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey()).put("cached", item.cached)
                            .put("path", item.path).put("state", item.state.name())
                            .put("progress", item.progress).put("position", item.position));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Takes in other's entries. Where both have one for a URI, other's wins unless only this
     * map's is cached, so a merge never forgets a cached file.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            // other's entries are copied under other's lock, and this map's lock is taken only
            // afterwards, so the two locks are never held together.
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // The CacheItem objects are not copied, so after a merge both maps hold the same
                // item and a change through either map shows in both.
                if (mine == null || !mine.cached || entry.getValue().cached) {
                    // Each put counts as a use and may evict this map's eldest entry once the
                    // capacity is passed.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** The entry for key, made when there is none. The caller holds the lock. */
    private CacheItem item(String key) {
        // On a known key this get also moves the entry to the most recently used end.
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            // A new entry becomes the most recent one and may evict the eldest.
            items.put(key, item);
        }
        return item;
    }

    /** CacheItem.empty() when there is no entry for key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key is not added, so a lookup never evicts; a lookup of a known key still
        // marks it as recently used.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * Tells statusListener when the state really changes.
     */
    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        // An unknown key gets an entry first, so setting a status can evict another entry.
        CacheItem item = item(key);
        // Setting the same state twice, e.g. DOWNLOADED and then DOWNLOADED again, notifies only
        // once.
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                // The listener runs while the map's lock is held.
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * Needs no lock of its own, since getItem takes it.
     */
    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized void setProgress(String key, int percent, CacheItem.CacheState status) {
        // The percent is stored before setStatus, so a status listener that reads the entry sees
        // the new progress.
        item(key).progress = percent;
        setStatus(key, status);
    }

    public synchronized void setProgress(String key, int percent) {
        item(key).progress = percent;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).path = path;
    }

    /** The entry's file path; empty when it has none. */
    public String getFilePath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPosition(String key, int position) {
        item(key).position = position;
    }

    /** No extra data is kept for an entry: always empty. */
    public String getExtra(String key) {
        return "";
    }

    /**
     * A file in the cache directory for the URI: a hash of the whole URI (so two URIs ending in
     * the same name differ) and the URI's last path segment, e.g. "1a2b3c4d_song.mp3".
     */
    public String buildFilePath(String uri) {
        // getLastPathSegment is null for a URI with no path, such as a bare host, which leaves
        // only the hash and the underscore.
        String name = Uri.parse(uri).getLastPathSegment();
        // hashCode can be negative; toHexString then gives the two's-complement digits, e.g. -1
        // gives ffffffff, so names never contain a minus sign.
        return new File(directory, Integer.toHexString(uri.hashCode()) + "_" + (name != null ? name : "")).getPath();
    }

    public String getDirectory() {
        return directory;
    }
}
