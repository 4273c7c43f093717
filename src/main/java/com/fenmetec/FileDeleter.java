/*
 * Deletes the file at the first given path on an AsyncTask worker thread, then hands whether it
 * was removed to the callback in onPostExecute.
 */
package com.fenmetec;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and tells its callback on the main thread whether it went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file is missing or could not
        // be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // onPostExecute runs on the main thread, so the callback may touch the UI directly.
        callback.onDeleteResult(deleted);
    }
}
