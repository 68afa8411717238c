package com.mivorio.dev137436.app217046;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Screen life-cycle hooks. This build sends nothing anywhere: the hooks do nothing, and the ad
 * layout goes to the AdHelper stand-in.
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
