package com.mivorio.dev27966.app202621;

/**
 * Metadata listener tied to one item; each result is handed back to the owning Audio19638 with
 * that item.
 */
final class Audio19638$16 implements ItemMetadataTask.LoadListener {
    final Audio19638 audio;
    final AudioItem item;

    Audio19638$16(Audio19638 audio2, AudioItem audioItem) {
        audio = audio2;
        item = audioItem;
    }


    @Override
    public final void onLoaded(LoadResult loadResult) {
        audio.showTrackInfo(item, loadResult.stats());
    }


    @Override
    public final void onResponse(String str, int i) {
        // Keeps the response text only for codes -3 and -1; other codes are ignored.
        if (i == -3 || i == -1) {
            audio.lastBadHtml = str;
        }

    }
}
