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
    final String genre;

    /** A file without (readable) tags. */
    TrackInfo() {
        this(null, null, null, null, null);
    }

    TrackInfo(String title, String artist, String album, String year, String genre) {
        this.title = title != null ? title.trim() : "";
        this.artist = artist != null ? artist.trim() : "";
        this.album = album != null ? album.trim() : "";
        this.year = year != null ? year.trim() : "";
        this.genre = genre != null ? genre.trim() : "";
    }

    /**
     * Reads the tags of the retriever's data source. The artist falls back to the album artist,
     * the year to the first four digits of the date tag (e.g. "20080101T000000.000Z" gives "2008").
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist == null || artist.trim().length() == 0) {
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null || year.trim().length() == 0) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            year = (date != null && date.matches("\\d{4}.*")) ? date.substring(0, 4) : null;
        }
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                artist,
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                year,
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
    }
}
