/*
 * Puts the result of a tag read for one item into Audio19390's track info fields and swaps the
 * in-progress dialog for the track info dialog. The title and description always come from the
 * item. Artist, album and year come from the PlaylistData, or are blank when it is null, and
 * shoutcast is always blank.
 */
package com.mivorio.dev27966.app202621;

final class Audio19390_TrackInfoReadyCallback implements InfoCallback {
    final Audio19390 audio;
    final AudioItem item;

    Audio19390_TrackInfoReadyCallback(Audio19390 that, AudioItem item) {
        this.audio = that;
        this.item = item;
    }

    @Override
    public final void onInfo(PlaylistData info) {
        this.audio.removeDialog(Audio19390.DIALOG_IN_PROGRESS);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.applyTrackInfoViews();
        this.audio.showingTrackInfo = true;
        // The refresh runs after the fields and showingTrackInfo are set.
        // Audio19390_ShowTrackInfoRunnable refreshes before filling them.
        this.audio.refreshTrackInfoDialog();
        this.audio.showDialog(Audio19390.DIALOG_TRACK_INFO);
    }
}
