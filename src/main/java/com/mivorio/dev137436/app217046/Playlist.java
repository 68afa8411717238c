/*
 * Holds the list of tracks a player walks through and the one index that moves along it, and
 * builds and saves such lists. moveNext and movePrevious read repeatMode and shuffleMode. Under
 * shuffle they record each index they leave in shuffleHistory, so going back retraces the random
 * path. These methods and the index accessors lock on the instance. PlaylistExpander turns
 * parallel string arrays into items, fetching and parsing M3U or PLS text for remote entries, and
 * its build() gives a Playlist that carries the expander's modes. PlaylistLoader writes and reads
 * one playlist as JSON with its save time, and reports its progress as a LoadState.
 */
package com.mivorio.dev137436.app217046;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of AudioItems with a current index that moves with repeat and shuffle applied.
 * The activities and AudioService share one instance; the PlaylistManagers build new ones on
 * their worker thread (PlaylistExpander) and save/load them as JSON (PlaylistLoader).
 */
public class Playlist {

    /**
     * SHUFFLE makes moveNext take a random index that has not been played, through pickShuffled.
     * SEQUENTIAL steps by one.
     */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * Only ALL_TRACKS lets the index wrap past either end. ONE_TRACK matters only to moveNext when
     * it is given TRACK_ENDED.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Why the playlist advances: MANUAL (Next pressed) or TRACK_ENDED (ONE_TRACK repeats it).
     */
    public enum AdvanceReason {
        MANUAL, TRACK_ENDED
    }

    public enum ExpandPolicy {
        AUTOMATIC
    }

    /**
     * Folder under src/main/assets holding the "asset" items.
     */
    public static final String DEFAULT_AUDIO_FOLDER = "audio";

    private static final String TAG = "Playlist";

    /**
     * It is static and weak: it points at whichever instance last changed its index, for logState,
     * without keeping that instance reachable. It is written under each instance's own lock, so
     * volatile is what makes the latest write visible to logState.
     */
    private static volatile WeakReference<Playlist> lastChanged = new WeakReference<Playlist>(null);

    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public String audioFolder = DEFAULT_AUDIO_FOLDER;
    /**
     * The modes are public and written without the lock. volatile lets a moveNext on another
     * thread see the latest value.
     */
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Fixed at construction, so only the index and the shuffle round need the lock.
     */
    private final ArrayList<AudioItem> items;
    /**
     * This is -1 exactly when the list is empty, and otherwise always within 0..size-1, because
     * every write is either range-checked or computed within range.
     */
    private int currentIndex;
    /**
     * Indices played in the current shuffle round, oldest first; movePrevious walks back along it.
     */
    private final ArrayList<Integer> shuffleHistory = new ArrayList<Integer>();
    /**
     * It is unseeded, so the shuffle order differs from run to run.
     */
    private final Random random = new Random();

    public Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        // The items are copied into a new list, so later changes to the caller's list do not reach
        // the playlist. A null list is treated as empty.
        this.items = items != null ? new ArrayList<AudioItem>(items) : new ArrayList<AudioItem>();
        currentIndex = this.items.isEmpty() ? -1 : 0;
    }

    public int size() {
        return items.size();
    }

    /**
     * Not synchronized: items never changes size after construction.
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized boolean isCurrentIndex(int index) {
        // -1 is excluded explicitly, because on an empty playlist currentIndex is also -1 and
        // would otherwise match.
        return index != -1 && index == currentIndex;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Indices outside the list are ignored.
     */
    public synchronized void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
            // An in-range index is recorded in lastChanged even when it equals the current one.
            lastChanged = new WeakReference<Playlist>(this);
        }
    }

    public AudioItem getItem(int index) {
        // Gives null for any index out of range, including -1, so getCurrentItem on an empty list
        // gives null.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized AudioItem getCurrentItem() {
        // Synchronized so that currentIndex is read under the same lock that moveNext writes it
        // with.
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        // Compares with AudioItem.isSameAs rather than equals. The first match wins, so duplicates
        // report the earliest index.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // An exact string match on uri. A null uri matches nothing and gives -1.
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Moves to the next item: with shuffle a random item not yet played in this round, otherwise
     * the following one. At the end of the list (or round) it wraps only under ALL_TRACKS, else the
     * index stays. A track that ended (TRACK_ENDED) under ONE_TRACK stays current. Returns false
     * when the index did not move (and the track is not to be repeated).
     */
    public synchronized boolean moveNext(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // This is checked before shuffle or bounds, so a track that ended under ONE_TRACK gives
        // true with the index and shuffleHistory untouched. A MANUAL advance skips this check and
        // moves normally.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }

        int next;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            next = pickShuffled();
            if (next == -1) {
                return false;
            }
            // The index is recorded only after a pick succeeded, so a failed pick leaves the round
            // unchanged. movePrevious pops this entry back.
            shuffleHistory.add(currentIndex);
        } else {
            next = currentIndex + 1;
            // Example with size 3 at index 2: next is 3. Under OFF or ONE_TRACK this returns false
            // and the index stays at 2. Under ALL_TRACKS it becomes 0.
            if (next >= size) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                next = 0;
            }
        }
        currentIndex = next;
        lastChanged = new WeakReference<Playlist>(this);
        return true;
    }

    /**
     * Moves back: with shuffle to the item played before, otherwise to the preceding one, wrapping
     * to the last only under ALL_TRACKS. Returns false when the index did not move.
     */
    public synchronized boolean movePrevious() {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        int previous;
        // Under shuffle the last recorded index is popped, so repeated presses retrace the random
        // order. Once the history is empty it falls back to the preceding index, as in SEQUENTIAL.
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffleHistory.isEmpty()) {
            previous = shuffleHistory.remove(shuffleHistory.size() - 1);
        } else {
            previous = currentIndex - 1;
            // Example with size 3 at index 0: previous is -1, which gives false unless the mode is
            // ALL_TRACKS, where it becomes 2.
            if (previous < 0) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                previous = size - 1;
            }
        }
        currentIndex = previous;
        lastChanged = new WeakReference<Playlist>(this);
        return true;
    }

    /**
     * A random index not played in this shuffle round and not the current one; a new round starts
     * under ALL_TRACKS when all were played. -1 when the round is over.
     */
    private int pickShuffled() {
        int size = items.size();
        ArrayList<Integer> candidates = new ArrayList<Integer>();
        // The candidates are rebuilt on every call by checking each index against the history, so
        // the cost grows with the list size times the history length.
        for (int i = 0; i < size; i++) {
            if (i != currentIndex && !shuffleHistory.contains(i)) {
                candidates.add(i);
            }
        }
        // This is empty when every other index was played this round, or when the list has a
        // single item.
        if (candidates.isEmpty()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            // A new round forgets the history, so movePrevious can no longer step back into the
            // round before.
            shuffleHistory.clear();
            for (int i = 0; i < size; i++) {
                // The current index is left out so the new round does not begin by repeating it.
                // With a single item it is the only choice. Example: size 3, current 1, all
                // played, so the candidates become 0 and 2.
                if (i != currentIndex || size == 1) {
                    candidates.add(i);
                }
            }
        }
        // The bound passed to nextInt is never 0: moveNext calls this only on a non-empty list,
        // and both paths leave candidates non-empty.
        return candidates.get(random.nextInt(candidates.size()));
    }

    /**
     * Same content: same id and the same items in the same order (current index and modes may
     * differ).
     */
    public boolean isSamePlaylist(Playlist other) {
        // TextUtils.equals counts two null ids as equal. Title and the other metadata fields are
        // not compared.
        if (other == null || !TextUtils.equals(id, other.id) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The very same instance (not just the same content).
     */
    public boolean isIdentical(Playlist other) {
        return other == this;
    }

    /**
     * Logs the playlist whose current index changed last (debug aid).
     */
    public static void logState() {
        Playlist playlist = lastChanged.get();
        if (playlist == null) {
            Log.d(TAG, "no playlist has moved yet");
        } else {
            Log.d(TAG, playlist.toString());
        }
    }

    @Override
    public synchronized String toString() {
        return "Playlist[" + id + " \"" + title + "\" " + currentIndex + "/" + items.size()
                + " " + shuffleMode + " " + repeatMode + " " + playbackState + "]";
    }

    /**
     * True when any entry of the arrays is a remote playlist (type "m3u" or "pls", or, with no
     * type, a file ending .m3u/.pls).
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            // files drives the loop. A types array shorter than files passes null, so
            // SourceType.parse decides from the file name alone, and extra types are ignored.
            if (AudioItem.SourceType.parse(i < types.length ? types[i] : null, files[i]).isRemotePlaylist()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves a playlist with its save time as JSON in the app's files directory, and reads it back.
     * A loader is used for one read or one write.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING, RUNNING, COMPLETED, FAILED, CANCELLED
        }

        /**
         * volatile so that a poll from another thread sees the latest state.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the file was written (System.currentTimeMillis()); set by writeFile and readFile.
         */
        public long savedAtMillis;

        /**
         * The playlist to write, or the one read.
         */
        private Playlist playlist;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Writes {"savedAtMillis": ..., "playlist": {...}} to filename.
         */
        public void writeFile(Context context, String filename) throws IOException {
            // writeFile and readFile both set RUNNING first and end in COMPLETED or FAILED.
            // Nothing in the loader sets CANCELLED.
            state = LoadState.RUNNING;
            // The time is taken before writing but stored in savedAtMillis only after the file
            // closes without error, so a failed write keeps the earlier value.
            long now = System.currentTimeMillis();
            try {
                OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
                try {
                    // The whole JSON text is built in memory and written as UTF-8 bytes in one
                    // call.
                    out.write(new JSONObject().put("savedAtMillis", now).put("playlist", toJson(playlist))
                            .toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException | IOException e) {
                state = LoadState.FAILED;
                // JSONException is wrapped so that callers only ever see an IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            savedAtMillis = now;
            state = LoadState.COMPLETED;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a saved playlist leaves
         * the loader FAILED without throwing.
         */
        public void readFile(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject root = new JSONObject(HttpDownloader.readText(
                        new FileInputStream(new File(context.getFilesDir(), filename)), Integer.MAX_VALUE));
                // If savedAtMillis reads but playlist does not, savedAtMillis keeps the new value
                // while playlist keeps its old one.
                savedAtMillis = root.getLong("savedAtMillis");
                playlist = fromJson(root.getJSONObject("playlist"));
                state = LoadState.COMPLETED;
            } catch (JSONException e) {
                e.printStackTrace();
                state = LoadState.FAILED;
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /**
         * The playlist read by readFile, or null when none was read.
         */
        public Playlist createPlaylist(Context context) {
            // Returns the field as it stands. For a loader built with a playlist and never read,
            // that is the playlist that was passed in.
            return playlist;
        }

        /**
         * The modes are not kept: the screens set them on every loaded playlist.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            // currentIndex is saved as it is, so an empty list saves -1.
            JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                    .put("author", playlist.author).put("link", playlist.link)
                    .put("currentIndex", playlist.getCurrentIndex());
            JSONArray array = new JSONArray();
            for (AudioItem item : playlist.items) {
                // The type is stored by its enum name and read back through SourceType.parse
                // together with the uri.
                array.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year)
                        .put("type", item.sourceType.name()));
            }
            return json.put("items", array);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            ArrayList<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject itemJson = array.getJSONObject(i);
                // JSONObject.put with a null value drops the key, so fields that were null when
                // written are absent here and come back as null through the fallback.
                String uri = itemJson.optString("uri", null);
                AudioItem item = new AudioItem(itemJson.optString("title", null), uri,
                        itemJson.optString("description", null),
                        AudioItem.SourceType.parse(itemJson.optString("type", null), uri));
                item.artist = itemJson.optString("artist", null);
                item.album = itemJson.optString("album", null);
                item.year = itemJson.optString("year", null);
                items.add(item);
            }
            // The constructor copies the items and starts at 0, or at -1 when the list is empty,
            // before the saved index is applied.
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), items);
            playlist.description = json.optString("description", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.author = json.optString("author", null);
            playlist.link = json.optString("link", null);
            // setCurrentIndex ignores a saved index outside the restored list, so such a value
            // leaves the constructor's 0 or -1. A valid index also records this playlist in
            // lastChanged.
            playlist.setCurrentIndex(json.optInt("currentIndex", 0));
            return playlist;
        }
    }

    /**
     * Builds a playlist from the four parallel resource arrays (files, titles, descriptions,
     * types). expand() replaces each remote playlist entry (M3U or PLS, fetched over HTTP) by the
     * entries it lists. Runs on the caller's thread; cancel() may be called from another one.
     */
    public static class PlaylistExpander {
        /**
         * Timeouts in milliseconds, passed to HttpDownloader.newConnection for each remote
         * playlist fetch.
         */
        private static final int CONNECT_TIMEOUT_MILLIS = 15000;
        private static final int READ_TIMEOUT_MILLIS = 30000;

        /**
         * Becomes the id of the built playlist.
         */
        public String storageKey;
        public String title;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String ownerClassName;
        public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        /**
         * expand fills this list and each build() copies it. expand clears it first so that a
         * rerun does not append.
         */
        private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * This is set only while fetch runs, so that cancel() can disconnect it from another
         * thread. volatile carries it between the threads.
         */
        private volatile HttpURLConnection connection;

        /**
         * Titled after the screen.
         */
        public PlaylistExpander(Activity activity) {
            title = String.valueOf(activity.getTitle());
        }

        public PlaylistExpander(String storageKey, String title) {
            this.storageKey = storageKey;
            this.title = title;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        /**
         * Stops a running expand; a fetch under way is disconnected.
         */
        public void cancel() {
            // The state is set before disconnecting so that expand's catch sees CANCELLED and does
            // not turn the aborted fetch into FAILED.
            state = PlaylistLoader.LoadState.CANCELLED;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        /**
         * Takes the entries of the arrays; the screens call it only for a list with no remote
         * playlist (Playlist.isExpandable false), so nothing is fetched.
         */
        public PlaylistExpander loadFromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Fetches every remote playlist entry and puts the entries it lists in its place; other
         * entries are kept. Any fetch that fails leaves the expander FAILED (build() then gives
         * null), so a half-expanded list is never built.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // A cancel that comes before expand starts wins: the state stays CANCELLED and nothing
            // is loaded.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoadState.RUNNING;
            items.clear();
            try {
                // Cancellation is checked between entries, so it stops after the current one.
                // Entries already added stay in items, but build() returns null anyway.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    String file = files[i];
                    // at() gives null for an index past the end of an array, or for a null array,
                    // so titles, descriptions and types may be shorter than files.
                    AudioItem.SourceType type = AudioItem.SourceType.parse(at(types, i), file);
                    if (type.isRemotePlaylist()) {
                        fetchEntries(file, type, at(titles, i), at(descriptions, i));
                    } else {
                        items.add(new AudioItem(at(titles, i), file, at(descriptions, i), type));
                    }
                }
            } catch (IOException | RuntimeException e) {
                // A RuntimeException: a connection torn down by cancel().
                if (!isCancelled()) {
                    e.printStackTrace();
                    state = PlaylistLoader.LoadState.FAILED;
                }
            }
            // Only a state that is still RUNNING becomes COMPLETED, so a cancel that landed after
            // the last fetch keeps CANCELLED.
            if (state == PlaylistLoader.LoadState.RUNNING) {
                state = PlaylistLoader.LoadState.COMPLETED;
            }
            return this;
        }

        /**
         * The playlist (no items before loadFromResources or expand), or null after a failed or
         * cancelled expand.
         */
        public Playlist build() {
            if (state == PlaylistLoader.LoadState.FAILED || state == PlaylistLoader.LoadState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(storageKey, title, items);
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            // The modes are copied from the expander, unlike PlaylistLoader, which does not store
            // them.
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /**
         * Adds the entries the remote playlist lists; untitled ones take the playlist entry's
         * title. Nested playlists are skipped.
         */
        private void fetchEntries(String url, AudioItem.SourceType type, String parentTitle,
                String parentDescription) throws IOException {
            String text = fetch(url);
            List<String[]> entries = type == AudioItem.SourceType.PLS ? parsePls(text) : parseM3u(text);
            for (String[] entry : entries) {
                // Each entry is resolved against the playlist's own URL. A relative "a.mp3" takes
                // that URL's directory, while absolute entries pass through. A malformed entry
                // throws MalformedURLException, an IOException, which fails the whole expand.
                String entryUrl = new URL(new URL(url), entry[0]).toString();
                // The type comes from the resolved entry URL, not from the parent's types array.
                AudioItem.SourceType entryType = AudioItem.SourceType.guess(entryUrl);
                // Dropping nested playlists instead of fetching them keeps expansion one level
                // deep, so it cannot loop.
                if (!entryType.isRemotePlaylist()) {
                    items.add(new AudioItem(entry[1] != null ? entry[1] : parentTitle, entryUrl,
                            parentDescription, entryType));
                }
            }
        }

        private String fetch(String url) throws IOException {
            HttpURLConnection http = HttpDownloader.newConnection(url, null, null,
                    CONNECT_TIMEOUT_MILLIS, READ_TIMEOUT_MILLIS);
            // Kept before connecting so cancel() can tear down a connect or read that hangs.
            connection = http;
            try {
                // Checked after the connection is stored: a cancel that ran just before the store
                // found no connection to disconnect, so this check catches it.
                if (isCancelled()) {
                    throw new IOException("Cancelled");
                }
                return HttpDownloader.readText(HttpDownloader.connect(http).getInputStream(), Integer.MAX_VALUE);
            } finally {
                // The connection is always disconnected and cleared, whether the read succeeded,
                // failed or was cancelled.
                http.disconnect();
                connection = null;
            }
        }

        /**
         * Entries as {url, title-or-null}; the title is the text after the comma of the #EXTINF
         * line before the URL.
         */
        private static List<String[]> parseM3u(String text) {
            ArrayList<String[]> entries = new ArrayList<String[]>();
            String pendingTitle = null;
            // Splits on CRLF, CR or LF, so line endings from any platform parse the same way.
            for (String rawLine : text.split("\r\n|\r|\n")) {
                String line = rawLine.trim();
                // The #EXTINF: prefix is matched case-insensitively. A comma cannot sit at index 0
                // after that prefix, so indexOf > 0 only means a comma exists. Example:
                // "#EXTINF:123,Song" gives the title "Song".
                if (line.regionMatches(true, 0, "#EXTINF:", 0, 8) && line.indexOf(',') > 0) {
                    String title = line.substring(line.indexOf(',') + 1).trim();
                    pendingTitle = title.length() > 0 ? title : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    entries.add(new String[]{line, pendingTitle});
                    // A title applies only to the next URL line.
                    pendingTitle = null;
                }
            }
            return entries;
        }

        /**
         * Entries as {url, title-or-null} from FileN / TitleN keys, in order of N.
         */
        private static List<String[]> parsePls(String text) {
            TreeMap<Integer, String[]> byNumber = new TreeMap<Integer, String[]>();
            // (?i) makes File/Title match in any case, and (?m) anchors each line. The lazy value
            // group plus the trailing [ \t]* trims spaces and tabs. Other keys, such as
            // NumberOfEntries, are ignored.
            Matcher line = Pattern.compile("(?im)^[ \\t]*(file|title)(\\d{1,9})[ \\t]*=[ \\t]*(.*?)[ \\t]*$").matcher(text);
            while (line.find()) {
                // The number has at most nine digits, so it stays below 2^31 and parseInt cannot
                // overflow.
                int number = Integer.parseInt(line.group(2));
                String[] entry = byNumber.get(number);
                if (entry == null) {
                    entry = new String[2];
                    byNumber.put(number, entry);
                }
                // A later line with the same key and number overwrites the earlier one. An empty
                // value is stored as null.
                entry[line.group(1).equalsIgnoreCase("file") ? 0 : 1] = line.group(3).isEmpty() ? null : line.group(3);
            }
            ArrayList<String[]> entries = new ArrayList<String[]>();
            // TreeMap iterates by number, so File2 comes before File10 whatever the line order. A
            // title that has no File line is dropped.
            for (String[] entry : byNumber.values()) {
                if (entry[0] != null) {
                    entries.add(entry);
                }
            }
            return entries;
        }

        private static String at(String[] array, int index) {
            return array != null && index < array.length ? array[index] : null;
        }
    }
}
