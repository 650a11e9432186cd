package com.mivorio.dev27966.app202621;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The jobs of a screen that only lists, plays and shows track info, through its own callbacks. */
public abstract class PlaylistScreenTest {

    MediaServerStandIn server;
    AppHost host;
    PlaylistScreen screen;

    /**
     * The screen's launch key, its title string resource and its playlist file name are all built
     * from this name.
     */
    abstract String screenName();

    @Before
    public void setUp() throws Exception {
        Sounds.playable(2000);
        server = Screens.mediaServer();
        host = new AppHost();
        screen = host.<PlaylistScreen>launch(screenName()).get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private View trackInfoOf(AudioItem item) throws Exception {
        // The item is set before dialog 3 is shown, and settle runs before the latest dialog is
        // read so that the lookup's posted work has finished.
        screen.trackInfoItem = item;
        screen.showDialog(3);
        host.settle();
        return Screens.latestDialog();
    }

    @Test
    public void opensWithItsExpandedPlaylistAndPlaysATappedRow() throws Exception {
        int title = screen.getResources().getIdentifier(screenName() + "_activity_title", "string", screen.getPackageName());
        assertEquals(screen.getString(title), screen.getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The expanded playlist is expected to hold three rows, and the file named after the
        // screen must exist once the screen has launched.
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(screen.getFileStreamPath(screenName() + "_playlist.json").exists());

        // Position 2 is the third row, and the assertion below expects it to be Tone E.
        Screens.row(list, 2).performClick();
        host.settle();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Tone E", host.audioService.getNowPlayingText());
    }

    @Test
    public void fileTrackInfoShowsItsTitleAndDescription() throws Exception {
        Screens.chooseFromContextMenu(screen, 1, 6);
        host.settle();
        View info = Screens.latestDialog();
        assertEquals("Tone C", Screens.text(info, R.id.title_text));
        assertEquals("A 523 Hz tone, two seconds.", Screens.text(info, R.id.description_text));
    }

    @Test
    public void liveStreamTrackInfoShowsItsStatsAndAFailedOneIsTold() throws Exception {
        AudioItem stream = new AudioItem("Live stream", screen.getString(R.string.live_stream_url), "On air.", AudioItem.Type.STREAM);
        View info = trackInfoOf(stream);
        assertTrue(Screens.text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
        Screens.closeLatestDialog(screen);

        // With the server closed, the next lookup of the same stream must raise the toast and
        // record the stream's URL in lastBadHtml.
        server.close();
        trackInfoOf(stream);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(stream.url, screen.lastBadHtml);

        // A third lookup, with the server still closed, still opens the dialog with the item's own
        // title but hides the stats line.
        assertEquals("Live stream", Screens.text(trackInfoOf(stream), R.id.title_text));
        assertEquals(View.GONE, Screens.latestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void assetThatCannotBeOpenedIsTold() throws Exception {
        // An asset path that is not bundled must produce the same toast as a failed stream lookup.
        trackInfoOf(new AudioItem("Missing", "audio/missing.wav", "", AudioItem.Type.ASSET));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
