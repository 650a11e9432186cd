/*
 * Shows Audio19391's track info dialog (2) for an item with no tag data. It removes dialog 3,
 * clears the fields and refreshes, then fills only the title and description from the item,
 * leaving artist, album, year and shoutcast as empty strings.
 */
package com.mivorio.dev27966.app202621;

final class Audio19391_ShowTrackInfoRunnable implements Runnable {
    final Audio19391 audio;
    final AudioItem item;

    Audio19391_ShowTrackInfoRunnable(Audio19391 that, AudioItem item) {
        this.audio = that;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.refreshTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.applyTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
