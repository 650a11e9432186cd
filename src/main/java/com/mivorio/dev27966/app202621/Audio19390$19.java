package com.mivorio.dev27966.app202621;

import android.widget.Toast;

final class Audio19390$19 implements java.lang.Runnable {
    final Audio19390 audio;

    Audio19390$19(Audio19390 that) {
        this.audio = that;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dismisses dialog 3. The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
