package com.qualevan.ikatancintaoffline.donate;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1604573950_2f3bd6a24f {

	public void runIntent(Context context) {

		final String link = context.getApplicationContext().getResources().getString(R.string.Googleplay_1604573950_2f3bd6a24f_sublink);

		if (MarketLinkHelper.isAmazonBuild()) { // Amazon Android App Store

			String appId = MarketLinkHelper.extractAppId(link);
			// An empty id means none could be extracted, so a toast is shown instead.
			if (appId.length() > 0) {
				MarketLinkHelper.openLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}

		} else if (MarketLinkHelper.isCustomStoreBuild()) { // store that supplies its own link

			String hmsLink = MarketLinkHelper.getCustomStoreLink(context, link);
			// A null or empty custom link opens nothing and shows no message.
			if (hmsLink != null && !hmsLink.equals("")) {
				MarketLinkHelper.openLink(context, hmsLink, hmsLink);
			}

		} else { // Google Play or other source that uses market links

			String gpLink = "market://";
			String webLink = "http://play.google.com/store/";

			// The prefix picks the web path: details?id=x gives
			// play.google.com/store/apps/details?id=x, and dev? links use https.
			if (link.startsWith("details?") || link.startsWith("developer?")) {
				webLink = "http://play.google.com/store/apps/";
			} else if (link.startsWith("dev?")) {
				webLink = "https://play.google.com/store/apps/";
			}

			MarketLinkHelper.openLink(context, gpLink + link, webLink + link);

		}
	}

}
