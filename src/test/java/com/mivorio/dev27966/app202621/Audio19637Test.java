package com.mivorio.dev27966.app202621;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Audio19637Test extends ScreenJobsTest {

    @Override
    String screenName() {
        return "Audio19637";
    }

    /** Shows track info of an item the way the context menu does. */
    private View trackInfoOf(AudioItem item) throws Exception {
        ((Audio19637) screen).trackInfoItem = item;
        screen.showDialog(Audio19637.DIALOG_GETTING_TRACK_INFO);
        host.settle();
        return Screens.latestDialog();
    }

    @Test
    public void localFileTrackInfoShowsItsTagsAndPrefersTheTagTitle() throws Exception {
        String path = "/sdcard/Music/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged song");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        View info = trackInfoOf(new AudioItem("Song", path, "A file on the device.", AudioItem.Type.FILE));
        assertEquals("Tagged song", Screens.text(info, R.id.title_text));
        assertEquals("An album", Screens.text(info, R.id.album_text));
        assertEquals("2001", Screens.text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void assetThatCannotBeOpenedStillShowsItsInfo() throws Exception {
        View info = trackInfoOf(new AudioItem("Missing", "audio/missing.wav", "Not bundled.", AudioItem.Type.ASSET));
        assertEquals("Missing", Screens.text(info, R.id.title_text));
        assertEquals("Not bundled.", Screens.text(info, R.id.description_text));
    }

    @Test
    public void failedStatsLookupIsAskedAgain() throws Exception {
        AudioItem stream = new AudioItem("Live stream", screen.getString(R.string.live_stream_url), "", AudioItem.Type.STREAM);
        server.close();
        assertEquals("Live stream", Screens.text(trackInfoOf(stream), R.id.title_text));
        Screens.closeLatestDialog(screen);

        server = Screens.mediaServer();
        String lineBreak = System.getProperty("line.separator");
        assertEquals("Live stream" + lineBreak + lineBreak + "Now, on air", Screens.text(trackInfoOf(stream), R.id.title_text));
    }
}
