package com.mivorio.dev137436.app217046;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Screen life-cycle hooks. This build sends nothing anywhere: the hooks only log, and the ad
 * layout goes to the AdHelper stand-in.
 */
public final class ActivityTracker {
    private static final String TAG = "ActivityTracker";

    private ActivityTracker() {
    }

    public static void setupAdLayout(Activity activity, LinearLayout adLayout) {
        AdHelper.load(activity, adLayout);
    }

    public static void onActivityRestart() {
        Log.d(TAG, "activity restarted");
    }

    public static void onActivityStopped(Activity activity) {
        String name = activity.getClass().getSimpleName();
        if (activity instanceof MivorioActivity) {
            MivorioActivity screen = (MivorioActivity) activity;
            name = screen.getActivityTypeForAnalytics() + ": " + screen.getActivityTitleForAnalytics();
        }
        Log.d(TAG, "activity stopped: " + name);
    }
}
