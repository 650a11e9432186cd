/*
 * Gives PlaylistScreen this screen's name, title, row layout and the Audio19389_PlaylistManager
 * calls for its key prefix, load intent and shared current playlist, and creates the four objects
 * of the track info flow. TrackInfoLoadListener passes a loaded result, with its item, to
 * showTrackInfo. TrackInfoReadyCallback fills the fields from read tags, ShowTrackInfoRunnable
 * shows only title and description, and TrackInfoErrorRunnable shows a toast. The last three each
 * remove dialog 3 first. All four write their results into fields of this screen (the trackInfo
 * fields, showingTrackInfo, lastBadHtml) rather than keeping them.
 */
package com.mivorio.dev27966.app202621;

import android.content.Intent;
import android.widget.Toast;

/** Lists the Audio19389 playlist, plays a tapped row and shows a row's track info. */
public class Audio19389 extends PlaylistScreen {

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
        // Taken from the manager's getKeyPrefix, while Audio19634 asks its manager for
        // getActionPrefix instead.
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
        // The current playlist is read and written only through static calls on the manager, so
        // this screen keeps no reference of its own.
        return Audio19389_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setSharedPlaylist(Playlist playlist) {
        Audio19389_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each factory captures this screen and, except for the error runnable, the item, so a result
     * that arrives later is applied to the row it was asked for.
     */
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

    static final class TrackInfoLoadListener implements ItemMetadataTask.LoadListener {
        final Audio19389 audio;
        final AudioItem item;

        TrackInfoLoadListener(Audio19389 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadResult result) {
            this.audio.showTrackInfo(this.item, result);
        }

        @Override
        public final void onResponse(String html, int errorCode) {
            // Only error codes -3 and -1 keep the returned html in lastBadHtml. Other errors are
            // ignored.
            if (errorCode == -3 || errorCode == -1) {
                // The field is overwritten each time, so it holds only the most recent -3 or -1
                // response.
                this.audio.lastBadHtml = html;
            }
        }
    }

    /**
     * Fills the track info fields from the item and the lookup result, then swaps dialog 3 for
     * dialog 2.
     */
    static final class TrackInfoReadyCallback implements InfoCallback {
        final Audio19389 audio;
        final AudioItem item;

        TrackInfoReadyCallback(Audio19389 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onInfo(PlaylistData trackInfo) {
            this.audio.removeDialog(3);
            this.audio.clearTrackInfo();
            this.audio.trackInfoTitle = this.item.title;
            // A null result blanks artist, album and year, so no values from an earlier track
            // survive.
            if (trackInfo != null) {
                this.audio.trackInfoArtist = trackInfo.artist;
                this.audio.trackInfoAlbum = trackInfo.album;
                this.audio.trackInfoYear = trackInfo.year;
            } else {
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoYear = "";
            }
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            // Here the views are applied and showingTrackInfo is set before refreshTrackInfoDialog
            // runs, whereas ShowTrackInfoRunnable refreshes before it writes any field.
            this.audio.applyTrackInfoViews();
            this.audio.showingTrackInfo = true;
            this.audio.refreshTrackInfoDialog();
            this.audio.showDialog(2);
        }
    }

    /**
     * Shows the track info dialog with only the item's title and description. Every field a lookup
     * would fill is cleared, so nothing from an earlier track remains.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Audio19389 audio;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio19389 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            this.audio.clearTrackInfo();
            this.audio.refreshTrackInfoDialog();
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.applyTrackInfoViews();
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
        }
    }

    /**
     * Ends a failed lookup with a long toast. It changes no trackInfo field and not
     * showingTrackInfo, so those keep whatever an earlier track left in them.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio19389 audio;

        TrackInfoErrorRunnable(Audio19389 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            // Dialog 3 is removed first.
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
