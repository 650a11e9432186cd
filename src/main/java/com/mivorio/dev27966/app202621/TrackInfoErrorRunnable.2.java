package com.mivorio.dev27966.app202621;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a toast; Toast.makeText needs a Context, so audio serves as one.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final Audio19636 audio;

	TrackInfoErrorRunnable(Audio19636 anAudio)
	{
		audio = anAudio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
