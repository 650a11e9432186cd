package com.mivorio.dev27966.app202621;

/**
 * Fills the track info fields from the item and the lookup result, then swaps dialog 3 for dialog
 * 2.
 */
final class Audio19389$17 implements InfoCallback {
    final Audio19389 audio;
    final AudioItem item;

    Audio19389$17(Audio19389 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(PlaylistData trackInfo) {
        this.audio.removeDialog(3);
        Audio19389.clearTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio19389.applyTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        Audio19389.refreshTrackInfoDialog(this.audio);
        this.audio.showDialog(2);
    }
}
