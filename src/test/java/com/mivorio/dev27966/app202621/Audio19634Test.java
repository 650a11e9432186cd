/*
 * Runs the shared playlist screen tests against the screen whose launcher entry is Audio19634.
 */
package com.mivorio.dev27966.app202621;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio19634Test extends PlaylistScreenTest {

    @Override
    String screenName() {
        return "Audio19634";
    }
}
