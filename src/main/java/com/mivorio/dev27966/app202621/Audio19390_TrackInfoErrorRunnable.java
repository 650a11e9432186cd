/*
 * Ends a failed Audio19390 lookup by removing the in-progress dialog and showing a long toast, and
 * leaves every track info field unchanged.
 */
package com.mivorio.dev27966.app202621;

import android.widget.Toast;

final class Audio19390_TrackInfoErrorRunnable implements Runnable {
    final Audio19390 audio;

    Audio19390_TrackInfoErrorRunnable(Audio19390 that) {
        this.audio = that;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio19390.DIALOG_IN_PROGRESS);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
