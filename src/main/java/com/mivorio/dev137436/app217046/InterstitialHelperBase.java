/*
 * Base class for interstitial ad helpers, where subclasses supply loading, eligibility and the
 * actual ad display. show() stores a follow-up action and runs it at the moment getRunTiming
 * selects: before showing, after showing, on close, or on close or failure. If the ad fails to
 * show, the action runs at once. Subclasses must call onClosed and onFailed to trigger the later
 * timings. The static fields are shared by all helpers, and a static receiver records the current
 * audio item when a pause arrives while awaitingItem is set.
 */
package com.mivorio.dev137436.app217046;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static Context appContext;

    boolean enabled = true;
    static boolean isShowing;
    static boolean awaitingItem;
    static AudioItem currentItem;
    protected abstract void load();
    protected abstract boolean isLoaded();
    protected abstract RunTiming getRunTiming();
    protected abstract boolean isEligible(Activity activity);
    protected abstract boolean showAd(Activity activity);
    protected void onShown() { }
    protected final void onClosed() {
        if (getRunTiming() == RunTiming.RUN_ON_CLOSED
                || getRunTiming() == RunTiming.RUN_ON_CLOSED_OR_FAILED) {
            runPendingAction();
        }
        AdHelper.release();
    }
    protected final void onFailed() {
        if (getRunTiming() == RunTiming.RUN_ON_CLOSED_OR_FAILED) {
            runPendingAction();
        }
        AdHelper.release();
    }
    private Runnable pendingAction;

    /**
     * Clearing after running means an action runs at most once, even if several timing checks
     * reach it.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * With RUN_ON_CLOSED and a successful showAd, the action waits for onClosed. If showAd returns
     * false, it runs immediately. With RUN_BEFORE_SHOWING it has already run and been cleared, so
     * the later check finds nothing.
     */
    public final boolean show(Activity activity, Runnable runAfterDismissed) {
        pendingAction = runAfterDismissed;
        if (getRunTiming() == RunTiming.RUN_BEFORE_SHOWING) {
            runPendingAction();
            AdHelper.release();
        }
        boolean result = showAd(activity);
        if (!result || getRunTiming() == RunTiming.RUN_AFTER_SHOWING) {
            runPendingAction();
            AdHelper.release();
        }
        return result;
    }

    private static AudioServiceReceiver audioReceiver;

    /**
     * Registers at most once across all helpers. Unregister with the same context, since the
     * receiver is registered on the one passed here.
     */
    static void registerAudioReceiver(Context context) {
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app217046.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, intentFilter);
        }
    }

    static void unregisterAudioReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                // If the receiver is not registered on this context the exception is only logged,
                // and the field is cleared anyway so it can be registered again.
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null
                    && "com.mivorio.dev137436.app217046.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateString = intent.getStringExtra("com.mivorio.dev137436.app217046.extra.STATE");
                // The STATE extra must name a PlaybackState constant, because valueOf throws on
                // anything else.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Paused:
                        // Only the first pause after awaitingItem is set is captured, because the
                        // flag is cleared once the item is stored.
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app217046.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
