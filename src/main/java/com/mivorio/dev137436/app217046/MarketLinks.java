/*
 * Static store-link helpers: constant store checks, a Play-to-Amazon sublink conversion, and open,
 * which tries a store URI and then a web fallback.
 */
package com.mivorio.dev137436.app217046;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links for the Market classes. This is the Google Play build: the Amazon and alternate-store
 * checks answer false, so the callers' branches for those stores are never taken.
 */
public final class MarketLinks {
    private MarketLinks() {
    }

    public static boolean isAmazonBuild() {
        return false;
    }

    public static boolean isAlternateStoreBuild() {
        return false;
    }

    /**
     * The part after "amzn://apps/" for a Play sublink "details?id=PKG": "android?p=PKG". Other
     * sublinks have no Amazon form and give "".
     */
    public static String toAmazonSublink(String sublink) {
        String id = sublink.startsWith("details?")
                ? Uri.parse("http://host/" + sublink).getQueryParameter("id") : null;
        // A missing or empty id gives ""; Uri.encode escapes characters such as &, so they cannot
        // start a new parameter.
        return id != null && id.length() > 0 ? "android?p=" + Uri.encode(id) : "";
    }

    /** This build has no alternate store, so there is no page for the sublink there. */
    public static String getAlternateStoreUrl(Context context, String sublink) {
        // Callers get null here and must handle it.
        return null;
    }

    /**
     * Views the store URI when an installed app handles it, else the web fallback; shows
     * unable_to_open_market_link when nothing can open it. The store app is found by starting it:
     * with package visibility (target API 30+) resolveActivity does not see it.
     */
    public static void open(Context context, String uri, String fallback) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The same intent is reused with its flags, and only the data is changed.
            intent.setData(Uri.parse(fallback));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
