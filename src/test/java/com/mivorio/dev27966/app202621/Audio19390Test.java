/*
 * Runs the shared screen job tests on Audio19390, whose pending field is pendingItem, plus two
 * checks of its own.
 */
package com.mivorio.dev27966.app202621;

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

    @Override
    String pendingItemField() {
        return "pendingItem";
    }

    @Test
    public void assetThatCannotBeOpenedStillShowsItsInfo() throws Exception {
        checkMissingAssetStillShowsItsInfo();
    }

    /**
     * A retried lookup should end with the stats title shown.
     */
    @Test
    public void failedStatsLookupIsAskedAgain() throws Exception {
        assertEquals(statsTitle(), infoTitleAfterAFailedLookup());
    }
}
