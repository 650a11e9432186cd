package com.mivorio.dev27966.app202621;

import org.robolectric.shadows.ShadowMediaPlayer;

/** Test helper: Robolectric's player plays every source for the given time. */
final class Sounds {

    static void playable(int durationMillis) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    }
}
