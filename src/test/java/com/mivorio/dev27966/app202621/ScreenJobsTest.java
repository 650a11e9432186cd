/*
 * Shared tests of a whole screen, named by the subclass and launched through AppHost with the real
 * services. The tests play rows and drive the transport controls, toggle shuffle and repeat and
 * check that both are saved, and show track info. They also set sounds through the write-settings
 * permission steps, share tracks and keep track info across a rotation. Subclasses supply the
 * screen name and the name of the field that holds the item whose info is looked up, and may
 * override the expected title of an untagged asset. trackInfoOf writes that field by reflection
 * and shows dialog 3, and the info helpers that follow it build on it.
 */
package com.mivorio.dev27966.app202621;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs every whole screen does, each through the screen named by the subclass as the app
 * starts it: the real AudioService, playlist manager and ringtone service, and the media server
 * stand-in for its live stream.
 */
public abstract class ScreenJobsTest {

    MediaServerStandIn server;
    AppHost host;
    /**
     * The controller is kept so that tests can recreate the screen, and screen must be read again
     * from it after every recreate.
     */
    ActivityController<? extends Activity> controller;
    Activity screen;

    abstract String screenName();

    /** The screen's field for the item whose track info is looked up. */
    abstract String pendingItemField();

    /** The info title of a bundled sound, which has no tags. */
    String untaggedAssetInfoTitle() {
        // The default expects the same title as the first row of the list.
        return "Tone A";
    }

    @Before
    public void setUp() throws Exception {
        Sounds.playable(2000);
        server = Screens.mediaServer();
        host = new AppHost();
        controller = host.launch(screenName());
        screen = controller.get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // settle follows each click so that work posted by the click has run before the test
        // checks the result.
        host.settle();
    }

    String shown(int id) {
        // Reading from the window's decor view finds controls outside the list as well.
        return Screens.text(screen.getWindow().getDecorView(), id);
    }

    /** Opens track info from a row's context menu and returns the info dialog. */
    View trackInfo(int position) throws Exception {
        // Group 6 of a row's context menu is the track info entry.
        Screens.chooseFromContextMenu(screen, position, 6);
        host.settle();
        return Screens.latestDialog();
    }

    /** Shows track info of an item the way the context menu does. */
    View trackInfoOf(AudioItem item) throws Exception {
        // getDeclaredField searches only the screen's own class, so the field must be declared
        // there and not in a superclass; setAccessible lets a private field be written.
        java.lang.reflect.Field pending = screen.getClass().getDeclaredField(pendingItemField());
        pending.setAccessible(true);
        pending.set(screen, item);
        // The dialog is shown only after the field is set, and settle then lets the lookup's
        // result reach the dialog.
        screen.showDialog(3);
        host.settle();
        return Screens.latestDialog();
    }

    AudioItem liveStream() {
        return new AudioItem("Live stream", screen.getString(R.string.live_stream_url), "", AudioItem.Type.STREAM);
    }

    /** The info of a file whose tags are title, artist, album and year. */
    View taggedFileInfo() throws Exception {
        // The retriever shadow returns these four tags for this path, so no file has to exist
        // there.
        String path = "/sdcard/Music/tagged.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged song");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "A band");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        return trackInfoOf(new AudioItem("Song", path, "A file on the device.", AudioItem.Type.FILE));
    }

    void checkMissingAssetStillShowsItsInfo() throws Exception {
        // An asset that cannot be opened must still show the item's own title and description.
        View info = trackInfoOf(new AudioItem("Missing", "audio/missing.wav", "Not bundled.", AudioItem.Type.ASSET));
        assertEquals("Missing", Screens.text(info, R.id.title_text));
        assertEquals("Not bundled.", Screens.text(info, R.id.description_text));
    }

    /** Looks up a stream whose server is down, then with the server up, and gives the second info title. */
    String infoTitleAfterAFailedLookup() throws Exception {
        // With the server down, the dialog still shows the item's title. A new server on the same
        // port is then started, and the title from the second lookup is returned for the caller to
        // check.
        server.close();
        assertEquals("Live stream", Screens.text(trackInfoOf(liveStream()), R.id.title_text));
        Screens.closeLatestDialog(screen);
        server = Screens.mediaServer();
        return Screens.text(trackInfoOf(liveStream()), R.id.title_text);
    }

    String statsTitle() {
        // The expected title joins the item title and the server's current-song text from
        // mediaServer with two platform line separators.
        String lineBreak = System.getProperty("line.separator");
        return "Live stream" + lineBreak + lineBreak + "Now, on air";
    }

    @Test
    public void opensWithItsTitleAndPlaylist() {
        int title = screen.getResources().getIdentifier(screenName() + "_activity_title", "string", screen.getPackageName());
        assertEquals(screen.getString(title), screen.getTitle().toString());
        // Rows 0 and 1 must be the first two tones in playlist order.
        assertEquals("Tone A", Screens.rowTitle(list(), 0));
        assertEquals("Tone C", Screens.rowTitle(list(), 1));
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowTheService() throws Exception {
        Screens.row(list(), 1).performClick();
        host.settle();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Tone C", shown(R.id.track_title));
        // The total time reads 0:02 for the two-second tone.
        assertEquals("0:02", shown(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Advancing the main looper by 1000 ms lets playback move on, so the paused position is at
        // least one second in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        int pausedAt = host.audioService.getCurrentPosition();
        View time = screen.findViewById(R.id.time_current);
        // While playback is paused, the visibility of the current time must change within 500 ms.
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(before, time.getVisibility());

        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        // Resuming continues from the paused position instead of starting over.
        assertTrue(pausedAt >= 1000 && host.audioService.getCurrentPosition() >= pausedAt);
        click(R.id.pause);
        // Tapping another row starts it from the beginning, so its position is below the paused
        // one.
        Screens.row(list(), 0).performClick();
        host.settle();
        assertEquals(Screens.rowTitle(list(), 0), shown(R.id.track_title));
        assertTrue(host.audioService.isPlaying() && host.audioService.getCurrentPosition() < pausedAt);
        Screens.row(list(), 1).performClick();
        host.settle();
        // From row 1, next shows row 2's title, and prev goes back to Tone C.
        click(R.id.next);
        assertEquals(Screens.rowTitle(list(), 2), shown(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone C", shown(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true at 1500 ms must show 0:01, so the seconds are
        // cut off rather than rounded.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        assertEquals("0:01", shown(R.id.time_current));

        // Stop from the options menu clears the title. After that, going to the current track has
        // nothing to show and raises a toast.
        assertTrue(Screens.chooseFromMenu(screen, R.id.stop));
        host.settle();
        assertTrue(host.audioService.isStopped());
        assertEquals("", shown(R.id.track_title));

        Screens.chooseFromMenu(screen, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleTogglesAndRepeatCyclesAndBothAreKept() throws Exception {
        // Shuffle toggles on. Starting from off, each tap on repeat moves through ONE_TRACK,
        // ALL_TRACKS and OFF, and each step has its own toast.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        // Both modes are saved as enum names in the AudioActivity preferences, PLAYLIST_MODE for
        // shuffle and REPEAT_MODE for repeat. Choosing single repeat from the menu writes
        // ONE_TRACK straight away.
        SharedPreferences preferences = screen.getSharedPreferences("com.mivorio.dev27966.app202621.AudioActivity", 0);
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
        assertEquals("OFF", preferences.getString("REPEAT_MODE", null));
        Screens.chooseFromMenu(screen, R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));
    }

    @Test
    public void assetTrackInfoShowsTitleAndDescription() throws Exception {
        View info = trackInfo(0);
        assertEquals(untaggedAssetInfoTitle(), Screens.text(info, R.id.title_text));
        assertEquals("A 440 Hz tone, two seconds.", Screens.text(info, R.id.description_text));
        // A bundled tone has no stream stats, so the stats line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void soundsAreSetThroughTheRingtoneServiceAfterThePermissionSteps() throws Exception {
        // Storage permission is granted and storage is mounted, so the only missing step is the
        // write-settings permission, which is refused at first.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Screens.allowWriteSettings(false);
        // Context group 2 on row 0 sets the notification sound. Because the permission is refused,
        // the screen asks in a dialog, and the dialog's positive button opens the
        // manage-write-settings screen for a result.
        Screens.chooseFromContextMenu(screen, 0, 2);
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                Screens.text(Screens.latestDialog(), android.R.id.message));
        Screens.latestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        // The permission is allowed before the result comes back, so the pending request goes
        // through and a default notification sound gets set.
        Screens.allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        // Once the permission is allowed, group 3 on row 1 sets the alarm sound without asking
        // again.
        Screens.chooseFromContextMenu(screen, 1, 3);
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesARowAndWhatIsPlaying() throws Exception {
        // Group 4 shares a row using the listening_to text with the row's title, and the share
        // menu entry shares the track that is playing.
        Screens.chooseFromContextMenu(screen, 0, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Tone A"), share.getStringExtra(Intent.EXTRA_TEXT));

        Screens.row(list(), 1).performClick();
        host.settle();
        Screens.chooseFromMenu(screen, R.id.share);
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Tone C"));
    }

    @Test
    public void pendingAssetTrackInfoIsLookedUpAgainAfterRotation() throws Exception {
        // An executor that drops tasks keeps the info lookup pending while the screen is
        // recreated. The running executor is put back before recreating, so the lookup on the
        // restored screen runs.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        trackInfo(0);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.recreate();
        screen = controller.get();
        // The platform prepares the restored progress dialog before the playlist is back;
        // Robolectric restores no managed dialog, so it is shown here as the platform would.
        screen.showDialog(3);
        host.settle();
        assertEquals("A 440 Hz tone, two seconds.", Screens.text(Screens.latestDialog(), R.id.description_text));
    }

    @Test
    public void shownTrackInfoIsKeptAcrossRotation() throws Exception {
        trackInfo(0);
        controller.recreate();
        host.settle();
        screen = controller.get();
        // After rotation the screen still holds its showing flag and the looked-up description,
        // and the list is filled again.
        assertTrue((Boolean) Screens.field(screen, "showingTrackInfo"));
        assertEquals("A 440 Hz tone, two seconds.", Screens.field(screen, "trackInfoDescription"));
        assertEquals("Tone A", Screens.rowTitle(list(), 0));
    }
}
