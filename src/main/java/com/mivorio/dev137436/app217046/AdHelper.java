package com.mivorio.dev137436.app217046;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the ad network, which this build does not include: it shows no ad. load() hides the
 * screen's ad layout so it takes no room, and release() lets go of it.
 */
public final class AdHelper {
    private static final String TAG = "AdHelper";

    private static WeakReference<LinearLayout> adLayoutRef;

    private AdHelper() {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout == null) {
            return;
        }
        adLayout.removeAllViews();
        adLayout.setVisibility(View.GONE);
        adLayoutRef = new WeakReference<>(adLayout);
        Log.d(TAG, "No ad network in this build; ad layout hidden for "
                + activity.getClass().getSimpleName());
    }

    public static void release() {
        if (adLayoutRef != null) {
            adLayoutRef.clear();
            adLayoutRef = null;
        }
    }
}
