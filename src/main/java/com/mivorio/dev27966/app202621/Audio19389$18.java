package com.mivorio.dev27966.app202621;

/**
 * Shows the track info dialog with only the item's title and description. Every field a lookup
 * would fill is cleared, so nothing from an earlier track remains.
 */
final class Audio19389$18 implements Runnable {
    final Audio19389 audio;
    final AudioItem item;

    Audio19389$18(Audio19389 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio19389.clearTrackInfo(this.audio);
        Audio19389.refreshTrackInfoDialog(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio19389.applyTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
