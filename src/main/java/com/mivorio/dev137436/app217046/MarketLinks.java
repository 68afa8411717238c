package com.mivorio.dev137436.app217046;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links for the Market classes. This is the Google Play build: the Amazon and alternate-store
 * branches of the callers are never taken, but their helpers still do their job when asked.
 */
public final class MarketLinks {
    /** True only in an Amazon Appstore build. */
    static final boolean AMAZON_BUILD = false;
    /** True only in a build for another store reached through a web URL. */
    static final boolean ALTERNATE_STORE_BUILD = false;
    /** Web base of the alternate store; empty when this build has none. */
    static final String ALTERNATE_STORE_BASE_URL = "";

    private MarketLinks() {
    }

    public static boolean isAmazonBuild() {
        return AMAZON_BUILD;
    }

    public static boolean isAlternateStoreBuild() {
        return ALTERNATE_STORE_BUILD;
    }

    /**
     * Turns a Play sublink into the part that follows "amzn://apps/" and
     * "http://www.amazon.com/gp/mas/dl/": "details?id=PKG" gives "android?p=PKG" and "search?q=Q"
     * gives "android?s=Q". Developer pages (dev?/developer?) have no Amazon form, so they and
     * anything unreadable give "".
     */
    public static String toAmazonSublink(String sublink) {
        if (sublink == null) {
            return "";
        }
        String value = queryValue(sublink, "details?", "id");
        if (value.length() > 0) {
            return "android?p=" + Uri.encode(value);
        }
        value = queryValue(sublink, "search?", "q");
        if (value.length() > 0) {
            return "android?s=" + Uri.encode(value);
        }
        return "";
    }

    /**
     * The alternate store's page for the sublink's app, or null when this build has no alternate
     * store or the sublink names no app.
     */
    public static String getAlternateStoreUrl(Context context, String sublink) {
        if (!ALTERNATE_STORE_BUILD || ALTERNATE_STORE_BASE_URL.length() == 0 || sublink == null) {
            return null;
        }
        String id = queryValue(sublink, "details?", "id");
        if (id.length() == 0) {
            return null;
        }
        return ALTERNATE_STORE_BASE_URL + Uri.encode(id);
    }

    /**
     * Opens the store URI when an installed app handles it; otherwise starts the web fallback.
     * When neither can be opened, shows unable_to_open_market_link and returns false.
     */
    public static boolean open(Context context, String uri, String fallback) {
        if (uri != null && uri.length() > 0) {
            Intent intent = viewIntent(context, uri);
            if (intent.resolveActivity(context.getPackageManager()) != null && start(context, intent)) {
                return true;
            }
        }
        if (fallback != null && fallback.length() > 0 && start(context, viewIntent(context, fallback))) {
            return true;
        }
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        return false;
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private static boolean start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * The value of the named query parameter when the sublink starts with the prefix, else "".
     */
    private static String queryValue(String sublink, String prefix, String name) {
        if (!sublink.startsWith(prefix)) {
            return "";
        }
        String value = Uri.parse("http://host/" + sublink).getQueryParameter(name);
        return value == null ? "" : value.trim();
    }
}
