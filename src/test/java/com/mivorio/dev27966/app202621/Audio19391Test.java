package com.mivorio.dev27966.app202621;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Audio19391Test extends ScreenJobsTest {

    @Override
    String screenName() {
        return "Audio19391";
    }

    /** This screen titles a file's info with its tag title, and untagged sounds have none. */
    @Override
    String untaggedAssetInfoTitle() {
        return screen.getString(R.string.track_has_no_title);
    }

    /** Shows track info of an item the way the context menu does. */
    private View trackInfoOf(AudioItem item) throws Exception {
        ((Audio19391) screen).pendingTrack = item;
        screen.showDialog(3);
        host.settle();
        return Screens.latestDialog();
    }

    @Test
    public void localFileTrackInfoShowsItsTags() throws Exception {
        String path = "/sdcard/Music/tagged.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged song");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        View info = trackInfoOf(new AudioItem("Song", path, "A file on the device.", AudioItem.Type.FILE));
        assertEquals("Tagged song", Screens.text(info, R.id.title_text));
        assertEquals("1999", Screens.text(info, R.id.year_text));
    }

    @Test
    public void assetThatCannotBeOpenedIsReported() throws Exception {
        trackInfoOf(new AudioItem("Missing", "audio/missing.wav", "", AudioItem.Type.ASSET));
        assertEquals(screen.getString(R.string.track_info_error_message, "Missing"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedStatsLookupIsNotAskedAgain() throws Exception {
        AudioItem stream = new AudioItem("Live stream", screen.getString(R.string.live_stream_url), "", AudioItem.Type.STREAM);
        server.close();
        assertEquals("Live stream", Screens.text(trackInfoOf(stream), R.id.title_text));
        assertEquals(stream.url, ((Audio19391) screen).lastBadHtml);
        Screens.closeLatestDialog(screen);

        server = Screens.mediaServer();
        assertEquals("Live stream", Screens.text(trackInfoOf(stream), R.id.title_text));
    }
}
