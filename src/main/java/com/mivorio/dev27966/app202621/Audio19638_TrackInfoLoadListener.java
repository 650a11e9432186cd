/*
 * Handles metadata-task callbacks for one item: a loaded result's stats go to showTrackInfo, and
 * an HTML response with error code -3 or -1 is kept in lastBadHtml. Any other code is ignored.
 */
package com.mivorio.dev27966.app202621;

final class Audio19638_TrackInfoLoadListener implements ItemMetadataTask.LoadListener {
    final Audio19638 audio;
    final AudioItem item;

    Audio19638_TrackInfoLoadListener(Audio19638 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void onLoaded(LoadResult loadResult) {
        audio.showTrackInfo(item, loadResult.stats());
    }


    @Override
    public final void onResponse(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = html;
        }

    }
}
