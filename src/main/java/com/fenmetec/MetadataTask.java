/*
 * Runs one metadata look-up per AsyncTask. doInBackground calls the subclass's lookUp on a worker
 * thread and turns any exception into null. onPostExecute then runs on the main thread and sends a
 * non-null result to deliver and null to fail. Tag look-ups build their result with readTags,
 * which asks the subclass's setDataSource to point a fresh retriever at the track.
 */
package com.fenmetec;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common base of the track info look-ups. The screens keep the running one and stop it with
 * cancel(true); a cancelled look-up calls nothing. A tag look-up (AssetMetadataTask,
 * HttpLookupTask) gives its retriever the track in setDataSource and hands the tags to its
 * TrackInfoCallback.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    private final TrackInfoCallback callback;
    private final Runnable onFailure;

    /**
     * @param callback receives the tags of a tag look-up
     * @param onFailure run on the main thread when a tag look-up fails; may be null
     */
    MetadataTask(TrackInfoCallback callback, Runnable onFailure) {
        this.callback = callback;
        this.onFailure = onFailure;
    }

    /**
     * Off the main thread: looks up execute's parameter. Null, or an exception, means it failed.
     */
    abstract Result lookUp(Params param) throws Exception;

    /**
     * Off the main thread: gives the retriever of readTags the track to read.
     */
    void setDataSource(MediaMetadataRetriever retriever, Params param) throws IOException {
    }

    /**
     * Off the main thread: reads the title, artist, album and year of the track.
     */
    TrackMetadata readTags(Params param) throws IOException {
        // A new retriever is made for each call and released in finally, so it is freed even when
        // setDataSource or an extract call throws.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Must come before the extract calls, which read from the source given here; the base
            // version sets none.
            setDataSource(retriever, param);
            TrackMetadata metadata = new TrackMetadata();
            // A key the track lacks leaves its field null.
            metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return metadata;
        } finally {
            retriever.release();
        }
    }

    /**
     * On the main thread: hands the result of a look-up that did not fail to the listener.
     */
    void deliver(Result result) {
        // The cast relies on Result being TrackMetadata, as it is for the tag look-ups.
        callback.onTrackInfo((TrackMetadata) result);
    }

    /**
     * On the main thread, when the look-up failed.
     */
    void fail() {
        // A null onFailure makes a failure silent.
        if (onFailure != null) {
            onFailure.run();
        }
    }

    @Override
    protected final Result doInBackground(Params... params) {
        try {
            // Only the first parameter is used; execute with none throws here, and the catch turns
            // that into a failed look-up.
            return lookUp(params[0]);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        if (result != null) {
            deliver(result);
        } else {
            fail();
        }
    }
}
