/*
 * Runnable that swaps the getting-track-info dialog for the track-info dialog, filled from the
 * item alone: its title and description, with artist, album, year and shoutcast left blank.
 */
package com.mivorio.dev27966.app202621;

final class Audio19637_ShowTrackInfoRunnable implements Runnable {
	final Audio19637 audio;
	final AudioItem item;

	Audio19637_ShowTrackInfoRunnable(Audio19637 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio19637.DIALOG_GETTING_TRACK_INFO);
		audio.clearTrackInfo();
		audio.refreshTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio19637.DIALOG_TRACK_INFO);
	}
}
