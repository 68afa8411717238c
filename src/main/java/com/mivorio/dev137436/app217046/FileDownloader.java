/*
 * Downloads one URL per queued intent, on the IntentService worker thread, to a file or into a
 * directory, and reports each stage by broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or
 * CANCELLED. onStartCommand runs on the main thread and handles CANCEL intents before they are
 * queued. It does this by setting the isCancelled flags on the service and on the active
 * ProgressReporter. The reporter hands that flag back to HttpDownloader.saveToFile through the
 * return value of reportProgress. After downloadFile returns, onHandleIntent chooses the final
 * broadcast from the cancel flag and the result. sourceUri and progressReporter are written on the
 * worker thread and read on the main thread, so they are volatile.
 */
package com.mivorio.dev137436.app217046;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    private volatile boolean isCancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    private File downloadFile(String fromUri,
                               String toPath,
                               String acceptHeader,
                               Collection<String> unacceptableTypes,
                               boolean overwrite) {

        // With a missing URI or path this returns null and broadcasts nothing.
        if (fromUri == null || toPath == null) return null;

        File targetFile = new File(toPath);
        // A directory target gets a file name guessed from the URL, so a URL ending in song.mp3
        // with target /music gives /music/song.mp3. Because the exception is unchecked, it escapes
        // the IOException catch below.
        if (targetFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null)
                targetFile =  new File(targetFile, filename);
            else
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        }
        // When overwrite is false, an existing file counts as done. No connection is made and no
        // DOWNLOADING broadcast is sent, but the caller still broadcasts DOWNLOADED.
        if (!overwrite && targetFile.exists()) return targetFile;

        WifiManager.WifiLock wifiLock =
                ((WifiManager)getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // The lock is not reference-counted, so the single release in finally frees it
                // however it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // If the lock cannot be acquired, the failure is only logged and the download
                    // goes ahead without it.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            sendDownloading(fromUri, targetFile.getAbsolutePath());
            // The reporter is published in the field so onStartCommand and onDestroy can flag it
            // from the main thread. The local copy keeps this download tied to the reporter it
            // started with.
            progressReporter = new ProgressReporter(fromUri);
            ProgressReporter reporter = progressReporter;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection =
                    HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // A response whose content type is in the list is disconnected and rejected with
                // FileNotFoundException. That exception is an IOException, so the catch below
                // turns it into an ERROR broadcast carrying this message.
                if (unacceptableTypes != null && HttpDownloader.hasContentType(connection, unacceptableTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.saveToFile(connection, targetFile, reporter);
            }
            return targetFile;
        } catch (IOException ex) {
            // Only IOExceptions become an ERROR broadcast and a null result. Any other exception
            // propagates after the lock is released.
            ex.printStackTrace();
            sendError(fromUri, ex.getMessage());
            return null;
        } finally {
            // Runs on every path out of the try, uncaught exceptions included.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
    }

    private void sendDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app217046.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app217046.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app217046.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    private void sendDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app217046.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app217046.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app217046.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev137436.app217046.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void sendError(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app217046.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app217046.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app217046.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    private void sendCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app217046.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.mivorio.dev137436.app217046.extra.FROM_URI", fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    /**
     * Setting both flags lets an in-progress transfer see cancellation at its next progress
     * report. It also makes onHandleIntent send CANCELLED instead of DOWNLOADED.
     */
    @Override
    public void onDestroy() {
        isCancelled = true;
        if (progressReporter != null) progressReporter.isCancelled = true;
        super.onDestroy();
    }

    /**
     * URI of the request being handled, which onStartCommand compares against targeted CANCEL
     * requests.
     */
    private volatile String sourceUri;

    volatile ProgressReporter progressReporter;

    @Override
    protected void onHandleIntent(Intent intent) {
        // A queued CANCEL was already acted on in onStartCommand.
        if ("com.mivorio.dev137436.app217046.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        sourceUri = intent.getStringExtra("com.mivorio.dev137436.app217046.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev137436.app217046.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev137436.app217046.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes =
                intent.getStringArrayListExtra("com.mivorio.dev137436.app217046.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true, so an existing file is replaced unless the caller asks
        // otherwise.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app217046.extra.OVERWRITE", true);

        if (sourceUri == null || toPath == null) {
            sendError(sourceUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File localFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableTypes, overwrite);

        // Cancellation is checked first, so a cancelled download reports CANCELLED even if it
        // returned a file. A null result here means ERROR was already broadcast.
        if (isCancelled) {
            sendCancelled(sourceUri);
        } else if (localFile != null) {
            sendDownloaded(sourceUri,
                    localFile.getAbsolutePath(),
                    intent.getBooleanExtra("com.mivorio.dev137436.app217046.extra.AUTOPLAY", false));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev137436.app217046.FileDownloader.action.CANCEL")) {
                String toCancel = intent.getStringExtra("com.mivorio.dev137436.app217046.extra.FROM_URI");
                boolean cancelsActive = (toCancel == null);
                if (!cancelsActive)
                    cancelsActive = toCancel.length() > 0 && toCancel.equals(sourceUri);

                if (cancelsActive) {
                    isCancelled = true;
                    if (progressReporter != null) progressReporter.isCancelled = true;
                    sendCancelled(sourceUri);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still passed to IntentService, which queues it like any other
        // intent; onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Accumulates byte counts through addBytes and sends the running total as TOTAL_BYTES
     * alongside each reported PROGRESS_BYTES value. Once cancelled it stops broadcasting, and
     * returns true so the caller can stop.
     */
    private final class ProgressReporter implements HttpDownloader.ProgressListener {
        volatile boolean isCancelled;
        private long bytesDone;
        private String sourceUri;

        ProgressReporter(String sourceUri) {
            this.sourceUri = sourceUri;
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            if (!isCancelled) {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev137436.app217046.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev137436.app217046.extra.FROM_URI", sourceUri);
                intent.putExtra("com.mivorio.dev137436.app217046.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.mivorio.dev137436.app217046.extra.TOTAL_BYTES", bytesDone);
                FileDownloader.this.sendBroadcast(intent);
            }
            return isCancelled;
        }

        @Override
        public final void addBytes(long byteCount) {
            bytesDone += byteCount;
        }
    }
}
