/*
 * Adapts MetadataTask to tracks packed in the app's assets, taking an AssetFileDescriptor and
 * giving TrackMetadata. lookUp hands the descriptor to the inherited readTags, and setDataSource
 * points the retriever at the asset's bytes.
 */
package com.fenmetec;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packed in the app's assets, from its AssetFileDescriptor, which it
 * closes. A file that the retriever cannot read runs the failure Runnable.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackMetadata> {

    AssetMetadataTask(TrackInfoCallback callback, Runnable onFailure) {
        super(callback, onFailure);
    }

    @Override
    TrackMetadata lookUp(AssetFileDescriptor fd) throws IOException {
        return readTags(fd);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws IOException {
        try (AssetFileDescriptor file = fd) {
            // The start offset and length select just this track's bytes inside the file that
            // holds the asset, not the whole file from its start.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        }
    }
}
