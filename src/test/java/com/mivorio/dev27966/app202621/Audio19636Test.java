/*
 * Runs the shared ScreenJobsTest checks on the Audio19636 screen. The overrides tell the base
 * class which screen to launch, which field holds the item whose info is pending, and what title
 * untagged assets show. The tests check that a tagged local file shows its title, artist and
 * album. They also check that a failed stats lookup leaves the plain "Live stream" title.
 */
package com.mivorio.dev27966.app202621;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Audio19636Test extends ScreenJobsTest {

    @Override
    String screenName() {
        return "Audio19636";
    }

    @Override
    String pendingItemField() {
        return "pendingTrackInfoItem";
    }

    /** This screen titles a file's info with its tag title, and untagged sounds have none. */
    @Override
    String untaggedAssetInfoTitle() {
        return screen.getString(R.string.track_has_no_title);
    }

    @Test
    public void localFileTrackInfoShowsItsTags() throws Exception {
        View info = taggedFileInfo();
        assertEquals("Tagged song", Screens.text(info, R.id.title_text));
        assertEquals("A band", Screens.text(info, R.id.artist_text));
        assertEquals("An album", Screens.text(info, R.id.album_text));
    }

    @Test
    public void failedStatsLookupIsNotAskedAgain() throws Exception {
        assertEquals("Live stream", infoTitleAfterAFailedLookup());
    }
}
