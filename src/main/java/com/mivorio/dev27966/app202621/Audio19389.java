package com.mivorio.dev27966.app202621;

import android.content.Intent;

/** Lists the Audio19389 playlist, plays a tapped row and shows a row's track info. */
public class Audio19389 extends PlaylistScreen {

    static void showTrackInfo(Audio19389 audio, AudioItem item, LoadResult result) {
        audio.showStats(item, result);
    }

    static void clearTrackInfo(Audio19389 audio) {
        audio.clearTrackInfoLookup();
    }

    static void applyTrackInfoViews(Audio19389 audio) {
        audio.fillTrackInfoViews();
    }

    static void refreshTrackInfoDialog(Audio19389 audio) {
        audio.dropTrackInfoDialog();
    }

    @Override
    String getScreenName() {
        return "Audio19389";
    }

    @Override
    int getTitleRes() {
        return R.string.Audio19389_activity_title;
    }

    @Override
    int getRowLayout() {
        return R.layout.audio_list_row_audio19389;
    }

    @Override
    String getManagerPrefix() {
        return Audio19389_PlaylistManager.getKeyPrefix();
    }

    @Override
    Class<?> getManagerClass() {
        return Audio19389_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio19389_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getSharedPlaylist() {
        return Audio19389_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setSharedPlaylist(Playlist playlist) {
        Audio19389_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemMetadataTask.LoadListener createStatsListener(AudioItem item) {
        return new Audio19389$16(this, item);
    }

    @Override
    InfoCallback createTagsCallback(AudioItem item) {
        return new Audio19389$17(this, item);
    }

    @Override
    Runnable createTitleOnlyRunnable(AudioItem item) {
        return new Audio19389$18(this, item);
    }

    @Override
    Runnable createLookupFailedRunnable() {
        return new Audio19389$19(this);
    }
}
