/*
 * Formats playback positions as minutes-and-seconds text.
 */
package com.mivorio.dev137436.app217046;

import java.util.Locale;

/**
 * Playback positions as text.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss" (minutes are not capped: 75 minutes 3 seconds is "75:03"). Negative
     * values give "0:00".
     */
    public static String formatTime(int millis) {
        // Seconds are truncated, so 59999 ms gives "0:59"; 4503000 ms is 4503 s, which is 75 min 3
        // s, or "75:03".
        int totalSeconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
