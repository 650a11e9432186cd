package com.mivorio.dev27966.app202621;

final class Audio19637$17 
		implements InfoCallback {
	final Audio19637 this$0;
	final AudioItem val$item;

	Audio19637$17(Audio19637 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onInfo(PlaylistData data) {
		// Dialog 3 is removed before dialog 2 is shown with the new track info.
		this$0.removeDialog(3);
		Audio19637.clearTrackInfoState(this$0);
		this$0.trackInfoTitle = val$item.title;
		// With no data, artist, album and year are cleared to empty strings. Title and description
		// always come from the item.
		if (data != null) {
			this$0.trackInfoArtist = data.artist;
			this$0.trackInfoAlbum = data.album;
			this$0.trackInfoYear = data.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio19637.refreshTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		Audio19637.updateTrackInfoDisplay(this$0);
		this$0.showDialog(2);
	}
}
