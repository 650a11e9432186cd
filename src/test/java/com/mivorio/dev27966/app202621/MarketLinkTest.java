/*
 * Checks that the market link helper opens the web store page when nothing handles market URIs,
 * and opens the market URI once an activity for them is registered.
 */
package com.mivorio.dev27966.app202621;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MarketLinkTest {

    @Test
    public void detailsSublinkOpensTheStoreOrElseTheWeb() {
        Application app = RuntimeEnvironment.getApplication();
        String sublink = app.getString(R.string.Googleplay_1582206879_a65e185d20_sublink);

        new Googleplay_1582206879_a65e185d20().runIntent(app);
        // With no activity for the market scheme, the link falls back to the web store address
        // followed by the sublink string.
        assertEquals("http://play.google.com/store/apps/" + sublink, shadowOf(app).getNextStartedActivity().getDataString());

        ComponentName store = new ComponentName("store.app", "store.app.Details");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers an activity for VIEW intents with the market scheme and the default category,
        // so the next run resolves the market URI.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
        new Googleplay_1582206879_a65e185d20().runIntent(app);
        assertEquals("market://" + sublink, shadowOf(app).getNextStartedActivity().getDataString());
    }
}
