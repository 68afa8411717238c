/*
 * Static helpers for HTTP downloads over HttpURLConnection. A caller either calls openConnection,
 * or calls newConnection and then connect when another thread must be able to disconnect the
 * request mid-connect. Both routes leave a connected request with a 2xx status. hasContentType
 * then checks what came back. The body goes to saveToFile, which streams it and disconnects, or to
 * readText for a short text body.
 */
package com.mivorio.dev137436.app217046;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Plain HttpURLConnection downloads: open a checked connection, test its content type, stream its
 * body to a file with progress reports.
 */
public final class HttpDownloader {
    /**
     * Each read moves at most 16 KiB, so addBytes is called once per chunk of up to that size.
     */
    private static final int BUFFER_SIZE = 16 * 1024;
    /** Progress is reported (and a cancel noticed) at most this often, and at the end. */
    private static final long REPORT_INTERVAL_MILLIS = 250;

    /**
     * No instances: every member is static.
     */
    private HttpDownloader() {
    }

    /**
     * Told about the bytes written while saving. addBytes counts every chunk written;
     * reportProgress is then called with the bytes written since its previous call and returns
     * true when the download is to stop.
     */
    public interface ProgressListener {
        boolean reportProgress(long progressBytes);

        void addBytes(long byteCount);
    }

    /** An answer other than 2xx. */
    public static final class StatusException extends IOException {
        StatusException(String message) {
            super(message);
        }
    }

    /**
     * Opens and connects a GET request. Failures throw: a bad or non-HTTP URL, a failed connect or
     * an answer other than 2xx. Null is never returned.
     *
     * @param acceptHeader value of the Accept header, or null for none
     * @param headers      further request headers, or null
     */
    public static HttpURLConnection openConnection(String url,
                                                   String acceptHeader,
                                                   Map<String, String> headers,
                                                   int connectTimeout,
                                                   int readTimeout) throws IOException {
        return connect(newConnection(url, acceptHeader, headers, connectTimeout, readTimeout));
    }

    /** openConnection's request before connect, so another thread may disconnect it while connect waits. */
    public static HttpURLConnection newConnection(String url, String acceptHeader, Map<String, String> headers,
            int connectTimeout, int readTimeout) throws IOException {
        // A malformed URL makes the URL constructor throw MalformedURLException, and a non-HTTP
        // scheme such as file: fails the check below; HTTPS passes, as HttpsURLConnection extends
        // HttpURLConnection.
        final URLConnection urlConnection = new URL(url).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new MalformedURLException("Not an HTTP URL: " + url);
        }
        final HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        // An empty Accept value is treated like null, and no header is set.
        if (acceptHeader != null && acceptHeader.length() > 0) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            // Set after Accept, so a map entry named Accept replaces acceptHeader.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    /** Connects a request from newConnection and checks its status; on failure it is disconnected. */
    public static HttpURLConnection connect(HttpURLConnection connection) throws IOException {
        try {
            connection.connect();
            // getResponseCode sends the request if needed and reads the status line.
            final int code = connection.getResponseCode();
            // A 304, or a redirect that is not followed, falls outside the range and is thrown as
            // a StatusException instead of being returned.
            if (code < 200 || code >= 300) {
                throw new StatusException("HTTP " + code + " " + connection.getResponseMessage() + ": "
                        + connection.getURL());
            }
        } catch (IOException ex) {
            // The catch also sees the StatusException thrown just above, so a bad status
            // disconnects the request just as a failed connect does.
            connection.disconnect();
            throw ex;
        }
        return connection;
    }

    /**
     * True when the connection's media type (parameters such as charset ignored) is one of types.
     */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        // A missing Content-Type becomes "", which matches no named type.
        final String contentType = mediaType(connection.getContentType());
        for (String type : types) {
            if (contentType.equals(mediaType(type))) {
                return true;
            }
        }
        return false;
    }

    private static String mediaType(String contentType) {
        if (contentType == null) {
            return "";
        }
        // For "Text/XML; charset=UTF-8" this keeps "Text/XML" and then gives "text/xml".
        final int semicolon = contentType.indexOf(';');
        final String type = semicolon >= 0 ? contentType.substring(0, semicolon) : contentType;
        return type.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Streams the body into file. The body goes to a ".part" file beside it that replaces file
     * only when complete, so a failed or cancelled download leaves no partial file behind. When
     * the listener asks to stop, this returns quietly with the partial data deleted.
     */
    public static void saveToFile(HttpURLConnection connection, File file, ProgressListener listener)
            throws IOException {
        // The partial file sits beside file, so the closing rename stays within one directory.
        final File partFile = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            // This is -1 when the server sent no length; the length check below is then skipped.
            final long expected = connection.getContentLengthLong();
            long written = 0;
            long unreported = 0;
            long lastReport = System.currentTimeMillis();
            final InputStream in = connection.getInputStream();
            try {
                final OutputStream out = new FileOutputStream(partFile);
                try {
                    final byte[] buffer = new byte[BUFFER_SIZE];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        written += count;
                        unreported += count;
                        listener.addBytes(count);
                        final long now = System.currentTimeMillis();
                        // On a fast connection many chunks pass between reports; their sizes add
                        // up in unreported, which is reset after each report.
                        if (now - lastReport >= REPORT_INTERVAL_MILLIS) {
                            lastReport = now;
                            final boolean cancelled = listener.reportProgress(unreported);
                            unreported = 0;
                            if (cancelled) {
                                // complete is still false, so the finally block deletes the
                                // partial file and disconnects.
                                return;
                            }
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // A body cut short ends read with -1 just like a complete one, so only the count
            // against Content-Length tells them apart: 1000 of 4096 bytes throws here.
            if (expected >= 0 && written != expected) {
                throw new IOException("Connection closed after " + written + " of " + expected + " bytes");
            }
            // This final report passes the bytes since the last timed report, possibly 0, and
            // gives the listener a last chance to cancel before the file appears.
            if (listener.reportProgress(unreported)) {
                return;
            }
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to rename " + partFile + " to " + file);
            }
            complete = true;
        } finally {
            // The connection is released on success, on cancel and on exception.
            connection.disconnect();
            if (!complete) {
                partFile.delete();
            }
        }
    }

    /** Reads in as UTF-8 text (about maxBytes at most) and closes it. */
    public static String readText(InputStream in, int maxBytes) throws IOException {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int read;
            // The size is checked before each read, so up to 8191 bytes beyond maxBytes can be
            // kept: with maxBytes 10000, the second read starts at 8192 and may stop at 16384.
            while (bytes.size() < maxBytes && (read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            // A cut in the middle of a multibyte character decodes to a replacement character at
            // the end.
            return new String(bytes.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
