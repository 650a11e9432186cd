/*
 * Opens a store page whose path comes from a string resource, with the kind of link chosen by
 * which market MarketUtils reports.
 */
package com.mivorio.dev27966.app202621;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1582206879_a65e185d20
{
	public void runIntent(Context context) {

		String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1582206879_a65e185d20_sublink);
		// Checked in order: Amazon comes first, then an alternate market, then Google Play, where
		// details? and developer? paths go under store/apps over http, dev? paths under store/apps
		// over https, and any other path directly under store.
		if (MarketUtils.isAmazon())
		{
			String appId = MarketUtils.amazonAppId(sublink);
			// An empty id means no Amazon app was found for the sublink, so a short toast is shown
			// instead.
			if (appId.length() > 0)
				MarketUtils.openLink(context, "amzn://apps/"+appId, "http://www.amazon.com/gp/mas/dl/"+appId);
			else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
		else if (MarketUtils.isAlternateMarket())
		{
			String url = MarketUtils.resolveMarketUrl(context, sublink);
			// A null or empty URL opens nothing and shows no message.
			if ((url != null) && (!url.equals("")))
				MarketUtils.openLink(context, url, url);
		}
		else if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
			MarketUtils.openLink(context, "market://"+sublink, "http://play.google.com/store/apps/"+sublink);
		else if (sublink.startsWith("dev?"))
			MarketUtils.openLink(context, "market://"+sublink, "https://play.google.com/store/apps/"+sublink);
		else
			MarketUtils.openLink(context, "market://"+sublink, "http://play.google.com/store/"+sublink);

	}
}
