/*
 * Checks the Audio19638 screen through the shared ScreenJobsTest base. Its launch expands the
 * remote playlist into five rows and saves it, and a live stream's info shows listener stats. A
 * failed stats lookup is not retried and records the URL that failed. A saved playlist file
 * replaces the expansion on relaunch, a live stream cannot be set as a sound, and a refresh
 * rebuilds a cleared shared playlist.
 */
package com.mivorio.dev27966.app202621;

import android.Manifest;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio19638Test extends ScreenJobsTest {

    @Override
    String screenName() {
        return "Audio19638";
    }

    @Override
    String pendingItemField() {
        return "pendingTrackInfoItem";
    }

    @Test
    public void itsPlaylistIsExpandedFromTheRemotePlaylistAndSaved() {
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Remote one", Screens.rowTitle(list(), 3));
        // The JSON file already exists right after launch, before any refresh, and it is the same
        // file name the saved-playlist test writes to.
        assertTrue(screen.getFileStreamPath("Audio19638_playlist.json").exists());
    }

    @Test
    public void liveStreamTrackInfoShowsItsListenerStats() throws Exception {
        View info = trackInfo(2);
        assertEquals(statsTitle(), Screens.text(info, R.id.title_text));
        // The expected text is the app's own format string filled with 12 and 30, so the check
        // follows that string if its wording changes.
        assertTrue(Screens.text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 12, 30)));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void failedStatsLookupIsNotAskedAgain() throws Exception {
        assertEquals("Live stream", infoTitleAfterAFailedLookup());
        // lastBadHtml ends up holding the live stream URL whose lookup failed.
        assertEquals(screen.getString(R.string.live_stream_url), ((Audio19638) screen).lastBadHtml);
    }

    @Test
    public void savedPlaylistIsLoadedAndItsLocalFileHasTrackInfo() throws Exception {
        Playlist saved = new Playlist.PlaylistBuilder("Audio19638/playlist_6", null).addTracks(new String[] { "/sdcard/Music/song.mp3" },
                new String[] { "Song" }, new String[] { "A file on the device." }, new String[] { "file" }).build();
        // Saving under the file name the screen uses and then relaunching makes the screen show
        // this one-track playlist instead of the five-row expansion.
        new Playlist.PlaylistLoader(saved).save(screen, "Audio19638_playlist.json");
        screen = host.launch("Audio19638").get();
        assertEquals(1, list().getAdapter().getItemCount());

        View info = trackInfo(0);
        assertEquals("Song", Screens.text(info, R.id.title_text));
        assertEquals("A file on the device.", Screens.text(info, R.id.description_text));
    }

    @Test
    public void liveStreamIsRefusedAsASound() throws Exception {
        Screens.allowWriteSettings(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Write-settings, mounted storage and the storage permission are granted first, so the
        // expected refusal toast, which names the alarm sound, can only come from row 2 being the
        // live stream.
        Screens.chooseFromContextMenu(screen, 2, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        Audio19638_PlaylistManager.setSharedPlaylist(null);
        assertTrue(Screens.chooseFromMenu(screen, R.id.refresh));
        host.settle();
        assertEquals(PlaylistStatus.SAVED, Audio19638_PlaylistManager.getStatus(screen));
        assertEquals(5, Audio19638_PlaylistManager.getSharedPlaylist().size());
        assertEquals(5, list().getAdapter().getItemCount());
    }
}
