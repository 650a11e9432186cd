/*
 * Fills the owner's track-info fields from the item alone: title and description come from the
 * item, and artist, album, year and shoutcast are blanked. It then removes dialog 3 and shows
 * dialog 2.
 */
package com.mivorio.dev27966.app202621;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio19634 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audio19634 _owner, final AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.refreshTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
