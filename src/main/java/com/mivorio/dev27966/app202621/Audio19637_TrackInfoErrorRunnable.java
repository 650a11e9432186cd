/*
 * Runnable for a failed lookup: closes the getting-track-info dialog and shows a long toast saying
 * the track info could not be read.
 */
package com.mivorio.dev27966.app202621;

import android.widget.Toast;

final class Audio19637_TrackInfoErrorRunnable implements Runnable {
	final Audio19637 audio;

	Audio19637_TrackInfoErrorRunnable(Audio19637 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio19637.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
