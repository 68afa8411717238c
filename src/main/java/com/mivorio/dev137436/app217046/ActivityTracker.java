/*
 * Static life-cycle hooks for the screens. setupAdLayout hands the screen's ad layout to
 * AdHelper.load, and the restart and stop hooks do nothing, so calling them in any order has no
 * effect.
 */
package com.mivorio.dev137436.app217046;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the screens' life-cycle tracking, which this build does not include: the hooks send
 * nothing anywhere, and the ad layout goes to the AdHelper stand-in.
 */
public final class ActivityTracker {

    private ActivityTracker() {
    }

    public static void setupAdLayout(Activity activity, LinearLayout adLayout) {
        AdHelper.load(activity, adLayout);
    }

    public static void onActivityRestart() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
