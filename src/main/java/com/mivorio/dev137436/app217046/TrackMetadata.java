/*
 * Turns a Shoutcast v1 status page into listener counts, stream status, bitrate and song title.
 * parse returns null for text that is not such a page, and one shared EMPTY instance stands for no
 * stats.
 */
package com.mivorio.dev137436.app217046;

import android.text.Html;

import java.util.Locale;

/**
 * Stats of a Shoutcast v1 stream as its status page 7.html reports them:
 * {@code <html><body>current,status,peak,max,unique,bitrate,song title</body></html>}.
 */
final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while the source is connected (online), 0 otherwise. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbps. */
    final int bitrate;
    private final String songTitle;

    TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared "no stats" instance; the screens compare with it by reference. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The current song, "" when the server names none. */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a status page. The song title is everything after the sixth comma, so it may contain
     * commas itself, and HTML character references, which are decoded. Returns null when the text
     * is not a status page (no six leading numbers).
     */
    static TrackMetadata parse(String html) {
        String body = html;
        String lower = html.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<body");
        // When a <body tag exists, only the text between its closing '>' and "</body" (or the end
        // of the text) is used. A page without <body is parsed whole, and a <body tag without '>'
        // rejects the text.
        if (start >= 0) {
            start = lower.indexOf('>', start);
            if (start < 0) {
                return null;
            }
            int end = lower.indexOf("</body", start);
            body = html.substring(start + 1, end >= 0 ? end : html.length());
        }
        // The limit of 7 keeps every comma after the sixth inside the title. For example,
        // "12,1,40,100,30,128,Song, Part 2" gives six numbers and the title "Song, Part 2".
        String[] fields = body.trim().split(",", 7);
        // Exactly six fields means the text ended without a sixth comma, and the title becomes "".
        if (fields.length < 6) {
            return null;
        }
        int[] numbers = new int[6];
        for (int i = 0; i < 6; i++) {
            try {
                // Any of the first six fields that is not a plain integer after trimming, such as
                // a blank one, rejects the page.
                numbers[i] = Integer.parseInt(fields[i].trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        String title = fields.length == 7 ? Html.fromHtml(fields[6], Html.FROM_HTML_MODE_LEGACY).toString().trim() : "";
        return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], title);
    }
}
