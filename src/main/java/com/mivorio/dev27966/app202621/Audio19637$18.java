package com.mivorio.dev27966.app202621;

final class Audio19637$18 implements Runnable {
	final Audio19637 this$0;
	final AudioItem val$item;

	Audio19637$18(Audio19637 audio, AudioItem audioItem) {
		this$0 = audio;
		val$item = audioItem;
	}

	@Override
	public final void run() {
		// Used when there is no track data: only the item's title and description are shown, and
		// every other field is empty.
		this$0.removeDialog(3);
		Audio19637.clearTrackInfoState(this$0);
		Audio19637.updateTrackInfoDisplay(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio19637.refreshTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
