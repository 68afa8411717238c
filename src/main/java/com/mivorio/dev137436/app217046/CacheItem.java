/*
 * A mutable record for one cached URI: its status, whether the file is present, the file's path
 * and its progress. empty() and the copy constructor create independent instances that callers can
 * change freely.
 */
package com.mivorio.dev137436.app217046;

/**
 * One entry of the audio cache.
 */
public class CacheItem {

    public enum CacheItemStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Mixes download states with playback states, so one field tracks an entry from queueing
     * through playing.
     */
    public CacheItemStatus status;
    /** True while the downloaded file is in the cache. */
    public boolean available;
    public String filePath;
    /** Download progress in percent. */
    public int progress;

    public CacheItem(CacheItemStatus status, boolean available, String filePath, int progress) {
        this.status = status;
        this.available = available;
        this.filePath = filePath;
        this.progress = progress;
    }

    /**
     * Copies field by field; filePath is an immutable String, so the copy shares no state that can
     * change with other.
     */
    public CacheItem(CacheItem other) {
        this(other.status, other.available, other.filePath, other.progress);
    }

    /**
     * Returns a new object on every call, so a caller may change it without touching other
     * entries.
     */
    public static CacheItem empty() {
        return new CacheItem(CacheItemStatus.NONE, false, "", 0);
    }
}
