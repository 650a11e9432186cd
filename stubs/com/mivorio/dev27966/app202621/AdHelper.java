/*
 * STAND-IN: ads are not rebuilt. This plain stand-in for the app's ad helper lets the screens
 * run: the banner space stays empty and nothing is fetched or shown.
 */
package com.mivorio.dev27966.app202621;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {

    private AdHelper() {
    }

    /** Would put a banner into the layout; the layout is left empty. */
    static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Would reload the banners. */
    static void refresh() {
    }
}
