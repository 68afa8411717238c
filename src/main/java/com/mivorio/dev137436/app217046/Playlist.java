package com.mivorio.dev137436.app217046;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * An ordered list of AudioItems with a current index that moves with repeat and shuffle applied.
 * The activities and AudioService share one instance; the PlaylistManagers build new ones on
 * their worker thread (PlaylistExpander) and save/load them as JSON (PlaylistLoader).
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Why the playlist advances: MANUAL (Next pressed), TRACK_ENDED (the track played to its end:
     * ONE_TRACK repeats it), ERROR (the track could not play: moves on, never repeats it).
     */
    public enum AdvanceReason {
        MANUAL, TRACK_ENDED, ERROR
    }

    /**
     * Whether the remote playlists are expanded by the screen on its own (load, then expand when
     * missing or stale) or only on Refresh. Carried with the playlist and saved with it.
     */
    public enum ExpandPolicy {
        AUTOMATIC, ON_REQUEST
    }

    /**
     * Folder under src/main/assets holding the "asset" items.
     */
    public static final String DEFAULT_AUDIO_FOLDER = "audio";

    private static final String TAG = "Playlist";

    private static volatile WeakReference<Playlist> lastChanged = new WeakReference<Playlist>(null);

    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public String audioFolder = DEFAULT_AUDIO_FOLDER;
    /**
     * The activity that shows this playlist (its class name).
     */
    public String ownerClassName;
    public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final ArrayList<AudioItem> items;
    private int currentIndex;
    /**
     * Indices played in the current shuffle round, oldest first; movePrevious walks back along it.
     */
    private final ArrayList<Integer> shuffleHistory = new ArrayList<Integer>();
    private final Random random = new Random();

    public Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = new ArrayList<AudioItem>();
        if (items != null) {
            for (AudioItem item : items) {
                if (item != null) {
                    this.items.add(item);
                }
            }
        }
        currentIndex = this.items.isEmpty() ? -1 : 0;
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized boolean isCurrentIndex(int index) {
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
            lastChanged = new WeakReference<Playlist>(this);
        }
    }

    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int indexOfUri(String uri) {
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
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && currentIndex != -1) {
            return true;
        }

        int next;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            next = pickShuffled();
            if (next == -1) {
                return false;
            }
            if (currentIndex != -1) {
                shuffleHistory.add(currentIndex);
            }
        } else {
            next = currentIndex + 1;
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
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffleHistory.isEmpty()) {
            previous = shuffleHistory.remove(shuffleHistory.size() - 1);
            if (previous >= size) {
                previous = 0;
            }
        } else {
            previous = currentIndex - 1;
            if (currentIndex == -1) {
                previous = 0;
            } else if (previous < 0) {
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
        for (int i = 0; i < size; i++) {
            if (i != currentIndex && !shuffleHistory.contains(i)) {
                candidates.add(i);
            }
        }
        if (candidates.isEmpty()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            shuffleHistory.clear();
            for (int i = 0; i < size; i++) {
                if (i != currentIndex || size == 1) {
                    candidates.add(i);
                }
            }
        }
        return candidates.get(random.nextInt(candidates.size()));
    }

    /**
     * Same content: same id and the same items in the same order (current index and modes may
     * differ).
     */
    public boolean isSamePlaylist(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        if (!TextUtils.equals(id, other.id)) {
            return false;
        }
        List<AudioItem> mine = snapshot();
        List<AudioItem> theirs = other.snapshot();
        if (mine.size() != theirs.size()) {
            return false;
        }
        for (int i = 0; i < mine.size(); i++) {
            if (!mine.get(i).isSameAs(theirs.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The very same instance (not just the same content).
     */
    public boolean isIdentical(Object other) {
        return other == this;
    }

    private synchronized List<AudioItem> snapshot() {
        return new ArrayList<AudioItem>(items);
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
        int count = Math.max(types.length, files.length);
        for (int i = 0; i < count; i++) {
            String type = i < types.length ? types[i] : null;
            String file = i < files.length ? files[i] : null;
            if (AudioItem.SourceType.parse(type, file).isRemotePlaylist()) {
                return true;
            }
        }
        return false;
    }

    private static String typeName(AudioItem.SourceType type) {
        return type.name().toLowerCase();
    }

    /**
     * Saves a playlist with its save time as JSON in the app's files directory, and reads it back.
     * A loader is used for one read or one write.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING, RUNNING, COMPLETED, FAILED, CANCELLED
        }

        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the file was written (System.currentTimeMillis()); set by writeFile and readFile.
         */
        public long savedAtMillis;

        private final Playlist playlist;
        private JSONObject playlistJson;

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
         * Writes {"savedAtMillis": ..., "playlist": {...}} to a temporary file, then renames it
         * over filename, so a reader never sees half a file.
         */
        public void writeFile(Context context, String filename) throws IOException {
            if (playlist == null) {
                state = LoadState.FAILED;
                throw new IOException("No playlist to write");
            }
            state = LoadState.RUNNING;
            File target = new File(context.getFilesDir(), filename);
            File temp = new File(context.getFilesDir(), filename + ".tmp");
            try {
                long now = System.currentTimeMillis();
                JSONObject root = new JSONObject();
                root.put("savedAtMillis", now);
                root.put("playlist", toJson(playlist));
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(root.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                if (!temp.renameTo(target)) {
                    if (!target.delete() || !temp.renameTo(target)) {
                        throw new IOException("Cannot replace " + target);
                    }
                }
                savedAtMillis = now;
                if (state == LoadState.RUNNING) {
                    state = LoadState.COMPLETED;
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
                temp.delete();
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                temp.delete();
                throw e;
            }
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a saved playlist leaves
         * the loader FAILED without throwing. A cancel before or during the read leaves it
         * CANCELLED.
         */
        public void readFile(Context context, String filename) throws IOException {
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            String text;
            try {
                text = readText(new FileInputStream(new File(context.getFilesDir(), filename)),
                        Charset.forName("UTF-8"), Integer.MAX_VALUE);
            } catch (IOException e) {
                if (state == LoadState.RUNNING) {
                    state = LoadState.FAILED;
                }
                throw e;
            }
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                JSONObject root = new JSONObject(text);
                savedAtMillis = root.getLong("savedAtMillis");
                playlistJson = root.getJSONObject("playlist");
                if (state == LoadState.RUNNING) {
                    state = LoadState.COMPLETED;
                }
            } catch (JSONException e) {
                Log.w(TAG, "Not a saved playlist: " + filename, e);
                playlistJson = null;
                state = LoadState.FAILED;
            }
        }

        /**
         * The playlist read by readFile, or null when none was read. The items' asset folder
         * falls back to the default when the file has none.
         */
        public Playlist createPlaylist(Context context) {
            if (playlistJson == null || state != LoadState.COMPLETED) {
                return null;
            }
            try {
                return fromJson(playlistJson);
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "Bad saved playlist", e);
                return null;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            putString(json, "id", playlist.id);
            putString(json, "title", playlist.title);
            putString(json, "description", playlist.description);
            putString(json, "imageUrl", playlist.imageUrl);
            putString(json, "author", playlist.author);
            putString(json, "link", playlist.link);
            putString(json, "audioFolder", playlist.audioFolder);
            putString(json, "ownerClassName", playlist.ownerClassName);
            json.put("expandPolicy", nameOf(playlist.expandPolicy, ExpandPolicy.AUTOMATIC));
            json.put("shuffleMode", nameOf(playlist.shuffleMode, ShuffleMode.SEQUENTIAL));
            json.put("repeatMode", nameOf(playlist.repeatMode, RepeatMode.OFF));
            JSONArray array = new JSONArray();
            List<AudioItem> items = playlist.snapshot();
            for (AudioItem item : items) {
                JSONObject itemJson = new JSONObject();
                putString(itemJson, "title", item.title);
                putString(itemJson, "uri", item.uri);
                putString(itemJson, "description", item.description);
                putString(itemJson, "artist", item.artist);
                putString(itemJson, "album", item.album);
                putString(itemJson, "year", item.year);
                itemJson.put("type", typeName(item.sourceType));
                array.put(itemJson);
            }
            json.put("items", array);
            json.put("currentIndex", playlist.getCurrentIndex());
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            ArrayList<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject itemJson = array.getJSONObject(i);
                String uri = getString(itemJson, "uri");
                AudioItem item = new AudioItem(getString(itemJson, "title"), uri,
                        getString(itemJson, "description"),
                        AudioItem.SourceType.parse(getString(itemJson, "type"), uri));
                item.artist = getString(itemJson, "artist");
                item.album = getString(itemJson, "album");
                item.year = getString(itemJson, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(getString(json, "id"), getString(json, "title"), items);
            playlist.description = getString(json, "description");
            playlist.imageUrl = getString(json, "imageUrl");
            playlist.author = getString(json, "author");
            playlist.link = getString(json, "link");
            String audioFolder = getString(json, "audioFolder");
            if (audioFolder != null) {
                playlist.audioFolder = audioFolder;
            }
            playlist.ownerClassName = getString(json, "ownerClassName");
            playlist.expandPolicy = ExpandPolicy.valueOf(json.optString("expandPolicy", ExpandPolicy.AUTOMATIC.name()));
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.setCurrentIndex(json.optInt("currentIndex", 0));
            return playlist;
        }

        private static String nameOf(Enum<?> value, Enum<?> fallback) {
            return (value != null ? value : fallback).name();
        }

        private static void putString(JSONObject json, String key, String value) throws JSONException {
            json.put(key, value != null ? value : JSONObject.NULL);
        }

        private static String getString(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }

    /**
     * Builds a playlist from the four parallel resource arrays (files, titles, descriptions,
     * types). expand() replaces each remote playlist entry (M3U or PLS, fetched over HTTP) by the
     * entries it lists; loadFromResources() takes the entries as they are. Runs on the caller's
     * thread; cancel() may be called from another one.
     */
    public static class PlaylistExpander {
        private static final int CONNECT_TIMEOUT_MILLIS = 15000;
        private static final int READ_TIMEOUT_MILLIS = 30000;
        private static final int MAX_PLAYLIST_BYTES = 512 * 1024;
        private static final int MAX_NESTING = 3;

        public String storageKey;
        public String title;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String ownerClassName;
        public String audioFolder = DEFAULT_AUDIO_FOLDER;
        public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
        private volatile HttpURLConnection connection;

        /**
         * Titled after the screen (an Activity's title) or else the app.
         */
        public PlaylistExpander(Context context) {
            if (context instanceof Activity && ((Activity) context).getTitle() != null) {
                title = ((Activity) context).getTitle().toString();
                ownerClassName = context.getClass().getName();
            } else {
                title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            }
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

        public boolean isFailed() {
            return state == PlaylistLoader.LoadState.FAILED;
        }

        /**
         * Stops a running expand; a fetch under way is disconnected.
         */
        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        /**
         * Takes the entries of the arrays as they are (no fetching).
         */
        public PlaylistExpander loadFromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            synchronized (items) {
                items.clear();
                for (int i = 0; i < files.length; i++) {
                    items.add(new AudioItem(at(titles, i), files[i], at(descriptions, i),
                            AudioItem.SourceType.parse(at(types, i), files[i])));
                }
            }
            state = PlaylistLoader.LoadState.COMPLETED;
            return this;
        }

        /**
         * Fetches every remote playlist entry and puts the entries it lists in its place; other
         * entries are kept. Any fetch that fails leaves the expander FAILED (build() then gives
         * null), so a half-expanded list never replaces a good one.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoadState.RUNNING;
            ArrayList<AudioItem> expanded = new ArrayList<AudioItem>();
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    String file = files[i];
                    AudioItem.SourceType type = AudioItem.SourceType.parse(at(types, i), file);
                    if (type.isRemotePlaylist()) {
                        fetchEntries(file, type, at(titles, i), at(descriptions, i), expanded, 0);
                    } else {
                        expanded.add(new AudioItem(at(titles, i), file, at(descriptions, i), type));
                    }
                }
            } catch (IOException | RuntimeException e) {
                // A RuntimeException: a non-HTTP playlist URL, or a connection torn down by cancel().
                if (!isCancelled()) {
                    Log.w(TAG, "Expanding " + storageKey + " failed", e);
                    state = PlaylistLoader.LoadState.FAILED;
                }
            }
            if (state == PlaylistLoader.LoadState.RUNNING) {
                synchronized (items) {
                    items.clear();
                    items.addAll(expanded);
                }
                state = PlaylistLoader.LoadState.COMPLETED;
            }
            return this;
        }

        /**
         * The playlist built so far (no items before loadFromResources or expand), or null after a
         * failed or cancelled expand.
         */
        public Playlist build() {
            if (state == PlaylistLoader.LoadState.FAILED || state == PlaylistLoader.LoadState.CANCELLED) {
                return null;
            }
            Playlist playlist;
            synchronized (items) {
                playlist = new Playlist(storageKey, title, items);
            }
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.ownerClassName = ownerClassName;
            playlist.audioFolder = audioFolder;
            playlist.expandPolicy = expandPolicy;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        private void fetchEntries(String url, AudioItem.SourceType type, String parentTitle,
                String parentDescription, List<AudioItem> out, int depth) throws IOException {
            String text = fetch(url);
            if (isCancelled()) {
                return;
            }
            List<String[]> entries;
            if (text.trim().toLowerCase().startsWith("[playlist]")
                    || (type == AudioItem.SourceType.PLS && !text.trim().startsWith("#"))) {
                entries = parsePls(text);
            } else {
                entries = parseM3u(text);
            }
            int number = 0;
            for (String[] entry : entries) {
                String entryUrl = new URL(new URL(url), entry[0]).toString();
                AudioItem.SourceType entryType = entryTypeOf(entryUrl);
                if (entryType.isRemotePlaylist()) {
                    if (depth < MAX_NESTING) {
                        fetchEntries(entryUrl, entryType, entry[1] != null ? entry[1] : parentTitle,
                                parentDescription, out, depth + 1);
                    }
                    continue;
                }
                number++;
                // Untitled entries are named after the remote playlist entry: "Mix 2".
                String entryTitle = entry[1];
                if (entryTitle == null) {
                    if (parentTitle == null) {
                        entryTitle = entryUrl;
                    } else {
                        entryTitle = entryType.isLiveStream() ? parentTitle : parentTitle + " " + number;
                    }
                }
                out.add(new AudioItem(entryTitle, entryUrl, parentDescription, entryType));
            }
        }

        /**
         * A listed entry is a live stream when its path has no file extension or ends with
         * /stream, else a file (or a nested playlist by its .m3u/.pls extension).
         */
        private static AudioItem.SourceType entryTypeOf(String url) {
            AudioItem.SourceType type = AudioItem.SourceType.guess(url);
            if (type == AudioItem.SourceType.ASSET) {
                String path = url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/]*", "");
                String last = path.substring(path.lastIndexOf('/') + 1);
                type = (path.endsWith("/stream") || !last.contains("."))
                        ? AudioItem.SourceType.SHOUTCAST : AudioItem.SourceType.FILE;
            }
            return type;
        }

        private String fetch(String url) throws IOException {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            connection = http;
            try {
                if (isCancelled()) {
                    throw new IOException("Cancelled");
                }
                http.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                http.setReadTimeout(READ_TIMEOUT_MILLIS);
                http.setInstanceFollowRedirects(true);
                http.setRequestProperty("Accept",
                        "audio/x-mpegurl, audio/mpegurl, audio/x-scpls, text/plain, */*");
                int code = http.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                Charset charset = Charset.forName("UTF-8");
                String contentType = http.getContentType();
                if (contentType != null) {
                    int at = contentType.toLowerCase().indexOf("charset=");
                    if (at >= 0) {
                        try {
                            charset = Charset.forName(contentType.substring(at + 8).replace("\"", "").trim());
                        } catch (IllegalArgumentException e) {
                            // keep UTF-8
                        }
                    }
                }
                return readText(http.getInputStream(), charset, MAX_PLAYLIST_BYTES);
            } finally {
                http.disconnect();
                connection = null;
            }
        }

        /**
         * Entries as {url, title-or-null}; the title comes from the #EXTINF line before the URL.
         */
        static List<String[]> parseM3u(String text) {
            ArrayList<String[]> entries = new ArrayList<String[]>();
            String pendingTitle = null;
            for (String rawLine : text.split("\r\n|\r|\n")) {
                String line = rawLine.trim();
                if (line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                if (line.length() == 0) {
                    continue;
                }
                if (line.startsWith("#")) {
                    if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                        pendingTitle = extinfTitle(line.substring(8));
                    }
                    continue;
                }
                entries.add(new String[]{line, pendingTitle});
                pendingTitle = null;
            }
            return entries;
        }

        /**
         * "#EXTINF:-1 attr="a,b",Title" gives "Title": the text after the first comma outside
         * quotes.
         */
        private static String extinfTitle(String info) {
            boolean quoted = false;
            for (int i = 0; i < info.length(); i++) {
                char c = info.charAt(i);
                if (c == '"') {
                    quoted = !quoted;
                } else if (c == ',' && !quoted) {
                    String title = info.substring(i + 1).trim();
                    return title.length() > 0 ? title : null;
                }
            }
            return null;
        }

        /**
         * Entries as {url, title-or-null} from FileN / TitleN keys, in order of N.
         */
        static List<String[]> parsePls(String text) {
            TreeMap<Integer, String[]> byNumber = new TreeMap<Integer, String[]>();
            for (String rawLine : text.split("\r\n|\r|\n")) {
                String line = rawLine.trim();
                int equals = line.indexOf('=');
                if (equals <= 0) {
                    continue;
                }
                String key = line.substring(0, equals).trim().toLowerCase();
                String value = line.substring(equals + 1).trim();
                int slot;
                String prefix;
                if (key.startsWith("file")) {
                    prefix = "file";
                    slot = 0;
                } else if (key.startsWith("title")) {
                    prefix = "title";
                    slot = 1;
                } else {
                    continue;
                }
                int number;
                try {
                    number = Integer.parseInt(key.substring(prefix.length()));
                } catch (NumberFormatException e) {
                    continue;
                }
                String[] entry = byNumber.get(number);
                if (entry == null) {
                    entry = new String[2];
                    byNumber.put(number, entry);
                }
                entry[slot] = value.length() > 0 ? value : null;
            }
            ArrayList<String[]> entries = new ArrayList<String[]>();
            for (Map.Entry<Integer, String[]> entry : byNumber.entrySet()) {
                if (entry.getValue()[0] != null) {
                    entries.add(entry.getValue());
                }
            }
            return entries;
        }

        private static String at(String[] array, int index) {
            return array != null && index < array.length ? array[index] : null;
        }
    }

    private static String readText(InputStream in, Charset charset, int maxBytes) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
                if (bytes.size() > maxBytes) {
                    throw new IOException("More than " + maxBytes + " bytes");
                }
            }
            return new String(bytes.toByteArray(), charset);
        } finally {
            in.close();
        }
    }
}
