/*
 * Fills the owner's track-info fields for one item from the PlaylistData it receives, then removes
 * dialog 3, refreshes and shows dialog 2.
 */
package com.mivorio.dev27966.app202621;

final class TrackInfoReadyCallback implements InfoCallback {
    final Audio19634 owner;
    final AudioItem item;

    TrackInfoReadyCallback(final Audio19634 _owner, final AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public final void onInfo(final PlaylistData trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank. Title and
        // description always come from the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfoViews();
        owner.showingTrackInfo = true;
        // The refresh comes after the fields are applied, whereas ShowTrackInfoRunnable refreshes
        // before setting them.
        owner.refreshTrackInfoDialog();
        owner.showDialog(2);
    }
}
