/*
 * Static ad helpers that keep no state between calls. load empties the given layout and collapses
 * it with GONE so it takes no space, and release does nothing.
 */
package com.mivorio.dev137436.app217046;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this build does not include: it shows no ad. load() hides the
 * screen's ad layout so it takes no room; release() has nothing to let go of.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
        // A null layout is ignored rather than failing.
        if (adLayout == null) {
            return;
        }
        adLayout.removeAllViews();
        adLayout.setVisibility(View.GONE);
    }

    public static void release() {
    }
}
