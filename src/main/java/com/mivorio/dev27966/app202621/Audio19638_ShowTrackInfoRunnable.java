/*
 * Shows track info taken from the item alone: it removes dialog 3, resets and refreshes the track
 * info, fills in title and description with the other fields blank, applies the views and opens
 * dialog 2.
 */
package com.mivorio.dev27966.app202621;

final class Audio19638_ShowTrackInfoRunnable implements Runnable {
    final Audio19638 audio;
    final AudioItem item;

    Audio19638_ShowTrackInfoRunnable(Audio19638 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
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
