/*
 * Opens a store page for a link fragment read from string resources, choosing the URL form by
 * build type through MarketLinks. Each MarketLinks.open call is given an app-scheme URI and a web
 * URL.
 */
package com.mivorio.dev137436.app217046;

import android.content.Context;
import android.widget.Toast;

public class Market42074 {
	public void runIntent(Context context) {
		String sublink =
				context.getApplicationContext().getResources().getString(R.string.Market42074_sublink);

		// If the converted fragment is empty, a short toast is shown and nothing is opened.
		if (MarketLinks.isAmazonBuild()) {
			String amazonSublink = MarketLinks.toAmazonSublink(sublink);
			if (amazonSublink.length() > 0) {
				MarketLinks.open(context, "amzn://apps/" + amazonSublink, "http://www.amazon.com/gp/mas/dl/"
                        + amazonSublink);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT)
						.show();
			}
		} else if (MarketLinks.isAlternateStoreBuild()) {
			// On an alternate-store build, a null or empty URL means nothing is opened and no
			// message is shown.
			String alternateUrl = MarketLinks.getAlternateStoreUrl(context, sublink);
			if (alternateUrl != null && !alternateUrl.equals("")) {
				MarketLinks.open(context, alternateUrl, alternateUrl);
			}
		} else {
			// The web URL depends on the fragment's prefix: "details?" and "developer?" go under
			// the apps path over http, "dev?" under the apps path over https, and anything else
			// under the store root.
			MarketLinks.open(context, "market://" + sublink,
				(sublink.startsWith("details?") || sublink.startsWith("developer?"))
					? "http://play.google.com/store/apps/" + sublink
					: sublink.startsWith("dev?")
						? "https://play.google.com/store/apps/" + sublink
						: "http://play.google.com/store/" + sublink);
		}
	}
}
