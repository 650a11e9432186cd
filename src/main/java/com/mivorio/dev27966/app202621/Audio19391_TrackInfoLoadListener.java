/*
 * Passes a finished track-info load for one fixed AudioItem to Audio19391.showTrackInfo, and keeps
 * the raw response in lastBadHtml only when the status code is -3 or -1.
 */
package com.mivorio.dev27966.app202621;

final class Audio19391_TrackInfoLoadListener implements ItemMetadataTask.LoadListener {
    final Audio19391 audio;
    final AudioItem item;

    Audio19391_TrackInfoLoadListener(Audio19391 that, AudioItem item) {
        this.audio = that;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onResponse(String response, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            this.audio.lastBadHtml = response;
        }
    }
}
