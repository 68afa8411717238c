/*
 * Holds four tag strings that read pulls from a MediaMetadataRetriever. The constructor trims each
 * value and turns null, which extractMetadata returns for an absent tag, into an empty string.
 */
package com.mivorio.dev137436.app217046;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file as MediaMetadataRetriever reads them. A missing tag is "", never null.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    /** A file without (readable) tags. */
    TrackInfo() {
        // All four are passed as null, so every field becomes "", the value the metadata tasks
        // hand out when reading fails.
        this(null, null, null, null);
    }

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title != null ? title.trim() : "";
        this.artist = artist != null ? artist.trim() : "";
        this.album = album != null ? album.trim() : "";
        this.year = year != null ? year.trim() : "";
    }

    /** Reads the tags of the retriever's data source. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
