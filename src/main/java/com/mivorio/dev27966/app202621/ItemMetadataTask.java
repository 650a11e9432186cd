package com.mivorio.dev27966.app202621;

/**
 * The listener-stats lookup of a live stream for a LoadListener: a failed lookup first reports
 * the stream's URL with code -1, then every lookup reports its LoadResult.
 */
class ItemMetadataTask extends RemoteTrackInfoTask {

    interface LoadListener {
        void onLoaded(LoadResult result);

        void onResponse(String text, int code);
    }

    ItemMetadataTask(final String streamUrl, final LoadListener listener) {
        super(new Listener() {
            public void onLoadTaskCompleted(Reason reason, Object result) {
                if (reason == Reason.FAILED)
                    listener.onResponse(streamUrl, -1);
                listener.onLoaded(LoadResult.of(reason, result));
            }
        });
    }
}
