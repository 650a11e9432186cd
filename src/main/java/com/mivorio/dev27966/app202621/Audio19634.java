/*
 * Fills in PlaylistScreen's hooks for the Audio19634 playlist: its screen name, title and row
 * layout, plus the Audio19634_PlaylistManager calls for the action prefix, the load intent and the
 * shared current playlist. The track info factories create a TrackInfoLoadListener,
 * TrackInfoReadyCallback, ShowTrackInfoRunnable or TrackInfoErrorRunnable. Each is given this
 * screen, and all but the error runnable are also given the item.
 */
package com.mivorio.dev27966.app202621;

import android.content.Intent;

/** Lists the Audio19634 playlist, plays a tapped row and shows a row's track info. */
public class Audio19634 extends PlaylistScreen {

    @Override
    String getScreenName() {
        return "Audio19634";
    }

    @Override
    int getTitleRes() {
        return R.string.Audio19634_activity_title;
    }

    @Override
    int getRowLayout() {
        return R.layout.audio_list_row_audio19634;
    }

    @Override
    String getManagerPrefix() {
        // Uses the manager's getActionPrefix, where Audio19389 uses getKeyPrefix.
        return Audio19634_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getManagerClass() {
        return Audio19634_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio19634_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    Playlist getSharedPlaylist() {
        return Audio19634_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setSharedPlaylist(Playlist playlist) {
        Audio19634_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemMetadataTask.LoadListener createStatsListener(AudioItem item) {
        return new TrackInfoLoadListener(this, item);
    }

    @Override
    InfoCallback createTagsCallback(AudioItem item) {
        return new TrackInfoReadyCallback(this, item);
    }

    @Override
    Runnable createTitleOnlyRunnable(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createLookupFailedRunnable() {
        return new TrackInfoErrorRunnable(this);
    }
}
