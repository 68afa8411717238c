/*
 * Formats and strictly parses the single date format the feed tables store. Every call builds a
 * fresh formatter, fixed to the US locale and UTC, so results do not depend on the device's
 * locale, zone or thread. Parsing returns null instead of throwing, which lets callers fall back
 * to the raw text.
 */
package com.mivorio.dev137436.app217046;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The one date format stored in the feed provider: "yyyy-MM-dd HH:mm:ss" in UTC. Such strings
 * sort in time order, so SQL can compare them as text.
 */
public final class DateUtils {
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    private DateUtils() {
    }

    public static String now() {
        return format(new Date());
    }

    public static String format(final Date date) {
        return newFormat().format(date);
    }

    /**
     * @return the date, or null when the text is null or not wholly in the stored format
     */
    public static Date parse(final String text) {
        if (text == null)
            return null;

        ParsePosition position = new ParsePosition(0);
        Date date = newFormat().parse(text, position);

        // A valid stamp followed by extra characters leaves the position short of the text's
        // length, so the whole string is rejected rather than its prefix accepted.
        if (date == null || position.getIndex() != text.length())
            return null;

        return date;
    }

    // SimpleDateFormat is not thread-safe, so each call gets its own.
    private static SimpleDateFormat newFormat() {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        // UTC keeps stored strings comparable across devices in different zones.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Non-lenient, so out-of-range fields such as month 13 fail instead of rolling over into
        // the next year.
        format.setLenient(false);
        return format;
    }
}
