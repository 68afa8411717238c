package com.mivorio.dev137436.app217046;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stats of a Shoutcast v1 stream as its status page 7.html reports them:
 * {@code <html><body>current,status,peak,max,unique,bitrate,song title</body></html>}.
 */
final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|amp|lt|gt|quot|apos);");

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
        this.songTitle = songTitle != null ? songTitle : "";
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
     * commas itself. Returns null when the text is not a status page (no six leading numbers).
     */
    static TrackMetadata parse(String html) {
        if (html == null) {
            return null;
        }
        String body = html;
        String lower = html.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<body");
        if (start >= 0) {
            start = lower.indexOf('>', start);
            if (start < 0) {
                return null;
            }
            int end = lower.indexOf("</body", start);
            body = html.substring(start + 1, end >= 0 ? end : html.length());
        }
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        int[] numbers = new int[6];
        for (int i = 0; i < 6; i++) {
            try {
                numbers[i] = Integer.parseInt(fields[i].trim());
            } catch (NumberFormatException e) {
                return null;
            }
            if (numbers[i] < 0) {
                return null;
            }
        }
        String title = fields.length == 7 ? unescape(fields[6].trim()) : "";
        return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], title);
    }

    /** Decodes the character references a status page may use in the song title. */
    private static String unescape(String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }
        Matcher m = ENTITY.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value;
            switch (name) {
                case "amp": value = "&"; break;
                case "lt": value = "<"; break;
                case "gt": value = ">"; break;
                case "quot": value = "\""; break;
                case "apos": value = "'"; break;
                default:
                    boolean hex = name.charAt(1) == 'x' || name.charAt(1) == 'X';
                    try {
                        value = new String(Character.toChars(Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10)));
                    } catch (IllegalArgumentException e) {
                        value = m.group();
                    }
                    break;
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }
}
