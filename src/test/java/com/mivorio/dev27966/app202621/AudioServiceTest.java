/*
 * Exercises AudioService under Robolectric with a playlist built from the Audio19389 resource
 * arrays. Requests go in through onStartCommand with a track index extra, and the main looper is
 * then idled or advanced. The tests check the state broadcasts, the current index and the
 * now-playing text. They cover play, pause, stop, next and previous, each repeat mode at track
 * end, and a source that fails to open.
 */
package com.mivorio.dev27966.app202621;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    static final String PREFIX = "com.mivorio.dev27966.app202621.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Broadcasts broadcasts = Broadcasts.listen(PREFIX + "broadcast.STATE_CHANGED", PREFIX + "broadcast.ERROR");
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // playToTheEnd advances the main looper clock by 2100 ms, just past the 2000 given here,
        // and the tests expect each such call to end the current track.
        Sounds.playable(2000);
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = new Playlist.Builder(app).fromResources(app, R.array.Audio19389_track_files, R.array.Audio19389_track_titles,
                R.array.Audio19389_track_descriptions, R.array.Audio19389_track_types).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex) {
        // Actions that work on the current track are sent with index -1.
        service.onStartCommand(new Intent(action).putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        // Called only so that it idles the main looper. The states come from every STATE_CHANGED
        // broadcast since the test began, in order.
        broadcasts.actions();
        for (Intent intent : broadcasts.received)
            if (intent.getAction().endsWith("STATE_CHANGED"))
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
        return states;
    }

    @Test
    public void playPauseStopNextAndPrevious() {
        send(service.getPlayAction(), 1);
        // The first play reports Preparing before Playing; index 1 is the track titled Tone C.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Tone C", service.getNowPlayingText());
        assertTrue(service.isTrackLoaded());
        assertTrue(shadowOf(service).isForegroundStopped() == false);

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals("Tone A", service.getNowPlayingText());

        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Tone C", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getDuration());
    }

    private void playToTheEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    @Test
    public void trackEndAdvancesAsTheRepeatModeSays() {
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 1);
        playToTheEnd();
        // With repeat off, the end of track 1 moves on to track 2 and keeps playing. The end of
        // track 2 then stops the service, so 2 is the playlist's last index.
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        playToTheEnd();
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        playToTheEnd();
        // ONE_TRACK replays track 1 without moving the index.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        playToTheEnd();
        // ALL_TRACKS wraps from the last index, 2, back to 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void brokenSourceIsAnError() {
        // ShadowMediaPlayer throws the given IOException when this data source is set, and its
        // message "broken" is expected in the ERROR broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/broken.mp3"), new IOException("broken"));
        Playlist broken = new Playlist.PlaylistBuilder("broken", null).addTracks(new String[] { "/sdcard/broken.mp3" },
                new String[] { "Broken" }, new String[] { "" }, new String[] { "file" }).build();
        service.setPlaylist(broken);
        send(service.getPlayAction(), 0);
        assertEquals("broken", broadcasts.last(PREFIX + "broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }
}
