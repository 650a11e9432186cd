package com.mivorio.dev27966.app202621;

import android.media.MediaMetadataRetriever;

/** Reads the tags of a file on the device; the result is a PlaylistData. */
class LocalTrackInfoTask extends LoadTask<String> {

    LocalTrackInfoTask(Listener listener) {
        super(listener);
    }

    /** Hands the tags, or null when they could not be read, to the callback. */
    LocalTrackInfoTask(InfoCallback callback) {
        super(tagsTo(callback));
    }

    @Override
    Object load(String path) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return PlaylistData.of(retriever);
        } finally {
            retriever.release();
        }
    }
}
