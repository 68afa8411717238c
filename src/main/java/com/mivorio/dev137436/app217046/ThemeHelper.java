/*
 * Static helpers that read values through a Context: the accent color from the theme, the label
 * from the application info and the ad provider from an integer resource. No state is kept between
 * calls.
 */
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
     * The theme's (AppCompat) colorAccent, black when the theme does not set it.
     */
    public static int getAccentColor(Context context) {
        TypedArray array = context.obtainStyledAttributes(new int[] {R.attr.colorAccent});
        try {
            return array.getColor(0, Color.BLACK);
        } finally {
            // Recycled in finally because a TypedArray must be returned once its value is read,
            // even if getColor throws.
            array.recycle();
        }
    }

    /**
     * The app's label as the manifest gives it. The callers pass the color they show the app in;
     * a plain String carries no color, so it does not change the text.
     */
    public static String getAppName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The ad provider this build is set up for (R.integer.ad_provider); 0, the only value this
     * build has, means none: AdHelper shows no ad.
     */
    public static int resolveAdProvider(Context context) {
        return context.getResources().getInteger(R.integer.ad_provider);
    }
}
