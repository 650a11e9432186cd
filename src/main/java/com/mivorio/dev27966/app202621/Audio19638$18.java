package com.mivorio.dev27966.app202621;

/**
 * Fallback that shows the info dialog with only the item's title and description, clearing artist,
 * album, year and shoutcast.
 */
final class Audio19638$18 implements Runnable {
    final Audio19638 audio;
    final AudioItem item;

    Audio19638$18(Audio19638 audio2, AudioItem audioItem) {
        audio = audio2;
        item = audioItem;
    }


    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.refreshTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
