package com.mivorio.dev27966.app202621;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Audio19637Test extends ScreenJobsTest {

    @Override
    String screenName() {
        return "Audio19637";
    }

    @Override
    String pendingItemField() {
        return "trackInfoItem";
    }

    @Test
    public void localFileTrackInfoShowsItsTagsAndPrefersTheTagTitle() throws Exception {
        View info = taggedFileInfo();
        assertEquals("Tagged song", Screens.text(info, R.id.title_text));
        assertEquals("An album", Screens.text(info, R.id.album_text));
        assertEquals("2001", Screens.text(info, R.id.year_text));
    }

    @Test
    public void assetThatCannotBeOpenedStillShowsItsInfo() throws Exception {
        checkMissingAssetStillShowsItsInfo();
    }

    @Test
    public void failedStatsLookupIsAskedAgain() throws Exception {
        assertEquals(statsTitle(), infoTitleAfterAFailedLookup());
    }
}
