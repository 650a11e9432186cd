/*
 * Fills in track info once info arrives: title and description come from the item, and artist,
 * album and year come from the playlist data, or are blank when none is given. The views are then
 * applied and dialog 2 opens in place of dialog 3.
 */
package com.mivorio.dev27966.app202621;

final class Audio19638_TrackInfoReadyCallback implements InfoCallback {
    final Audio19638 audio;
    final AudioItem item;

    Audio19638_TrackInfoReadyCallback(Audio19638 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void onInfo(PlaylistData playlistData) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if (playlistData != null) {
            audio.trackInfoArtist = playlistData.artist;
            audio.trackInfoAlbum = playlistData.album;
            audio.trackInfoYear = playlistData.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfoViews();
        audio.showingTrackInfo = true;
        // The refresh runs here after the fields are set, whereas ShowTrackInfoRunnable refreshes
        // before filling them.
        audio.refreshTrackInfoDialog();
        audio.showDialog(2);
    }
}
