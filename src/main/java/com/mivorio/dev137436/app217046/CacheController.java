/*
 * Declares a cache store keyed by source URI strings, which callers can read and update without
 * knowing which implementation holds it. Readers ask for an entry or for one of its fields.
 * Writers change status, progress, availability or file path, and the registered CacheListener
 * hears each status change. generateFilePath says where a download should be written, and
 * setFilePath records where it went.
 */
package com.mivorio.dev137436.app217046;

import com.mivorio.dev137436.app217046.CacheItem.CacheItemStatus;

/**
 * The audio cache as AudioCacheService and AudioCacheMap both offer it: one entry per source URI,
 * with the status, availability, progress and local path of its cached file.
 */
public interface CacheController {

    /**
     * Told about every status change of an entry.
     */
    interface CacheListener {
        void onStatusChanged(String uri, CacheItemStatus status);
    }

    void setListener(CacheListener listener);

    /** The entry for the URI, or CacheItem.empty() when there is none. */
    CacheItem getCacheItem(String uri);

    /**
     * True for any entry, whatever its status; isCached additionally needs the file downloaded.
     */
    boolean contains(String uri);

    /** True when the entry exists and its file has been downloaded. */
    boolean isCached(String uri);

    CacheItemStatus getStatus(String uri);

    /** The recorded path of the cached file, "" when none is recorded. */
    String getFilePath(String uri);

    /** The name of the cached file (no directory). */
    String getFileName(String uri);

    String getCacheDirectory();

    /** A stable path under the cache directory for the URI's file. */
    String generateFilePath(String uri);

    void setProgress(String uri, int progress);

    /**
     * Changes progress and status in one call instead of calling setProgress and then setStatus.
     */
    void setProgressStatus(String uri, int progress, CacheItemStatus status);

    void setStatus(String uri, CacheItemStatus status);

    void setFilePath(String uri, String path);

    void setAvailable(String uri, boolean available);
}
