package com.mivorio.dev27966.app202621;

import android.widget.Toast;

final class Audio19389$19 implements Runnable {
    final Audio19389 audio;

    Audio19389$19(Audio19389 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
