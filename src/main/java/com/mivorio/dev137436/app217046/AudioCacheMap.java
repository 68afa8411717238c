/*
 * Keeps the audio cache as an insertion-ordered map from source URI to CacheItem and answers
 * CacheController queries and updates on it. Reads return new objects or plain values, never the
 * stored entry. Every setter goes through itemFor, which creates the entry on first use and
 * refuses changes on EMPTY or a blank URI. The JSON built by toJson is both the parcel payload and
 * the file form, so fromJson must accept whatever toJson writes.
 */
package com.mivorio.dev137436.app217046;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.mivorio.dev137436.app217046.CacheItem.CacheItemStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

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

    /**
     * A LinkedHashMap keeps insertion order, so toJson writes entries in the order they were first
     * touched and fromJson rebuilds that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * This is set through setListener and read under the lock. Only setStatus ever calls it.
     */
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
        // A missing URI gives CacheItem.empty() rather than null. A present one is handed out as a
        // new CacheItem built from the stored entry, not as the stored object itself.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    @Override
    public final synchronized boolean contains(final String uri) {
        // This is true as soon as any setter has touched the URI, even if nothing is cached yet.
        return items.containsKey(uri);
    }

    @Override
    public final synchronized boolean isCached(final String uri) {
        final CacheItem item = items.get(uri);
        // A known entry counts only if its available flag is set; its status plays no part.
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
        // An unknown URI never gives null here.
        return item != null ? item.filePath : "";
    }

    @Override
    public final String getFileName(final String uri) {
        // This method is not synchronized itself, because getFilePath takes the lock. File.getName
        // strips the directories, so /cache/a.mp3 gives a.mp3.
        return new File(getFilePath(uri)).getName();
    }

    @Override
    public final String getCacheDirectory() {
        // The directory is read from CacheSettings on every call rather than stored in the map, so
        // it is not part of the JSON or the parcel.
        return CacheSettings.getCacheDirectory().getAbsolutePath();
    }

    /**
     * The cache directory plus a name made of a hash of the whole URI, so that different URIs never
     * share a file, and the extension of the URI's file name. The same URI always gives the same
     * path.
     */
    @Override
    public final String generateFilePath(final String uri) {
        final String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        // nameUUIDFromBytes builds a type-3, MD5-based UUID, so the name is 36 characters long and
        // the same for the same bytes. Because the whole URI is hashed, two servers' song.mp3 get
        // different names.
        final String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8))
                + (extension.length() > 0 ? "." + extension.toLowerCase(Locale.ROOT) : "");
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    @Override
    public final synchronized void setProgress(final String uri, final int progress) {
        // The entry is created if missing, so progress can be set before any status.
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
            // An unchanged status returns early, so the listener never hears a repeat. A null
            // status is never stored, which keeps toJson's status.name() working.
            if (item == null || status == null || item.status == status) {
                return;
            }
            item.status = status;
            // The listener is captured under the lock, so a concurrent setListener cannot swap it
            // between the change and the call.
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
            item.filePath = path;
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
        // Guarding EMPTY here makes every setter a no-op on the shared instance, so the constant
        // never gains entries. A null or empty URI never becomes a key.
        if (this == EMPTY || uri == null || uri.length() == 0) {
            return null;
        }
        CacheItem item = items.get(uri);
        if (item == null) {
            // The new entry is stored before the caller edits it, so the caller's edit lands in
            // the map.
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    //region JSON (the saved form, also carried by the parcel: parcels are not stable across platform versions)
    final synchronized JSONObject toJson() throws JSONException {
        // Each entry becomes an object holding uri, status, available, filePath and progress. The
        // key travels inside the object, and the array keeps the map's order.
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
        return new JSONObject().put("items", array);
    }

    static AudioCacheMap fromJson(final JSONObject json) throws JSONException {
        final AudioCacheMap map = new AudioCacheMap();
        // Missing keys or wrong types throw JSONException. The loader reports that as ERROR, and
        // the parcel creator turns it into BadParcelableException.
        final JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            final JSONObject entry = array.getJSONObject(i);
            final CacheItemStatus status;
            try {
                // valueOf throws IllegalArgumentException for a name that is not a CacheItemStatus
                // constant. Turning it into JSONException leaves callers a single exception type
                // to handle.
                status = CacheItemStatus.valueOf(entry.getString("status"));
            } catch (IllegalArgumentException ex) {
                throw new JSONException("Unknown status " + entry.getString("status"));
            }
            // Entries go straight into items, bypassing itemFor. A uri that appears twice in the
            // array keeps the later values but the earlier position, because re-putting a
            // LinkedHashMap key does not move it.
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
            // writeToParcel is not synchronized itself, but toJson is, so the snapshot is taken
            // under the lock.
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
                // Parsing errors surface as BadParcelableException, the platform's exception for a
                // parcel that cannot be rebuilt.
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
