package com.mivorio.dev27966.app202621;

final class Audio19389$16 implements ItemMetadataTask.LoadListener {
    final Audio19389 audio;
    final AudioItem item;

    Audio19389$16(Audio19389 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult listenerStats) {
        Audio19389.showTrackInfo(this.audio, this.item, listenerStats);
    }

    @Override
    public final void onResponse(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned html in lastBadHtml. Other errors are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}
