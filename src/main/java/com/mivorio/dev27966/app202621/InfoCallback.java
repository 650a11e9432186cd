package com.mivorio.dev27966.app202621;

/** Receives the tags of a track's file, or null when there are none. */
interface InfoCallback {
    void onInfo(PlaylistData data);
}
