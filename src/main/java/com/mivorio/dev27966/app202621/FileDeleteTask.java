/*
 * Deletes the file at the first path on a background thread, then hands File.delete's result to
 * the callback on the main thread; false covers both a missing file and a failed delete.
 */
package com.mivorio.dev27966.app202621;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports back on it. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
