/*
 * A single-method listener through which the tag readers hand back a TrackMetadata.
 */
package com.fenmetec;

/**
 * Receives the tags that AssetMetadataTask or HttpLookupTask read, on the main thread.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackMetadata metadata);
}
