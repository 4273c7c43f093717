/*
 * Holds a screen's tracks in their own order plus a permutation of indices used while shuffling,
 * and maps the positions the screen shows onto that list. The current track is stored as an index
 * into the tracks, so shuffling or switching shuffle mode keeps the same track current while its
 * shown position changes. PlaylistBuilder creates playlists from resource arrays or by reading
 * podcast feeds over HTTP. PlaylistLoader writes a playlist to a JSON file in the app's private
 * storage and restores it, including its order and current track.
 */
package com.fenmetec;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, its current track and its repeat and shuffle modes. Shuffling keeps
 * the tracks' own order: a shuffled playlist shows its tracks in a shuffled order while its
 * shuffle mode is SHUFFLE, and in their own order again once it is SEQUENTIAL.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL is a user's previous or next; COMPLETED is the end of a track.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    /** The assets folder of the asset tracks: the part of the id before its first '/'. */
    public String folder;
    public String description;
    public String category;
    public String author;
    public String language;
    public String source;
    public String version;
    public String ownerClassName;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Read by PlaylistAdapter to choose the current row's play or pause icon.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Never changed after construction, which is what lets order and current keep pointing into
     * it.
     */
    private final List<AudioItem> items;
    /** The shuffled order, as indices into items. */
    private final List<Integer> order = new ArrayList<>();
    /** The current track, as an index into items; -1 for none. */
    private int current = -1;

    /**
     * Starts order as the identity permutation, e.g. 3 tracks give [0, 1, 2], so SHUFFLE shows the
     * tracks in their own order until shuffle is called.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    private int itemIndex(int position) {
        // Converts a shown position to an index into items: with order [2, 0, 1] in SHUFFLE,
        // position 0 is track 2; in SEQUENTIAL it is track 0.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int position) {
        // Checked against items, which has as many entries as order, so one test covers both
        // modes.
        return position >= 0 && position < items.size();
    }

    public AudioItem getItem(int position) {
        // Null for any position outside 0 to size() - 1, including the -1 of no current track.
        return isValidIndex(position) ? items.get(itemIndex(position)) : null;
    }

    public String getUri(int position) {
        AudioItem item = getItem(position);
        return item != null ? item.uri : null;
    }

    /**
     * The position of the current track in the order shown, or -1.
     */
    public int getCurrentIndex() {
        if (current < 0 || shuffleMode != ShuffleMode.SHUFFLE) {
            return current;
        }
        // The inverse of itemIndex: with order [2, 0, 1] and current 0, the shown position is 1.
        return order.indexOf(current);
    }

    /**
     * A position that is not valid leaves no current track.
     */
    public void setCurrentIndex(int position) {
        // Stores the track, not the position. After setCurrentIndex(0) with order [2, 0, 1] in
        // SHUFFLE, current is 2, and switching to SEQUENTIAL then reports position 2.
        current = isValidIndex(position) ? itemIndex(position) : -1;
    }

    public boolean isCurrentIndex(int position) {
        // The -1 check keeps position -1 from matching when there is no current track.
        return position != -1 && position == getCurrentIndex();
    }

    public AudioItem getCurrentItem() {
        // Null when there is no current track.
        return getItem(getCurrentIndex());
    }

    /**
     * Moves to the previous track. Before the first one, ALL_TRACKS goes round to the last and the
     * other modes stay on the first; with no current track it moves to the first. Returns false
     * when there is no track.
     */
    public boolean previous() {
        // Worked cases with 3 tracks: position 2 goes to 1. Position 0 goes to 2 under ALL_TRACKS
        // and stays 0 otherwise. Position -1 goes to 0. On an empty playlist, setCurrentIndex(0)
        // leaves -1, so false is returned.
        int position = getCurrentIndex();
        if (position > 0) {
            setCurrentIndex(position - 1);
        } else if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            setCurrentIndex(size() - 1);
        } else if (position < 0) {
            setCurrentIndex(0);
        }
        return getCurrentIndex() != -1;
    }

    /**
     * Moves to the next track. At the end of a track ONE_TRACK stays on it. After the last track
     * ALL_TRACKS goes round to the first; otherwise the end of a track leaves no current track,
     * and a user's next stays on the last one. Returns whether there is a track to play.
     */
    public boolean next(AdvanceReason reason) {
        int position = getCurrentIndex();
        // A completed track under ONE_TRACK is played again, so nothing moves.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return position != -1;
        }
        // No current track gives position -1, so this moves to the first track when there is one.
        if (position + 1 < size()) {
            setCurrentIndex(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            setCurrentIndex(0);
        } else if (reason == AdvanceReason.COMPLETED) {
            // With 3 tracks under OFF, completing position 2 clears the current track and returns
            // false. A MANUAL next from there falls through every branch, stays on 2 and returns
            // true.
            current = -1;
        }
        return getCurrentIndex() != -1;
    }

    /**
     * Gives the tracks a new random order; the current track stays current.
     */
    public void shuffle() {
        // Only the permutation changes; items and current are untouched, so getCurrentIndex
        // reports the current track's new shown position. Shuffling in SEQUENTIAL mode changes
        // nothing shown until SHUFFLE is chosen.
        Collections.shuffle(order);
    }

    public int indexOf(AudioItem item) {
        // Returns a shown position, so the answer depends on the shuffle mode.
        for (int position = 0; position < size(); position++) {
            if (getItem(position).isSameAs(item)) {
                return position;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int position = 0; position < size(); position++) {
            // TextUtils.equals treats two nulls as equal, so a null uri matches a track without
            // one.
            if (TextUtils.equals(getUri(position), uri)) {
                return position;
            }
        }
        return -1;
    }

    /**
     * The same playlist: the same id. Null is never the same.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists whose ids are both null count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * The same tracks in the same order shown.
     */
    public boolean hasSameOrder(Playlist other) {
        // Compares tracks in the order shown, so the same tracks under different shuffles or
        // shuffle modes differ.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int position = 0; position < size(); position++) {
            if (!getItem(position).isSameAs(other.getItem(position))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same playlist with the same tracks in the same order.
     */
    public boolean isIdentical(Object other) {
        // Anything that is not a Playlist is never identical.
        return this == other || (other instanceof Playlist && isSamePlaylist((Playlist) other)
                && hasSameOrder((Playlist) other));
    }

    /**
     * Whether the screen's tracks hold a podcast feed, which only an expansion turns into tracks.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Walks only as far as the shorter array, and a feed entry with an empty file does not
        // count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromCode(types[i]) == AudioItem.TrackType.PODCAST_FEED
                    && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * A playlist holds no state beyond its own fields, so there is nothing to verify.
     */
    public static void verify() {
    }

    /**
     * Builds a playlist from a screen's four parallel arrays. A cancelled builder stops adding
     * tracks; an expansion whose feed could not be read builds nothing.
     */
    public static class PlaylistBuilder {
        /**
         * Values set here win over the feed, because readChannelField fills only those still null.
         */
        public String id;
        public String name;
        public String description;
        public String category;
        public String author;
        public String language;
        public String source;
        public String version;
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

        /**
         * Grows through loadResources and expand; build copies it, so later additions do not reach
         * a playlist already built.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These flags are volatile so another thread can cancel, or poll isPending and isRunning,
         * while expand runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set when any feed fails to read; the loop goes on with the other entries, but build then
         * returns null.
         */
        private boolean failed;

        public PlaylistBuilder(Context context) {
        }

        /**
         * A name set here keeps a feed's channel title from replacing it.
         */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the four arrays as they are; a feed is not read.
         */
        public PlaylistBuilder loadResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // files sets the count; a shorter titles, descriptions or types array gives "" through
            // at.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i],
                        AudioItem.TrackType.fromCode(at(types, i))));
            }
            return this;
        }

        /**
         * Adds the tracks of the four arrays, reading each podcast feed over HTTP: its items become
         * tracks and its channel fills the playlist's fields that are not set.
         */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // Marks the builder as no longer pending before any track is read.
            started = running = true;
            // cancelled is checked before each entry, and readFeed also checks it between parser
            // events.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromCode(at(types, i));
                // Entries that are not feeds are added as they are, as loadResources does.
                if (type != AudioItem.TrackType.PODCAST_FEED) {
                    items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], type));
                    continue;
                }
                try {
                    readFeed(files[i]);
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                    failed = true;
                }
            }
            // Cleared whether the loop ended or was cancelled.
            running = false;
            return this;
        }

        private static String at(String[] values, int i) {
            // For example, at(null, 2) and at({"a"}, 1) both give "".
            return values != null && i < values.length ? values[i] : "";
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            // One connection per feed, disconnected in finally even when reading or parsing
            // throws.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the document.
                parser.setInput(in, null);
                AudioItem item = null;
                // Holds the text of the element being closed; reset at each start tag, so an empty
                // element such as <title/> yields "".
                String text = "";
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                        && !cancelled; event = parser.next()) {
                    // A namespaced tag such as itunes:author counts by its local name.
                    String tag = parser.getName() != null ? parser.getName().replaceFirst(".*:", "") : null;
                    // TEXT events have no name, so tag is null for them and they match no named
                    // branch.
                    if (event == XmlPullParser.START_TAG) {
                        text = "";
                    }
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        // An item starts with no uri and is kept only if an enclosure supplies
                        // one.
                        item = new AudioItem("", "", null, AudioItem.TrackType.REMOTE_FILE);
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag) && item != null) {
                        // An enclosure without a url attribute leaves uri null, which drops the
                        // item.
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.TEXT) {
                        // Whitespace around the text is trimmed, so indented values keep only
                        // their bare text.
                        text = parser.getText().trim();
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        if (item.uri != null) {
                            items.add(item);
                        }
                        // Clearing item makes the following end tags count as channel fields
                        // again.
                        item = null;
                    } else if (event == XmlPullParser.END_TAG && item != null) {
                        // Inside an item only title, description and author are read; other end
                        // tags there are ignored and never reach the channel fields.
                        if ("title".equals(tag)) {
                            item.title = text;
                        } else if ("description".equals(tag)) {
                            item.description = text;
                        } else if ("author".equals(tag)) {
                            item.artist = text;
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        // Any end tag outside an item, including nested ones such as an image's
                        // title, may fill a channel field.
                        readChannelField(tag, text);
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private void readChannelField(String tag, String text) {
            // Only the first value for each field is kept, and only when the builder had none
            // already.
            if ("title".equals(tag) && name == null) {
                name = text;
            } else if ("description".equals(tag) && description == null) {
                description = text;
            } else if ("category".equals(tag) && category == null) {
                category = text;
            } else if ("author".equals(tag) && author == null) {
                author = text;
            } else if ("language".equals(tag) && language == null) {
                language = text;
            } else if ("link".equals(tag) && source == null) {
                source = text;
            } else if ("generator".equals(tag) && version == null) {
                version = text;
            }
        }

        /**
         * The playlist, or null when an expansion could not read a feed or was cancelled.
         */
        public Playlist build() {
            // A cancelled or failed build yields null rather than a partial playlist.
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.name = name;
            // For example, id "music/rock" gives folder "music"; an id with no '/' or starting
            // with '/' gives null.
            playlist.folder = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : null;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.language = language;
            playlist.source = source;
            playlist.version = version;
            playlist.ownerClassName = ownerClassName;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.playbackState = playbackState;
            return playlist;
        }

        public void cancel() {
            // Takes effect at expand's next check; isPending turns false at once.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True only until expand starts or cancel is called; loadResources does not end it.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread can read progress or set CANCELLED, which open
         * checks between reads.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds. */
        public long timestamp;

        /**
         * Set only by the constructor that takes a playlist, and read by save.
         */
        private Playlist playlist;
        /**
         * The parsed file, kept by open for toPlaylist, which needs a successful open first.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp; FileNotFoundException when there is none.
         */
        public void open(Context context, String filename) throws IOException {
            // On success the state stays RUNNING; toPlaylist moves it to DONE.
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                // read returns -1 at the end of the file, which ends the loop; a cancellation seen
                // between 4096-character reads also ends it.
                for (int n; (n = reader.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
                    text.append(buffer, 0, n);
                }
                if (state == LoaderState.CANCELLED) {
                    // A cancelled open returns normally with json unset, so callers check
                    // isCancelled before toPlaylist.
                    return;
                }
                json = new JSONObject(text.toString());
                // A file without savedAt fails here like any malformed JSON.
                timestamp = json.getLong("savedAt");
            } catch (FileNotFoundException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // state becomes FAILED, and the JSON error surfaces as an IOException with the
                // JSONException as its cause.
                throw new IOException(filename + " is not a playlist", e);
            }
        }

        /**
         * The playlist of the file that open read.
         */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // title and description default to "" when absent, while uri and type are
                    // required. An unknown type name makes valueOf throw IllegalArgumentException,
                    // which is caught below.
                    AudioItem item = new AudioItem(track.optString("title"), track.optString("description"),
                            track.getString("uri"), AudioItem.TrackType.valueOf(track.getString("type")));
                    // The null fallback restores fields that were null when saved, since
                    // org.json's put drops keys whose value is null.
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                // Overwrites, entry by entry, the identity order that the constructor built, using
                // the one entry per track that save wrote.
                JSONArray order = json.getJSONArray("order");
                for (int i = 0; i < order.length(); i++) {
                    result.order.set(i, order.getInt(i));
                }
                // current is the saved index into items, not a shown position, so it needs no
                // mapping.
                result.current = json.getInt("current");
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.folder = json.optString("folder", null);
                result.description = json.optString("description", null);
                result.category = json.optString("category", null);
                result.author = json.optString("author", null);
                result.language = json.optString("language", null);
                result.source = json.optString("source", null);
                result.version = json.optString("version", null);
                result.ownerClassName = json.optString("ownerClassName", null);
                // Modes are stored by enum name; expandMode and playbackState are not stored and
                // keep their defaults.
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                state = LoaderState.DONE;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                JSONArray tracks = new JSONArray();
                // Tracks are written in their own order; the shuffle permutation is stored
                // separately under order.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("type", item.type.name()).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year));
                }
                // current is written as the raw index into items, matching how toPlaylist restores
                // it.
                out.put("items", tracks).put("order", new JSONArray(playlist.order))
                        .put("current", playlist.current).put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("description", playlist.description)
                        .put("category", playlist.category).put("author", playlist.author)
                        .put("language", playlist.language).put("source", playlist.source)
                        .put("version", playlist.version).put("ownerClassName", playlist.ownerClassName)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name());
                // The timestamp is taken before writing and is kept even if the write then fails.
                timestamp = System.currentTimeMillis();
                out.put("savedAt", timestamp);
                // MODE_PRIVATE replaces any earlier file of that name; the writer and stream are
                // closed in reverse order when the block ends.
                try (FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
                     Writer writer = new OutputStreamWriter(file, StandardCharsets.UTF_8)) {
                    writer.write(out.toString());
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write " + filename, e);
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * FAILED is set by open, toPlaylist or save when they throw.
         */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
