/*
 * Names the feed provider's authority, its two tables, their content URIs and their columns, so
 * that provider and clients agree on one set of strings. Feeds and videos form a parent and child
 * pair, linked by the feed row's _id.
 */
package com.mivorio.dev137436.app217046;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Tables and URIs of the feed provider (FeedProvider). A feed row is one channel; its videos
 * point at it through channel_id.
 */
public final class FeedContract {
    public static final String AUTHORITY = "com.mivorio.dev137436.app217046.feeds";
    /**
     * All table URIs are built from this, so changing the authority changes every content URI
     * together.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    private FeedContract() {
    }

    /**
     * Implementing BaseColumns adds _id, which VideosTable.CHANNEL_ID refers to.
     */
    public static final class FeedsTable implements BaseColumns {
        public static final String TABLE_NAME = "feeds";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

        public static final String TITLE = "title";
        /** The feed URL; unique, so one row per feed. */
        public static final String LINK = "link";
        /** DateUtils format; empty while a refresh runs. */
        public static final String LAST_UPDATE = "last_update";

        private FeedsTable() {
        }
    }

    public static final class VideosTable implements BaseColumns {
        public static final String TABLE_NAME = "videos";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

        /** _id of the row in FeedsTable. */
        public static final String CHANNEL_ID = "channel_id";
        public static final String TITLE = "title";
        public static final String VIDEO_ID = "video_id";
        public static final String DESCRIPTION = "description";
        /** Published date in DateUtils format (the feed's own text when it cannot be read). */
        public static final String PUBDATE = "pubdate";
        /** Thumbnail URL. */
        public static final String THUMB = "thumb";
        /** DateUtils format: when YouTubeService last wrote the row. */
        public static final String LAST_UPDATE = "last_update";

        private VideosTable() {
        }
    }
}
