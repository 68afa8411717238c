/*
 * Keeps a map from audio source URIs to cache entries, and runs downloads, deletes and saving and
 * loading of that map through other services, reporting each outcome as a broadcast. Commands come
 * in as intents through onStartCommand; bound clients call the public methods directly. Work goes
 * to the FileDownloader, AudioCacheSaver and AudioCacheLoader services through startService, and
 * their result broadcasts come back to three receivers registered in onCreate, which update the
 * map and rebroadcast under this service's own action names. loadingFileName and savingFileName
 * block repeated requests for a file already in flight, and pendingFileName holds a load that
 * waits until the current cache has been saved. onDestroy unregisters the receivers, saves the
 * loaded cache and drops the map, after which the getters return neutral defaults.
 */
package com.mivorio.dev137436.app217046;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev137436.app217046.CacheController.CacheListener;
import com.mivorio.dev137436.app217046.CacheItem.CacheItemStatus;
import com.mivorio.dev137436.app217046.DeleteFileTask.DeleteFileCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheController by handing each call to cacheMap behind a null check; the checks
 * matter because onDestroy sets cacheMap to null while bound clients or late callbacks may still
 * call in.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * onStartCommand matches these exact strings; START and SET_ITEM are accepted but do nothing.
     */
    private static final String ACTION_START = "com.mivorio.dev137436.app217046.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev137436.app217046.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev137436.app217046.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.mivorio.dev137436.app217046.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev137436.app217046.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev137436.app217046.AudioCache.action.DELETE";

    /**
     * Actions of the broadcasts this service sends; each is sent with CATEGORY_DEFAULT and its
     * data in the EXTRA_ keys below.
     */
    private static final String BROADCAST_DELETED = "com.mivorio.dev137436.app217046.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app217046.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_SAVED = "com.mivorio.dev137436.app217046.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app217046.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_LOADED = "com.mivorio.dev137436.app217046.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev137436.app217046.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app217046.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app217046.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev137436.app217046.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Strings exchanged with FileDownloader; the downloader filter in onCreate lists the four
     * result actions, so a result sent under any other string never reaches
     * FileDownloaderReceiver.
     */
    private static final String DOWNLOADER_ACTION_CANCEL = "com.mivorio.dev137436.app217046.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app217046.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app217046.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.mivorio.dev137436.app217046.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "com.mivorio.dev137436.app217046.FileDownloader.broadcast.ERROR";

    /**
     * Result actions of AudioCacheSaver, matched against savingFileName in
     * AudioCacheSaverReceiver.
     */
    private static final String SAVER_BROADCAST_SAVED = "com.mivorio.dev137436.app217046.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.mivorio.dev137436.app217046.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.mivorio.dev137436.app217046.AudioCacheSaver.broadcast.ERROR";

    /**
     * Result actions of AudioCacheLoader, matched against loadingFileName in
     * AudioCacheLoaderReceiver.
     */
    private static final String LOADER_BROADCAST_LOADED = "com.mivorio.dev137436.app217046.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_CANCELLED = "com.mivorio.dev137436.app217046.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.mivorio.dev137436.app217046.AudioCacheLoader.broadcast.ERROR";

    /**
     * Used when a save or load command has no EXTRA_FILENAME or an empty one, so by default both
     * commands use the same file.
     */
    private static final String DEFAULT_CACHE_FILENAME = "com.mivorio.dev137436.app217046_cache.dat";

    /**
     * Extra keys used both in intents to the helper services and in outgoing broadcasts; the
     * receivers read the helpers' results back under the same keys.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app217046.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev137436.app217046.extra.AUDIO_CACHE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app217046.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app217046.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app217046.extra.AUTOPLAY";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app217046.extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app217046.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app217046.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_STATUS = "com.mivorio.dev137436.app217046.extra.STATUS";
    private static final String EXTRA_FILE = "com.mivorio.dev137436.app217046.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app217046.extra.ERROR_MESSAGE";

    /**
     * Name of the cache file whose contents are in cacheMap; empty until a load succeeds, compared
     * against by requestLoad and used by onDestroy for the final save.
     */
    private String loadedFileName = "";
    /**
     * File of the load in flight; null until onCreate sets it to "", and equals against null is
     * simply false, so a first load is never blocked.
     */
    private String loadingFileName;
    /**
     * File of the save in flight; startSave refuses a second save of the same name and the saver
     * receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * Load asked for by requestLoad while another cache was loaded; it waits here until the save
     * of the current cache ends, and "" means none is waiting.
     */
    private String pendingFileName = "";
    /**
     * True between starting a load and the loader's result for the matching file name.
     */
    private boolean loading;
    /**
     * True between starting a save and the saver's result for the matching file name.
     */
    private boolean saving;
    /**
     * Optional callback that gets every status change after it has been broadcast; null means only
     * broadcasts are sent.
     */
    private CacheListener listener;
    /**
     * Replaced as a whole each time a load succeeds and set to null in onDestroy.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private final Handler handler = new Handler();

    public AudioCacheService() {
    }

    /**
     * Bound clients get a LocalBinder built around this instance and call its methods directly,
     * not through intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind when new clients bind after all earlier ones
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        // Replaces a null map or the shared EMPTY instance with a fresh one, so the listener below
        // is never attached to the shared sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap();
        }
        // Each status change in the map is first broadcast and then forwarded to the client
        // listener; the loader receiver attaches the same kind of listener to any map it loads.
        cacheMap.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(final String uri, final CacheItemStatus status) {
                sendStatusChange(uri, status);
                if (listener != null) {
                    listener.onStatusChanged(uri, status);
                }
            }
        });

        //region Register downloader receiver
        if (downloaderReceiver == null) {
            // The filter holds all four downloader results and CATEGORY_DEFAULT; an intent matches
            // only if each of its categories is in the filter, and the downloader results are
            // routed through this one receiver.
            IntentFilter downloaderFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerInternalReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        //endregion
        //region Register saver receiver
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
            saverFilter.addAction(SAVER_BROADCAST_CANCELLED);
            saverFilter.addAction(SAVER_BROADCAST_ERROR);
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerInternalReceiver(saverReceiver, saverFilter);
                // A new saver receiver means no save can be in flight yet, so the flag and name
                // start cleared; savingFileName becomes "" and stops being null.
                saving = false;
                savingFileName = "";
            }
        }
        //endregion
        //region Register loader receiver
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
            loaderFilter.addAction(LOADER_BROADCAST_CANCELLED);
            loaderFilter.addAction(LOADER_BROADCAST_ERROR);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerInternalReceiver(loaderReceiver, loaderFilter);
                // Same reset for loading; from here on loadingFileName is "" and not null.
                loading = false;
                loadingFileName = "";
            }
        }
        //endregion
    }

    /**
     * The flag form exists from API 33 and RECEIVER_NOT_EXPORTED keeps broadcasts from other apps
     * out of these receivers; older releases lack the flag, so the two-argument form is used.
     */
    private void registerInternalReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Order matters: receivers go first, then the save starts while cacheMap is still set, since
     * startSave does nothing for a null map, and only then is the map dropped.
     */
    @Override
    public void onDestroy() {

        //region Unregister downloader receiver
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        //endregion
        //region Unregister saver receiver
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFileName also clears the duplicate check in startSave, so the final
            // save below runs even if a save of the same file was in flight.
            savingFileName = "";
        }
        //endregion
        //region Unregister loader receiver
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        //endregion

        startSave(loadedFileName);
        if (cacheMap != null) {
            // Detaching the listener before dropping the reference stops status callbacks into
            // this destroyed service.
            cacheMap.setListener(null);
        }
        cacheMap = null;
    }

    /**
     * Dispatches on the intent action; START_NOT_STICKY means the system does not recreate the
     * service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do here
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            //region ACTION_SAVE_CACHE
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Example: a save command with no name writes DEFAULT_CACHE_FILENAME, and a later load
            // command with no name reads that same file.
            if (fileName == null || fileName.length() == 0) {
                fileName = DEFAULT_CACHE_FILENAME;
            }
            startSave(fileName);
            //endregion
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            //region ACTION_LOAD_CACHE
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                fileName = DEFAULT_CACHE_FILENAME;
            }
            loadCache(fileName);
            //endregion
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do here
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            //region ACTION_DOWNLOAD
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // Both flags default to false; overwrite only decides whether downloadAudio may reuse
            // a file already on disk.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            downloadAudio(fromUri, overwrite, autoplay);

            //endregion
        }
        else if (action.equals(ACTION_DELETE)) {
            //region ACTION_DELETE
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // The boolean result of deleteAudio is dropped here; clients see the outcome only
            // through the broadcasts it sends.
            deleteAudio(fromUri);
            //endregion
        }
        return START_NOT_STICKY;
    }

    /**
     * Each getter from here on returns a neutral default (an empty item, false, NONE or "") once
     * onDestroy has released the map.
     */
    @Override
    public final CacheItem getCacheItem(String uri) {
        return cacheMap != null
                ? cacheMap.getCacheItem(uri)
                : CacheItem.empty();
    }

    @Override
    public final boolean contains(String uri) {
        return cacheMap != null ? cacheMap.contains(uri) : false;
    }

    @Override
    public final boolean isCached(String uri) {
        return cacheMap != null ? cacheMap.isCached(uri) : false;
    }

    @Override
    public final CacheItemStatus getStatus(String uri) {
        return cacheMap != null ? cacheMap.getStatus(uri) : CacheItemStatus.NONE;
    }

    @Override
    public final String getFilePath(String uri) {
        return cacheMap != null ? cacheMap.getFilePath(uri) : "";
    }

    @Override
    public final String getFileName(String uri) {
        return cacheMap != null ? cacheMap.getFileName(uri) : "";
    }

    @Override
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }

    @Override
    public final String generateFilePath(String uri) {
        return cacheMap != null ? cacheMap.generateFilePath(uri) : "";
    }

    /**
     * Only one listener is kept; a new call replaces the old one and null turns forwarding off.
     */
    @Override
    public final void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    /**
     * These setters do nothing once the map has been released, so late callbacks after onDestroy
     * are harmless.
     */
    @Override
    public final void setProgress(final String fromUri, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setProgressStatus(final String fromUri, final int progress, final CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(final String fromUri, final CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setFilePath(final String fromUri, final String path) {
        if (cacheMap != null) {
            cacheMap.setFilePath(fromUri, path);
        }
    }

    @Override
    public final void setAvailable(final String fromUri, final boolean isAvailable) {
        if (cacheMap != null) {
            cacheMap.setAvailable(fromUri, isAvailable);
        }
    }

    /**
     * Returns false for a null or empty URI, a released map or unavailable storage; returns true
     * when the file is already on disk and reported as such, or when a download has been handed to
     * FileDownloader.
     */
    public final boolean downloadAudio(final String fromUri, final boolean overwrite, final boolean autoplay) {
        if (cacheMap == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }
        // Without overwrite, an entry counts as cached only if the map says so and its file still
        // exists; a cached entry whose file has been removed falls through to a new download.
        if (!overwrite) {
            //region Check if file is already in the cache
            if (cacheMap.isCached(fromUri)) {
                final String toPath = cacheMap.getFilePath(fromUri);
                if (new File(toPath).exists()) {
                    // The entry is marked READY, and ALREADY_IN_CACHE carries the existing path
                    // and the autoplay flag, so the caller can play the file with no download.
                    cacheMap.setStatus(fromUri, CacheItemStatus.READY);
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, toPath);
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            //endregion
        }
        if (CacheSettings.isStorageAvailable()) {
            // Update status in map and start the downloader service for the file
            cacheMap.setStatus(fromUri, CacheItemStatus.QUEUED);
            // The cache directory is created before a path is built inside it; mkdirs returns
            // false when the directory already exists, and that result is not needed.
            new File(cacheMap.getCacheDirectory()).mkdirs();
            // The generated path is stored in the map and then read back for the intent, so the
            // downloader writes exactly where the map points.
            final String path = cacheMap.generateFilePath(fromUri);
            cacheMap.setFilePath(fromUri, path);

            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // Always false here, whatever the caller asked; the caller's overwrite flag only
            // controls the cache check above.
            intent.putExtra(EXTRA_OVERWRITE, false);
            final ArrayList<String> types = new ArrayList<String>();
            types.add("text/html");
            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, types);
            startService(intent);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Returns false for bad input, unavailable storage or a URI not cached; true means the delete
     * has started or there was nothing on disk, not that the file is gone, and the real outcome
     * arrives later as a broadcast.
     */
    public final boolean deleteAudio(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() == 0
                || !CacheSettings.isStorageAvailable()) {
            return false;
        }
        if (!cacheMap.isCached(fromUri)) {
            return false;
        }

        final String toPath = cacheMap.getFilePath(fromUri);
        // A cached entry with no path returns true and leaves the map untouched.
        if (toPath == null || toPath.length() <= 0) {
            return true;
        }
        if (new File(toPath).exists()) {
            // The file is removed by DeleteFileTask, and its callback reports whether deletion
            // succeeded.
            new DeleteFileTask(new DeleteFileCallback() {
                @Override
                public final void onResult(final boolean deleted) {
                    if (deleted) {
                        // A deleted item stays in the map with status READY and available false,
                        // so it can be downloaded again. The service's setters skip a map that
                        // onDestroy has released.
                        setAvailable(fromUri, false);
                        setStatus(fromUri, CacheItemStatus.READY);

                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_DELETED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                        broadcast.putExtra(EXTRA_TO_PATH, toPath);
                        sendBroadcast(broadcast);
                    }
                    else {
                        // The failure message comes from the unable_to_delete_file string
                        // resource, with the path as its format argument.
                        sendError(
                                fromUri,
                                getString(
                                        R.string.unable_to_delete_file,
                                        toPath
                                )
                        );
                    }
                }
            }).execute(toPath);
            return true;
        }
        else {
            // The file is already gone, so the map is updated at once the same way as after a
            // successful delete, but no BROADCAST_DELETED is sent.
            cacheMap.setAvailable(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItemStatus.READY);
            return true;
        }
    }

    /**
     * Turns downloader results into map updates and this service's own broadcasts; URIs not in the
     * current map are ignored, for example when a load has replaced the map while a download ran.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    //region BROADCAST_DOWNLOADING
                    if (cacheMap.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The path comes from the downloader's broadcast, not from the map, and
                        // goes out in BROADCAST_DOWNLOADING.
                        cacheMap.setStatus(fromUri, CacheItemStatus.DOWNLOADING);
                        sendDownloading(fromUri, toPath);
                    }
                    //endregion
                }
            }
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    //region BROADCAST_DOWNLOADED
                    if (cacheMap.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Availability is set first, so the entry is already marked available by
                        // the time its status becomes DOWNLOADED.
                        cacheMap.setAvailable(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItemStatus.DOWNLOADED);
                        // The autoplay flag travels from downloadAudio through the downloader
                        // intent and back here, and is passed on in BROADCAST_DOWNLOADED.
                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        sendDownloaded(fromUri, toPath, autoplay);
                    }
                    //endregion
                }
            } else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    //region BROADCAST_CANCELLED
                    if (cacheMap.contains(fromUri)) {
                        // A cancelled download only changes the status; no cancel broadcast for
                        // downloads is sent from here.
                        cacheMap.setStatus(fromUri, CacheItemStatus.CANCELLED);
                    }
                    //endregion
                }
            } else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    //region BROADCAST_ERROR
                    if (cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItemStatus.ERROR);
                        final String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // With a message, the URI goes out under EXTRA_FILE and the message under
                        // EXTRA_ERROR_MESSAGE. Without one, the generic error carries an empty file.
                        if (error != null && error.length() > 0) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ERROR);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_FILE, fromUri);
                            broadcast.putExtra(EXTRA_ERROR_MESSAGE, error);
                            sendBroadcast(broadcast);
                        } else {
                            sendError();
                        }
                    }
                    //endregion
                }
            }
        }
    }

    /**
     * Skips an empty name, a released map or a save of the same name already in flight. A save
     * under another name does start and takes over savingFileName, so the result of the earlier
     * save is then ignored by the saver receiver.
     */
    private void startSave(final String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);

            // The whole map travels as a parcel extra.
            intent.putExtra(EXTRA_AUDIO_CACHE, cacheMap);
            intent.putExtra(EXTRA_FILENAME, fileName);
            saving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     * Uses the same checks as startSave, keyed on loadingFileName; if this is the waiting load,
     * pendingFileName is cleared so the saver receiver does not start it a second time.
     */
    final void loadCache(final String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra(EXTRA_FILENAME, fileName);
            loading = true;
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Acts only on results for savingFileName. Saved, cancelled and error all end the save and
     * then start any waiting load, so switching caches goes ahead even when the save failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Example: with a.dat loaded, requestLoad("b.dat") sets pending to b.dat and saves
                // a.dat; SAVED for a.dat lands here, sends BROADCAST_SAVED, clears the save state,
                // and then loadCache starts loading b.dat.
                if (fileName != null && fileName.equals(savingFileName)) {
                    sendSaved(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        // loadCache already clears pendingFileName when it starts that load; this
                        // reset also covers the case where loadCache skipped the request, so it is
                        // not retried.
                        pendingFileName = "";
                    }
                }
            }
            else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    sendCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if (SAVER_BROADCAST_ERROR.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A failed save goes out as the generic error with an empty file; the file
                    // name is not included.
                    sendError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * On LOADED for the file in flight, the whole map is replaced by the one carried in the
     * broadcast; cancel and error only end the load and leave the current map in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // Loading through ACTION_LOAD_CACHE or loadCache does not save first, unlike
                    // requestLoad, so changes made in the old map since its last save are dropped
                    // here.
                    cacheMap = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The new map arrives without this service's listener, so it is attached
                    // again; without it status changes would stop reaching both the broadcasts and
                    // the client listener.
                    cacheMap.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(final String uri, final CacheItemStatus status) {
                            sendStatusChange(uri, status);
                            if (listener != null) {
                                listener.onStatusChanged(uri, status);
                            }
                        }
                    });
                    sendLoaded(fileName);
                    // Unlike the saver receiver, loader results never start a waiting load.
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    sendCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if (LOADER_BROADCAST_ERROR.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    sendError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * fileName must not be null, since its length is read at once. With nothing loaded the file
     * loads directly; with a different file loaded, the current cache is saved first and the new
     * one waits in pendingFileName; with the same file loaded, only a waiting request is cleared.
     */
    public final void requestLoad(String fileName) {
        if (fileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(fileName);
            }
            else if (!fileName.equals(loadedFileName)) {
                pendingFileName = fileName;
                startSave(loadedFileName);
            }
            else {
                pendingFileName = "";
            }
        }
    }

    /**
     * The send helpers each build one broadcast with CATEGORY_DEFAULT and their own extras;
     * callers depend on these exact keys.
     */
    final void sendDownloaded(
        final String fromUri,
        final String toPath,
        final boolean autoplay
    ) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(broadcast);
    }

    final void sendDownloading(
            final String fromUri,
            final String toPath
    ) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(broadcast);
    }

    final void sendLoaded(
        final String fileName
    ) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }

    final void sendSaved(
        final String fileName
    ) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }

    /**
     * The status goes out as its enum name under EXTRA_STATUS and the URI under EXTRA_FILE, not
     * EXTRA_FROM_URI; status must not be null because name() is called on it.
     */
    final void sendStatusChange(
            final String fromUri,
            final CacheItemStatus status
    ) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_STATUS_CHANGE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(broadcast);
    }

    final void sendCancelled(
        final String fileName
    ) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message, used for saver and loader failures
     * and for downloader errors that carry no message.
     */
    final void sendError() {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        sendBroadcast(broadcast);
    }

    /**
     * Error tied to one URI, with a readable message, used when a delete fails.
     */
    final void sendError(
            final String fromUri,
            final String message
    ) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(broadcast);
    }

    /**
     * Only a DOWNLOADING entry gets a cancel request sent to FileDownloader; QUEUED and all other
     * statuses are left alone. The map is not changed here, and the status becomes CANCELLED only
     * when the downloader's CANCELLED broadcast comes back.
     */
    public final void cancelDownload(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() == 0) {
            return;
        }
        final CacheItemStatus status = cacheMap.getStatus(fromUri);
        if (status == CacheItemStatus.QUEUED) {
            // queued items are not cancelled
        }
        else if (status == CacheItemStatus.DOWNLOADING) {
            // Explicit intent that names FileDownloader with DOWNLOADER_ACTION_CANCEL and no data
            // URI, built on the application context.
            final Intent intent = new Intent(
                    DOWNLOADER_ACTION_CANCEL,
                    null,
                    getApplicationContext(),
                    FileDownloader.class
            );
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            startService(intent);
        }
    }
}
