/*
 * InfoCallback that closes the getting-track-info dialog and shows the track-info dialog for the
 * item, taking artist, album and year from the file's tags when they were read.
 */
package com.mivorio.dev27966.app202621;

final class Audio19637_TrackInfoReadyCallback 
		implements InfoCallback {
	final Audio19637 audio;
	final AudioItem item;

	Audio19637_TrackInfoReadyCallback(Audio19637 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfo(PlaylistData data) {
		audio.removeDialog(Audio19637.DIALOG_GETTING_TRACK_INFO);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// Null data means the tags could not be read, so these fields are set to empty strings
		// rather than left null.
		if (data != null) {
			audio.trackInfoArtist = data.artist;
			audio.trackInfoAlbum = data.album;
			audio.trackInfoYear = data.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoDialog();
		audio.showDialog(Audio19637.DIALOG_TRACK_INFO);
	}
}
