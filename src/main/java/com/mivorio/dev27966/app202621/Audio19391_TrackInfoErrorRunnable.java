/*
 * Ends a failed Audio19391 lookup by removing dialog 3 and showing a long toast, and leaves every
 * track info field as it was.
 */
package com.mivorio.dev27966.app202621;

import android.widget.Toast;

final class Audio19391_TrackInfoErrorRunnable implements Runnable {
    final Audio19391 audio;

    Audio19391_TrackInfoErrorRunnable(Audio19391 that) {
        this.audio = that;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
