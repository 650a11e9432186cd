/*
 * Runs the shared ScreenJobsTest checks on the Audio19637 screen, whose pending info item lives in
 * trackInfoItem. It adds a round trip of the screen's playlist: a menu refresh expands the remote
 * playlist, stopping the screen saves it, and a restart with the server closed loads the saved
 * file.
 */
package com.mivorio.dev27966.app202621;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Audio19637Test extends ScreenJobsTest {

    @Override
    String screenName() {
        return "Audio19637";
    }

    @Override
    String pendingItemField() {
        return "trackInfoItem";
    }

    @Test
    public void localFileTrackInfoShowsItsTagsAndPrefersTheTagTitle() throws Exception {
        View info = taggedFileInfo();
        assertEquals("Tagged song", Screens.text(info, R.id.title_text));
        assertEquals("An album", Screens.text(info, R.id.album_text));
        assertEquals("2001", Screens.text(info, R.id.year_text));
    }

    @Test
    public void assetThatCannotBeOpenedStillShowsItsInfo() throws Exception {
        checkMissingAssetStillShowsItsInfo();
    }

    @Test
    public void failedStatsLookupIsAskedAgain() throws Exception {
        // The stats title is expected after a failed lookup, so on this screen the lookup is made
        // again; the Audio19636 and Audio19638 tests expect the plain "Live stream" title instead.
        assertEquals(statsTitle(), infoTitleAfterAFailedLookup());
    }

    @Test
    public void refreshExpandsTheRemotePlaylistAndARestartLoadsTheSavedFile() throws Exception {
        assertTrue(Screens.chooseFromMenu(screen, R.id.refresh));
        host.settle();
        // Five rows with "Remote one" at index 3, and "Remote two" at index 4 later, show the
        // remote playlist's entries in the list from index 3 on.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Remote one", Screens.rowTitle(list(), 3));

        controller.stop();
        host.settle();
        assertEquals(PlaylistStatus.SAVED, Audio19637_PlaylistManager.readStatus(screen));
        String loaded = "com.mivorio.dev27966.app202621.Audio19637.PlaylistManager.broadcast.PLAYLIST_LOADED";
        Broadcasts broadcasts = Broadcasts.listen(loaded);
        // Closing the server before the restart leaves the saved file as the only source for the
        // list, which the PLAYLIST_LOADED broadcast and the "Remote two" row confirm.
        server.close();
        controller.restart();
        host.settle();
        assertEquals(loaded, broadcasts.actions().get(0));
        assertEquals("Remote two", Screens.rowTitle(list(), 4));
    }
}
