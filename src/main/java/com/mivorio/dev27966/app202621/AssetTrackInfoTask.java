package com.mivorio.dev27966.app202621;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled sound; the result is a PlaylistData. */
class AssetTrackInfoTask extends LoadTask<AssetFileDescriptor> {

    AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    /** Hands the tags, or null when they could not be read, to the callback. */
    AssetTrackInfoTask(InfoCallback callback) {
        super(tagsTo(callback));
    }

    @Override
    Object load(AssetFileDescriptor descriptor) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return PlaylistData.of(retriever);
        } finally {
            retriever.release();
            descriptor.close();
        }
    }
}
