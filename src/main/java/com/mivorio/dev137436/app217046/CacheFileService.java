/*
 * Base for intent services that each handle one file in the app's files folder on the
 * IntentService worker thread. onHandleIntent resolves the file named in the intent and hands it
 * to handleFile. Subclasses report through send(), which broadcasts inside the app under a prefix
 * built from the service name. onDestroy raises the cancelled flag so work still running can stop.
 */
package com.mivorio.dev137436.app217046;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.File;

/**
 * What AudioCacheSaver and AudioCacheLoader share: the file EXTRA_FILENAME in the app's files
 * folder, the cancel flag set when the service is stopped, and the result broadcast
 * "com.mivorio.dev137436.app217046.&lt;service name&gt;.broadcast.&lt;result&gt;" with
 * EXTRA_FILENAME, as AudioCacheService's receivers expect.
 */
abstract class CacheFileService extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev137436.app217046.extra.FILENAME";
    static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev137436.app217046.extra.AUDIO_CACHE";

    private final String broadcastPrefix;
    /**
     * Volatile because onDestroy writes it on the main thread while handleFile runs on the worker
     * thread and may read it.
     */
    volatile boolean cancelled;

    CacheFileService(String name) {
        super(name);
        // For a service named Saver, the prefix is
        // com.mivorio.dev137436.app217046.Saver.broadcast., and a SAVED result goes out as that
        // prefix followed by SAVED.
        broadcastPrefix = "com.mivorio.dev137436.app217046." + name + ".broadcast.";
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy() so work still running on the worker thread sees it as soon
        // as possible.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // AtomicFile lets subclasses write through a backup, so a write cut short leaves the
        // previous content readable.
        handleFile(intent, fileName, new AtomicFile(new File(getFilesDir(), fileName)));
    }

    /** Does the service's work on the file and sends its result with send(). */
    abstract void handleFile(Intent intent, String fileName, AtomicFile file);

    /** Broadcasts the result (SAVED, LOADED, CANCELLED, ERROR), with the map when one is given. */
    final void send(final String result, final String fileName, final AudioCacheMap map) {
        final Intent broadcast = new Intent(broadcastPrefix + result);
        // Every category on an intent must appear in a receiver's filter, so the receiving filters
        // must list CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // AudioCacheService's receivers are not exported; the package keeps this broadcast inside
        // the app.
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        if (map != null) {
            // Only attached when a map is given, so receivers must handle results that carry no
            // map.
            broadcast.putExtra(EXTRA_AUDIO_CACHE, map);
        }
        sendBroadcast(broadcast);
    }
}
