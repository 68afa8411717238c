/*
 * Opens the store page named by a string resource, choosing the store by build type. Amazon builds
 * use an app URI with a web fallback, alternate-store builds use a single resolved URL, and other
 * builds use a market URI with a Play web fallback whose path depends on the link form.
 */
package com.mivorio.dev137436.app217046;

import android.content.Context;
import android.widget.Toast;

public class Market209459 {

    public void runIntent(Context context) {
        final String target = context.getApplicationContext().getResources().getString(R.string.Market209459_sublink);
        if (MarketLinks.isAmazonBuild()) {
            String amazonSublink = MarketLinks.toAmazonSublink(target);
            // An empty converted sublink shows a toast instead of opening anything.
            if (amazonSublink.length() > 0) {
                MarketLinks.open(context, 
                    "amzn://apps/" + amazonSublink,
                    "http://www.amazon.com/gp/mas/dl/" + amazonSublink);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
            return;
        } else if (MarketLinks.isAlternateStoreBuild()) {
            String alternateUrl = MarketLinks.getAlternateStoreUrl(context, target);
            // A null or empty alternate URL opens nothing, without any message.
            if (alternateUrl != null && !alternateUrl.equals(""))
            {
                MarketLinks.open(context, alternateUrl, alternateUrl);
            }
            return;
        }

        final String intentTarget = "market://" + target;
        final String fallbackTarget;
        if (target.startsWith("details?") || target.startsWith("developer?")) {
            fallbackTarget = "http://play.google.com/store/apps/" + target;
        } else if (target.startsWith("dev?")) {
            fallbackTarget = "https://play.google.com/store/apps/" + target;
        } else {
            fallbackTarget = "http://play.google.com/store/" + target;
        }

        MarketLinks.open(context, intentTarget, fallbackTarget);
    }
}
