/*
 * Removes dialog 3 from the audio object, which also serves as the Context for the toast, and
 * shows the unable_to_get_track_info message for a long duration.
 */
package com.mivorio.dev27966.app202621;

import android.widget.Toast;

final class Audio19638_TrackInfoErrorRunnable implements Runnable {
    final Audio19638 audio;

    Audio19638_TrackInfoErrorRunnable(Audio19638 audio) {
        this.audio = audio;
    }


    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
