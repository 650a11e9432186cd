package com.mivorio.dev27966.app202621;

import android.widget.Toast;

/**
 * Closes the dialog and tells the user track info is unavailable.
 */
final class Audio19638$19 implements Runnable {
    final Audio19638 audio;

    Audio19638$19(Audio19638 audio2) {
        audio = audio2;
    }


    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
