package com.mivorio.dev27966.app202621;

import android.os.AsyncTask;

/**
 * Loads one thing off the main thread and hands the result, or the failure, to its listener on
 * the main thread. A cancelled task reports nothing.
 */
abstract class LoadTask<P> extends AsyncTask<P, Void, Object> {

    interface Listener {
        void onLoadTaskCompleted(Reason reason, Object result);
    }

    /** LOADED with the result, or FAILED with the exception. */
    enum Reason { LOADED, FAILED }

    private final Listener listener;
    private Exception failure;

    LoadTask(Listener listener) {
        this.listener = listener;
    }

    abstract Object load(P param) throws Exception;

    /** A listener that hands a tag lookup's PlaylistData, or null, to the callback. */
    static Listener tagsTo(final InfoCallback callback) {
        return new Listener() {
            public void onLoadTaskCompleted(Reason reason, Object result) {
                callback.onInfo(result instanceof PlaylistData ? (PlaylistData) result : null);
            }
        };
    }

    @SafeVarargs
    @Override
    protected final Object doInBackground(P... params) {
        try {
            return load(params[0]);
        } catch (Exception e) {
            failure = e;
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onLoadTaskCompleted(failure == null ? Reason.LOADED : Reason.FAILED, result);
    }
}
