/*
 * Four tag strings with no behaviour; readers must check each for null or empty.
 */
package com.fenmetec;

/**
 * The tags of a track file. A field is null or empty when the file has no such tag.
 */
class TrackMetadata {
    String title;
    String artist;
    String album;
    String year;
}
