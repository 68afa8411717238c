package com.mivorio.dev137436.app217046;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the Shoutcast v1 status page of a live stream: for stream URI scheme://host:port/... it
 * asks scheme://host:port/7.html and hands the parsed {@link TrackMetadata} to its
 * {@link MetadataTask.Callback}, or one of the ERROR_* codes.
 */
final class StreamMetadataTask extends MetadataTask<String, TrackMetadata> {
    private static final String TAG = "StreamMetadataTask";

    /** The server answered, but not with a status page. The listeners record the URL. */
    static final int ERROR_INVALID_PAGE = -1;
    /** No answer: connection or read failure, e.g. a timeout (may work another time). */
    static final int ERROR_IO = -2;
    /** The server answered with an HTTP status other than 200. The listeners record the URL. */
    static final int ERROR_HTTP = -3;
    /** The stream URI has no scheme or host to derive the status page from; nothing was asked. */
    static final int ERROR_BAD_URI = -4;

    /** Shoutcast v1 serves 7.html only to browsers; others get the stream. */
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";

    private static final int TIMEOUT_MILLIS = 10000;
    /** A status page is a few hundred bytes; anything longer is cut here (and won't parse). */
    private static final int MAX_PAGE_BYTES = 64 * 1024;

    private final Callback callback;
    private int error;

    StreamMetadataTask(Callback callback) {
        this.callback = callback;
    }

    /** scheme://host[:port]/7.html for the stream's URI, or null when it has no scheme or host. */
    static String statusPageUrl(String streamUri) {
        try {
            URI uri = new URI(streamUri.trim());
            if (uri.getScheme() == null || uri.getHost() == null) {
                return null;
            }
            return new URL(uri.getScheme(), uri.getHost(), uri.getPort(), "/7.html").toString();
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        String pageUrl = statusPageUrl(uris[0]);
        if (pageUrl == null) {
            error = ERROR_BAD_URI;
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(pageUrl).openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, pageUrl + " answered HTTP " + status);
                error = ERROR_HTTP;
                return null;
            }
            String page = readPage(connection);
            TrackMetadata metadata = TrackMetadata.parse(page);
            if (metadata == null) {
                Log.w(TAG, pageUrl + " is not a status page: " + page);
                error = ERROR_INVALID_PAGE;
            }
            return metadata;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot read " + pageUrl, e);
            error = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String readPage(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while (!isCancelled() && bytes.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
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
