package com.mivorio.dev27966.app202621;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio19638Test {

    private MediaServerStandIn server;
    private AppHost host;
    private ActivityController<Audio19638> controller;
    private Audio19638 screen;

    @Before
    public void setUp() throws Exception {
        Sounds.playable(2000);
        server = Screens.mediaServer();
        host = new AppHost();
        controller = host.launch("Audio19638");
        screen = controller.get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private String shown(int id) {
        return Screens.text(screen.getWindow().getDecorView(), id);
    }

    @Test
    public void opensWithItsTitleAndExpandedPlaylist() {
        assertEquals(screen.getString(R.string.Audio19638_activity_title), screen.getTitle().toString());
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Tone A", Screens.rowTitle(list(), 0));
        assertEquals("Remote one", Screens.rowTitle(list(), 3));
        assertTrue(screen.getFileStreamPath("Audio19638_playlist.json").exists());
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowTheService() throws Exception {
        Screens.row(list(), 1).performClick();
        host.settle();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Tone C", shown(R.id.track_title));
        assertEquals("0:02", shown(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(before, time.getVisibility());

        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        click(R.id.next);
        assertEquals("Live stream", shown(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone C", shown(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        assertEquals("0:01", shown(R.id.time_current));

        assertTrue(Screens.chooseFromMenu(screen, R.id.stop));
        host.settle();
        assertTrue(host.audioService.isStopped());
        assertEquals("", shown(R.id.track_title));
    }

    @Test
    public void shuffleTogglesAndRepeatCyclesAndBothAreKept() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        android.content.SharedPreferences preferences = screen.getSharedPreferences("com.mivorio.dev27966.app202621.AudioActivity", 0);
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
        assertEquals("OFF", preferences.getString("REPEAT_MODE", null));
        Screens.chooseFromMenu(screen, R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));
    }

    @Test
    public void liveStreamTrackInfoShowsItsListenerStats() throws Exception {
        Screens.chooseFromContextMenu(screen, 2, 6);
        host.settle();
        View info = Screens.latestDialog();
        String lineBreak = System.getProperty("line.separator");
        assertEquals("Live stream" + lineBreak + lineBreak + "Now, on air", Screens.text(info, R.id.title_text));
        assertTrue(Screens.text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 12, 30)));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void failedStatsLookupIsNotAskedAgain() throws Exception {
        server.close();
        Screens.chooseFromContextMenu(screen, 2, 6);
        host.settle();
        assertEquals("Live stream", Screens.text(Screens.latestDialog(), R.id.title_text));
        assertEquals(screen.getString(R.string.live_stream_url), screen.lastBadHtml);

        server = Screens.mediaServer();
        Screens.chooseFromContextMenu(screen, 2, 6);
        host.settle();
        assertEquals("Live stream", Screens.text(Screens.latestDialog(), R.id.title_text));
    }

    @Test
    public void assetTrackInfoShowsTitleAndDescription() throws Exception {
        Screens.chooseFromContextMenu(screen, 0, 6);
        host.settle();
        View info = Screens.latestDialog();
        assertEquals("Tone A", Screens.text(info, R.id.title_text));
        assertEquals("A 440 Hz tone, two seconds.", Screens.text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void savedPlaylistIsLoadedAndItsLocalFileHasTrackInfo() throws Exception {
        Playlist saved = new Playlist.PlaylistBuilder("Audio19638/playlist_6", null).addTracks(new String[] { "/sdcard/Music/song.mp3" },
                new String[] { "Song" }, new String[] { "A file on the device." }, new String[] { "file" }).build();
        new Playlist.PlaylistLoader(saved).save(screen, "Audio19638_playlist.json");
        screen = host.<Audio19638>launch("Audio19638").get();
        assertEquals(1, list().getAdapter().getItemCount());

        Screens.chooseFromContextMenu(screen, 0, 6);
        host.settle();
        View info = Screens.latestDialog();
        assertEquals("Song", Screens.text(info, R.id.title_text));
        assertEquals("A file on the device.", Screens.text(info, R.id.description_text));
    }

    @Test
    public void soundsAreSetThroughTheRingtoneServiceAfterThePermissionSteps() throws Exception {
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Screens.allowWriteSettings(false);
        Screens.chooseFromContextMenu(screen, 0, 2);
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                Screens.text(Screens.latestDialog(), android.R.id.message));
        Screens.latestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        Screens.allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        Screens.chooseFromContextMenu(screen, 1, 3);
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        Screens.chooseFromContextMenu(screen, 2, 3);
        host.settle();
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesARowAndWhatIsPlaying() throws Exception {
        Screens.chooseFromContextMenu(screen, 2, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Live stream " + screen.getString(R.string.live_stream_url)),
                share.getStringExtra(Intent.EXTRA_TEXT));

        Screens.row(list(), 0).performClick();
        host.settle();
        Screens.chooseFromMenu(screen, R.id.share);
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Tone A"));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        Audio19638_PlaylistManager.setSharedPlaylist(null);
        assertTrue(Screens.chooseFromMenu(screen, R.id.refresh));
        host.settle();
        assertEquals(PlaylistStatus.SAVED, Audio19638_PlaylistManager.getStatus(screen));
        assertEquals(5, Audio19638_PlaylistManager.getSharedPlaylist().size());
        assertEquals(5, list().getAdapter().getItemCount());

        Screens.chooseFromMenu(screen, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shownTrackInfoIsKeptAcrossRotation() throws Exception {
        Screens.chooseFromContextMenu(screen, 0, 6);
        host.settle();
        controller.recreate();
        host.settle();
        screen = controller.get();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Tone A", screen.trackInfoTitle);
        assertEquals(5, list().getAdapter().getItemCount());
    }
}
