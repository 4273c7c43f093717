/*
 * Looks up a remote track's title, artist, album and year on the AsyncTask worker thread. lookUp
 * passes the URL to the inherited readTags, which calls setDataSource here to point the retriever
 * at it.
 */
package com.fenmetec;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track file by its URL. A file that the retriever cannot read runs the
 * failure Runnable.
 */
class HttpLookupTask extends MetadataTask<String, TrackMetadata> {

    HttpLookupTask(TrackInfoCallback callback, Runnable onFailure) {
        super(callback, onFailure);
    }

    @Override
    TrackMetadata lookUp(String url) throws IOException {
        return readTags(url);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // An empty header map adds no request headers of its own.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
