package com.mivorio.dev27966.app202621;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links. MARKET names the store this build is for: "google", "amazon", or the link prefix
 * of another store, to which the app id is appended.
 */
final class MarketUtils {

    static final String MARKET = "google";

    private MarketUtils() {
    }

    static boolean isAmazon() {
        return MARKET.equals("amazon");
    }

    static boolean isAlternateMarket() {
        return !isAmazon() && !MARKET.equals("google");
    }

    /** The app id of a "details?id=..." sublink, or "" when it names none. */
    static String amazonAppId(String sublink) {
        if (sublink == null || !sublink.startsWith("details?"))
            return "";
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return id == null ? "" : id;
    }

    static String resolveMarketUrl(Context context, String sublink) {
        String appId = amazonAppId(sublink);
        return appId.length() > 0 ? MARKET + appId : null;
    }

    /** Opens the store link, or the web link when no app handles the store's. */
    static void openLink(Context context, String marketUri, String webUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null)
            intent.setData(Uri.parse(webUrl));
        context.startActivity(intent);
    }
}
