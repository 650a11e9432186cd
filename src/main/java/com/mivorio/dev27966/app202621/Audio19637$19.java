package com.mivorio.dev27966.app202621;

import android.widget.Toast;

final class Audio19637$19 implements Runnable {
	final Audio19637 this$0;

	Audio19637$19(Audio19637 audio19637) {
		this$0 = audio19637;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed and a long toast is shown in place of the track info.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
