package com.mivorio.dev137436.app217046;

/**
 * When InterstitialHelperBase runs the action handed to show().
 */
public enum RunTiming {
    /** Before the ad is shown. */
    RUN_BEFORE_SHOWING,
    /** Right after the ad has been shown. */
    RUN_AFTER_SHOWING,
    /** When the ad is closed; a failure leaves the action pending. */
    RUN_ON_CLOSED,
    /** When the ad is closed or fails. */
    RUN_ON_CLOSED_OR_FAILED
}
