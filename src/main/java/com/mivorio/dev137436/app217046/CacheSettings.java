/*
 * Resolves the audio cache folder under the external storage root and answers whether it can be
 * written or read. Each check resolves the folder again and tests it on disk, so a storage change
 * shows up on the next call. Downloads depend on the write check, and file verification depends on
 * the read check.
 */
package com.mivorio.dev137436.app217046;

import android.os.Environment;

import java.io.File;

/**
 * Where the audio cache lives and what may be done with it. The cache is the app's own cache
 * folder on external storage (Android/data/&lt;package&gt;/cache/audio), which the app reaches
 * without any storage permission from API 19 on.
 */
public final class CacheSettings {
    private static final String PACKAGE_NAME = "com.mivorio.dev137436.app217046";

    private CacheSettings() {
    }

    static File getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + PACKAGE_NAME + "/cache/audio");
    }

    /**
     * True when files can be written to the cache directory (created here if it is missing).
     * Unmounted, shared or read-only storage fails this test, whatever its state string says.
     */
    public static boolean isStorageAvailable() {
        final File directory = getCacheDirectory();
        // mkdirs runs only when the folder is missing. canWrite is checked in both cases, so an
        // existing read-only folder returns false.
        return (directory.isDirectory() || directory.mkdirs()) && directory.canWrite();
    }

    /**
     * True when the cached files can be checked on disk. When they cannot, callers treat every
     * cached file as unavailable.
     */
    public static boolean shouldVerifyFiles() {
        final File directory = getCacheDirectory();
        // Unlike isStorageAvailable, this never creates the folder, so a missing folder means
        // nothing can be verified.
        return directory.isDirectory() && directory.canRead();
    }

    /**
     * Queued downloads are restarted only when there is somewhere to write them.
     */
    public static boolean shouldDownloadQueued() {
        // Same test as isStorageAvailable, so it may also create the folder.
        return isStorageAvailable();
    }
}
