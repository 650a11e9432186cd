/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev27966.app202621;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio19634 owner;

    TrackInfoErrorRunnable(final Audio19634 _owner) {
        owner = _owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
