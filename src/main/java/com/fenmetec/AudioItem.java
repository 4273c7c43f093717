/*
 * Describes one playlist track and carries it between components as a Parcelable. TrackType maps
 * the codes in the track_types arrays to four kinds, with ASSET as the default, and the helper
 * methods derive from the type what can be done with a track. Two items count as the same track by
 * type and uri alone, regardless of title or tags. The parcel form writes the seven fields in a
 * fixed order that CREATOR reads back, with the type stored by its enum name.
 */
package com.fenmetec;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is a path inside the app's assets (under the playlist's
 * folder) for an asset track, and a URL for the other types.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types of the screens' track_types arrays, by the code that the arrays give.
     */
    public enum TrackType {
        /** A file packed in the app's assets. */
        ASSET("asset"),
        /** A remote file, fetched by URL. */
        REMOTE_FILE("remote"),
        /** A live stream, played by URL. */
        LIVE_STREAM("stream"),
        /** A podcast feed (RSS): expanding the playlist turns its items into tracks. */
        PODCAST_FEED("feed");

        /**
         * Matched without regard to case and after trimming, so " Stream " gives LIVE_STREAM.
         */
        final String code;

        TrackType(String code) {
            this.code = code;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * An unknown or missing code gives ASSET, the type of the app's own tracks.
         */
        static TrackType fromCode(String code) {
            for (TrackType type : values()) {
                // A null code is treated as blank, which matches no type, so it falls through to
                // ASSET.
                if (type.code.equalsIgnoreCase(code == null ? "" : code.trim())) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    /**
     * Items built with the no-argument constructor start out as ASSET.
     */
    public TrackType type = TrackType.ASSET;

    public AudioItem() {
    }

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * An item with no track: every field empty. Each call gives a new one.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * A remote file or a live stream: its uri is a link that can be shared.
     */
    public boolean isRemote() {
        return type == TrackType.REMOTE_FILE || type == TrackType.LIVE_STREAM;
    }

    /**
     * Only a remote file can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE;
    }

    /**
     * The same track: the same type and uri.
     */
    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals counts two null uris as equal, so two ASSET items without a uri are the
        // same track.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        // Two nulls count as the same; a null and a non-null item never do, whichever comes first.
        return first == second || (first != null && first.isSameAs(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in the order that CREATOR reads them; a new field has to go at the
        // same place in both.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so title, description and uri are read
            // in the order they were written; the type is passed as null and set below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf needs the exact constant name that writeToParcel stored, unlike the lenient
            // matching in fromCode.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
