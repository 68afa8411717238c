package com.mivorio.dev137436.app217046;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev137436.app217046.CacheItem.CacheItemStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache itself: source URI to CacheItem. Its files live in CacheSettings' cache
 * directory. It travels between AudioCacheService and the saver/loader services as a parcel and
 * is stored on disk as JSON.
 *
 * Methods are synchronized because the screens' sync tasks change entries off the main thread;
 * the listener is called outside the lock.
 */
public class AudioCacheMap implements CacheController, Parcelable {
    /** Stands for "no map"; it ignores every change. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private static final int FORMAT_VERSION = 1;
    private static final int MAX_NAME_LENGTH = 40;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    @Override
    public final synchronized void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final synchronized CacheItem getCacheItem(final String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    @Override
    public final synchronized boolean contains(final String uri) {
        return items.containsKey(uri);
    }

    @Override
    public final synchronized boolean isCached(final String uri) {
        final CacheItem item = items.get(uri);
        return item != null && item.available;
    }

    @Override
    public final synchronized CacheItemStatus getStatus(final String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItemStatus.NONE;
    }

    @Override
    public final synchronized String getFilePath(final String uri) {
        final CacheItem item = items.get(uri);
        return item != null && item.filePath != null ? item.filePath : "";
    }

    /**
     * The name of the recorded file, or of the file generateFilePath would give when none is
     * recorded yet.
     */
    @Override
    public final String getFileName(final String uri) {
        final String path = getFilePath(uri);
        return new File(path.length() > 0 ? path : generateFilePath(uri)).getName();
    }

    @Override
    public final String getCacheDirectory() {
        return CacheSettings.getCacheDirectory().getAbsolutePath();
    }

    /**
     * The cache directory plus a name made of the URI's last path segment (reduced to safe
     * characters), a hash of the whole URI so that different URIs never share a file, and the
     * URI's extension. The same URI always gives the same path.
     */
    @Override
    public final String generateFilePath(final String uri) {
        final String source = uri != null ? uri : "";
        String segment = source;
        final int end = indexOfAny(segment, '?', '#');
        if (end >= 0) {
            segment = segment.substring(0, end);
        }
        segment = segment.substring(segment.lastIndexOf('/') + 1);

        String extension = "";
        final int dot = segment.lastIndexOf('.');
        if (dot > 0 && segment.length() - dot <= 6 && segment.substring(dot + 1).matches("[A-Za-z0-9]+")) {
            extension = segment.substring(dot).toLowerCase(Locale.ROOT);
            segment = segment.substring(0, dot);
        }
        String base = segment.replaceAll("[^A-Za-z0-9_-]+", "_");
        if (base.length() > MAX_NAME_LENGTH) {
            base = base.substring(0, MAX_NAME_LENGTH);
        }
        final String name = (base.length() > 0 ? base + "-" : "") + hash(source) + extension;
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    @Override
    public final synchronized void setProgress(final String uri, final int progress) {
        final CacheItem item = itemFor(uri);
        if (item != null) {
            item.progress = progress;
        }
    }

    @Override
    public final void setProgressStatus(final String uri, final int progress, final CacheItemStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /** The listener hears of real changes only, and outside the lock. */
    @Override
    public final void setStatus(final String uri, final CacheItemStatus status) {
        final CacheListener toTell;
        synchronized (this) {
            final CacheItem item = itemFor(uri);
            if (item == null || status == null || item.status == status) {
                return;
            }
            item.status = status;
            toTell = listener;
        }
        if (toTell != null) {
            toTell.onStatusChanged(uri, status);
        }
    }

    @Override
    public final synchronized void setFilePath(final String uri, final String path) {
        final CacheItem item = itemFor(uri);
        if (item != null) {
            item.filePath = path != null ? path : "";
        }
    }

    @Override
    public final synchronized void setAvailable(final String uri, final boolean available) {
        final CacheItem item = itemFor(uri);
        if (item != null) {
            item.available = available;
        }
    }

    /** The entry to change, created when missing; null for EMPTY or a missing URI. */
    private CacheItem itemFor(final String uri) {
        if (this == EMPTY || uri == null || uri.length() == 0) {
            return null;
        }
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    private static int indexOfAny(final String text, final char first, final char second) {
        final int a = text.indexOf(first);
        final int b = text.indexOf(second);
        return a < 0 ? b : (b < 0 ? a : Math.min(a, b));
    }

    private static String hash(final String text) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                hex.append(Character.forDigit((digest[i] >> 4) & 0xf, 16))
                        .append(Character.forDigit(digest[i] & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform has SHA-1.
            throw new IllegalStateException(ex);
        }
    }

    //region JSON (the saved form, also carried by the parcel: parcels are not stable across platform versions)
    final synchronized JSONObject toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("status", item.status.name())
                    .put("available", item.available)
                    .put("filePath", item.filePath)
                    .put("progress", item.progress));
        }
        return new JSONObject().put("version", FORMAT_VERSION).put("items", array);
    }

    static AudioCacheMap fromJson(final JSONObject json) throws JSONException {
        final int version = json.getInt("version");
        if (version != FORMAT_VERSION) {
            throw new JSONException("Unknown cache format version " + version);
        }
        final AudioCacheMap map = new AudioCacheMap();
        final JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            final JSONObject entry = array.getJSONObject(i);
            final CacheItemStatus status;
            try {
                status = CacheItemStatus.valueOf(entry.getString("status"));
            } catch (IllegalArgumentException ex) {
                throw new JSONException("Unknown status " + entry.getString("status"));
            }
            map.items.put(entry.getString("uri"), new CacheItem(
                    status,
                    entry.getBoolean("available"),
                    entry.getString("filePath"),
                    entry.getInt("progress")));
        }
        return map;
    }
    //endregion

    //region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        try {
            dest.writeString(toJson().toString());
        } catch (JSONException ex) {
            // Only strings, booleans and ints are put, which JSON always takes.
            throw new IllegalStateException(ex);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel source) {
            try {
                return fromJson(new JSONObject(source.readString()));
            } catch (JSONException ex) {
                throw new BadParcelableException(ex);
            }
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
    //endregion
}
