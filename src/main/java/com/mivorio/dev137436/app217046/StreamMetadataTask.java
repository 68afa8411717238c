/*
 * Builds the status page URL from a stream URI and reads at most MAX_PAGE_BYTES of it on a
 * background thread, then parses it with TrackMetadata.parse. When doInBackground returns null, it
 * first records the reason in error. onPostExecute reads that field on the main thread to pick
 * onSuccess or onError, and a cancelled task reports only onCancelled.
 */
package com.mivorio.dev137436.app217046;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

/**
 * Reads the Shoutcast v1 status page of a live stream: for stream URI scheme://host:port/... it
 * asks scheme://host:port/7.html and hands the parsed {@link TrackMetadata} to its
 * {@link MetadataTask.Callback}, or one of the ERROR_* codes.
 */
final class StreamMetadataTask extends MetadataTask<String, TrackMetadata> {
    /** The server answered, but not with a status page. The listeners record the URL. */
    static final int ERROR_INVALID_PAGE = -1;
    /** Nothing read: the URI is no URL, or connecting or reading failed (e.g. a timeout). */
    static final int ERROR_IO = -2;
    /** The server answered with an HTTP status other than 2xx. The listeners record the URL. */
    static final int ERROR_HTTP = -3;

    /** Shoutcast v1 serves 7.html only to browsers; others get the stream. */
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";

    private static final int TIMEOUT_MILLIS = 10000;
    /** A status page is a few hundred bytes; anything longer is cut here (and won't parse). */
    private static final int MAX_PAGE_BYTES = 64 * 1024;

    private final Callback callback;
    /**
     * Written only on the null-returning paths of doInBackground and read in onPostExecute; it
     * stays 0 when a page was parsed.
     */
    private int error;

    StreamMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            // Resolving the absolute path "/7.html" keeps the scheme, host and port but drops the
            // stream's path and query. For example, a stream at path /stream on port 8000 gives
            // /7.html on port 8000. A malformed URI throws MalformedURLException, an IOException,
            // so it ends as ERROR_IO.
            String pageUrl = new URL(new URL(uris[0]), "/7.html").toString();
            connection = HttpDownloader.openConnection(pageUrl, null,
                    Collections.singletonMap("User-Agent", USER_AGENT), TIMEOUT_MILLIS, TIMEOUT_MILLIS);
            TrackMetadata metadata = TrackMetadata.parse(
                    HttpDownloader.readText(connection.getInputStream(), MAX_PAGE_BYTES));
            if (metadata == null) {
                error = ERROR_INVALID_PAGE;
            }
            return metadata;
        } catch (HttpDownloader.StatusException e) {
            e.printStackTrace();
            error = ERROR_HTTP;
            return null;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            error = ERROR_IO;
            return null;
        } finally {
            // connection is still null when building the URL or opening failed, so only an opened
            // connection is disconnected.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            callback.onSuccess(metadata);
        } else {
            callback.onError(error);
        }
    }

    @Override
    protected void onCancelled(TrackMetadata metadata) {
        callback.onCancelled();
    }
}
