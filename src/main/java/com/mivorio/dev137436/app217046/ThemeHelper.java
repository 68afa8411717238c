package com.mivorio.dev137436.app217046;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * App-wide look-ups: the theme's accent color, the app's name and the ad provider setting.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /**
     * The theme's colorAccent (the AppCompat attribute, else the platform one), black when the
     * theme sets neither.
     */
    public static int getAccentColor(Context context) {
        // obtainStyledAttributes needs the attributes in ascending id order.
        TypedArray array = context.obtainStyledAttributes(
                new int[] {android.R.attr.colorAccent, R.attr.colorAccent});
        try {
            if (array.hasValue(1)) {
                return array.getColor(1, Color.BLACK);
            }
            return array.getColor(0, Color.BLACK);
        } finally {
            array.recycle();
        }
    }

    /**
     * The app's label as the manifest gives it. The callers pass the color they show the app in;
     * a plain String carries no color, so it does not change the text.
     */
    public static String getAppName(Context context, int color) {
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        CharSequence label = appContext.getApplicationInfo().loadLabel(appContext.getPackageManager());
        return label != null ? label.toString() : appContext.getPackageName();
    }

    /**
     * The ad provider this build is set up for (R.integer.ad_provider); 0, the only value this
     * build has, means none: AdHelper shows no ad.
     */
    public static int resolveAdProvider(Context context) {
        return context.getResources().getInteger(R.integer.ad_provider);
    }
}
