package com.mivorio.dev27966.app202621;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Audio19390Test extends ScreenJobsTest {

    @Override
    String screenName() {
        return "Audio19390";
    }

    /** Shows track info of an item the way the context menu does. */
    private View trackInfoOf(AudioItem item) throws Exception {
        ((Audio19390) screen).pendingItem = item;
        screen.showDialog(3);
        host.settle();
        return Screens.latestDialog();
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
