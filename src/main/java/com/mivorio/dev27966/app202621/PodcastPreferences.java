/*
 * Reads the saved player type from the app's default shared preferences.
 */
package com.mivorio.dev27966.app202621;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings. */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        // STREAM when the key is unset; valueOf throws when the stored name matches no constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
