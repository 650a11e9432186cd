/*
 * Shows Audio19390's track info dialog for an item that has no tag data. It removes the
 * in-progress dialog and clears the fields, then takes only the title and description from the
 * item and sets artist, album, year and shoutcast to empty strings before showing the track info
 * dialog.
 */
package com.mivorio.dev27966.app202621;

final class Audio19390_ShowTrackInfoRunnable implements Runnable {
    final Audio19390 audio;
    final AudioItem item;

    Audio19390_ShowTrackInfoRunnable(Audio19390 that, AudioItem item) {
        this.audio = that;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio19390.DIALOG_IN_PROGRESS);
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
        this.audio.showDialog(Audio19390.DIALOG_TRACK_INFO);
    }
}
