/*
 * A plain, parcelable description of one playlist entry, together with the SourceType rules that
 * classify it. SourceType.parse accepts the type names case-insensitively and otherwise falls back
 * to guess, which decides from the uri text alone. The item's helpers then gate what the player
 * and the cache may do with it. Identity for playback is isSameAs, which compares uri, type and
 * title; equals is not overridden, so it stays object identity.
 */
package com.mivorio.dev137436.app217046;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One entry of a playlist: a live Shoutcast stream, a remote audio file, an audio file in the
 * app's assets (its uri is relative to the playlist's audioFolder), or a remote M3U/PLS playlist
 * that PlaylistExpander replaces by the entries it lists.
 */
public class AudioItem implements Parcelable {

    /**
     * Where an item's audio comes from. The names in lower case are the strings used in the
     * <Name>_track_types resource arrays.
     */
    public enum SourceType {
        /**
         * Parcels and resources use name(), so renaming a constant breaks parcelled data and
         * resource strings, while reordering the constants does not.
         */
        SHOUTCAST, FILE, ASSET, M3U, PLS;

        public boolean isLiveStream() {
            return this == SHOUTCAST;
        }

        public boolean isRemotePlaylist() {
            return this == M3U || this == PLS;
        }

        /**
         * Parses a track type string ("shoutcast", "file", "asset", "m3u", "pls"). A blank or
         * unknown type is guessed from the uri.
         */
        public static SourceType parse(String type, String uri) {
            if (type != null) {
                // trim lets " File " match FILE, and equalsIgnoreCase covers the lower-case
                // resource strings.
                String name = type.trim();
                for (SourceType value : values()) {
                    if (value.name().equalsIgnoreCase(name)) {
                        return value;
                    }
                }
            }
            // A null type also reaches this line, and then only the uri decides.
            return guess(uri);
        }

        /**
         * .m3u/.m3u8 and .pls are remote playlists; an http(s) uri whose path ends in a segment
         * without a file extension (as /stream) is a live stream, any other http(s) uri a file;
         * anything else is an asset name.
         */
        public static SourceType guess(String uri) {
            // A null uri becomes "", which is not http(s), so it is guessed as ASSET.
            String lower = uri != null ? uri.toLowerCase() : "";
            if (lower.endsWith(".m3u") || lower.endsWith(".m3u8")) {
                return M3U;
            }
            if (lower.endsWith(".pls")) {
                return PLS;
            }
            if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
                return ASSET;
            }
            boolean hasPath = lower.indexOf('/', lower.indexOf("//") + 2) >= 0;
            return hasPath && lower.substring(lower.lastIndexOf('/') + 1).contains(".") ? FILE : SHOUTCAST;
        }
    }

    /**
     * Shared by empty(). Its fields are public and mutable, so callers must not assign to them.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", SourceType.FILE);

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public SourceType sourceType;

    public AudioItem(String title, String uri, String description, SourceType sourceType) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.sourceType = sourceType;
    }

    /**
     * The field order must match writeToParcel exactly. sourceType travels as its name and is
     * rebuilt with valueOf.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        uri = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        sourceType = SourceType.valueOf(in.readString());
    }

    /**
     * The shared stand-in for "no item"; it matches no playlist entry.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe isSameAs: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // When both are null, a == b is true; when only one is null, it is false.
            return a == b;
        }
        return a.isSameAs(b);
    }

    /**
     * Same source: equal uri, type and title.
     */
    public boolean isSameAs(AudioItem other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // description, artist, album and year are ignored, so metadata filled in later does not
        // change identity. TextUtils.equals treats two nulls as equal.
        return TextUtils.equals(uri, other.uri) && sourceType == other.sourceType
                && TextUtils.equals(title, other.title);
    }

    public boolean isShoutcast() {
        return sourceType == SourceType.SHOUTCAST;
    }

    public boolean isAsset() {
        return sourceType == SourceType.ASSET;
    }

    /**
     * Only remote audio files can be downloaded to the cache.
     */
    public boolean isDownloadable() {
        return sourceType == SourceType.FILE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // name() is called on sourceType, so an item must have one before it is parcelled.
        dest.writeString(sourceType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
