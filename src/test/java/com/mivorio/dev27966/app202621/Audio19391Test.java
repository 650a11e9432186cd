/*
 * Runs the shared screen job tests on Audio19391, whose pending field is pendingTrack. It adds
 * checks for tag display, for the toast shown when an asset cannot be opened, and for a failed
 * stats lookup that is not retried.
 */
package com.mivorio.dev27966.app202621;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Audio19391Test extends ScreenJobsTest {

    @Override
    String screenName() {
        return "Audio19391";
    }

    @Override
    String pendingItemField() {
        return "pendingTrack";
    }

    /** This screen titles a file's info with its tag title, and untagged sounds have none. */
    @Override
    String untaggedAssetInfoTitle() {
        // Replaces the expected title with the no-title string.
        return screen.getString(R.string.track_has_no_title);
    }

    @Test
    public void localFileTrackInfoShowsItsTags() throws Exception {
        // A tagged file's info shows its year, and the screen keeps the tag title.
        assertEquals("2001", Screens.text(taggedFileInfo(), R.id.year_text));
        assertEquals("Tagged song", ((Audio19391) screen).trackInfoTitle);
    }

    @Test
    public void assetThatCannotBeOpenedIsReported() throws Exception {
        // The asset path names no packaged file, so opening fails and the toast names the item.
        trackInfoOf(new AudioItem("Missing", "audio/missing.wav", "", AudioItem.Type.ASSET));
        assertEquals(screen.getString(R.string.track_info_error_message, "Missing"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedStatsLookupIsNotAskedAgain() throws Exception {
        // With no retry, the title stays "Live stream".
        assertEquals("Live stream", infoTitleAfterAFailedLookup());
    }
}
