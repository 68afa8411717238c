/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread, and
 * reports each outcome as a broadcast with category DEFAULT. Load reads a saved file through
 * Playlist.PlaylistLoader and rejects it if it is too old. Expand builds a new playlist from the
 * current one plus string-array resources. Save writes the current playlist to a file. Successful
 * results are kept in a static field that other classes read, and every status change is persisted
 * in private shared preferences for polling. Cancel intents act in onStartCommand on the main
 * thread, so they reach a job that is already running.
 */
package com.mivorio.dev137436.app217046;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio10948_PlaylistManager extends IntentService {
	/**
	 * Being static, this outlives the service instance. Load and expand replace it only on
	 * success, and save reads it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus; error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio10948_PlaylistManager() {
		super("Radio10948_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handling cancel here matters because onHandleIntent processes intents in order and
			// would see it only after the running job finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The loader is stopped by setting its state directly, while the expander has
					// its own cancel method.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf asks the system to stop the service; onDestroy also cancels a loader or
				// expander that is still pending or running.
				stopSelf();
			}
		}

		// The cancel intent is still queued by the superclass; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			Playlist playlist = null;
			String filename = "";
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Without the extra, the maximum age is one day.
				filename = intent
						.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent
						.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								DEFAULT_MAX_AGE_MILLISECS);

				// A missing or empty filename gives ERROR_LOADING. The error broadcast carries the
				// filename extra only when it is not null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename,
							maxAgeMillis);

					// Cancellation through the flag or either worker takes precedence over the
					// load result, even when a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent notifyIntent = new Intent();
								notifyIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								notifyIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The broadcast carries only the filename, so receivers get the
								// playlist through getCurrentPlaylist.
								currentPlaylist = playlist;
								notifyIntent.putExtra(
										EXTRA_FILENAME,
										filename);
								sendBroadcast(notifyIntent);
							}
						} else {
							Intent notifyIntent = new Intent();
							notifyIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							notifyIntent.putExtra(EXTRA_STATUS, status.name());
							notifyIntent.putExtra(
									EXTRA_FILENAME, filename);
							sendBroadcast(notifyIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from whatever playlist the last successful load or expand left.
				// With none, it ends in ERROR_EXPANDING with a broadcast that has neither extra.
				Playlist previousPlaylist = currentPlaylist;
				String previousPlaylistId = null;
				if (previousPlaylist != null) {
					previousPlaylistId = previousPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					int filesResourceId = intent
							.getIntExtra(
									Radio10948_PlaylistManager.EXTRA_FILES_RES_ID,
									0);
					int titlesResourceId = intent
							.getIntExtra(
									Radio10948_PlaylistManager.EXTRA_TITLES_RES_ID,
									0);
					int descriptionsResourceId = intent
							.getIntExtra(
									Radio10948_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
									0);
					int typesResourceId = intent
							.getIntExtra(
									Radio10948_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
									0);
					filename = intent
							.getStringExtra(Radio10948_PlaylistManager.EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename also passes this check, so it can enable saving;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent
								.getBooleanExtra(
										Radio10948_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
										false);
					}

					if (!cancelled && previousPlaylist != null) {
						Resources resources = getResources();

						if (resources != null) {
							// The expander takes the previous playlist's id and title;
							// description, image URL, author and link are copied just below.
							expander = new Playlist.PlaylistExpander(
									previousPlaylist.id, previousPlaylist.title);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResourceId);
								String[] titles = resources
										.getStringArray(titlesResourceId);
								String[] descriptions = resources
										.getStringArray(descriptionsResourceId);
								String[] types = resources
										.getStringArray(typesResourceId);

								expander.description = previousPlaylist.description;
								expander.imageUrl = previousPlaylist.imageUrl;
								expander.author = previousPlaylist.author;
								expander.link = previousPlaylist.link;

								playlist = expander.expand(files, titles,
										descriptions, types).build();
							}
						}
					}
          
					// Cancellation is checked before the result, so a playlist built after a
					// cancel is discarded and the static field keeps the previous one.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Expansion errors identify the previous playlist by its id rather than by
						// a filename.
						broadcastError(null, previousPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent notifyIntent = new Intent();
							notifyIntent
									.setAction(Radio10948_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							notifyIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							notifyIntent.putExtra(
									Radio10948_PlaylistManager.EXTRA_PLAYLIST_ID,
									playlist.id);
							sendBroadcast(notifyIntent);
						}
            
						// Saving runs right after the EXPANDED broadcast on the same thread,
						// moving the status to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, previousPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Save writes the static current playlist, since the intent carries no playlist.
				playlist = currentPlaylist;
				filename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public void onDestroy() {
		// During a save the loader is writing the file, so it is left to finish; otherwise a
		// pending or running load is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename each end as ERROR_SAVING with an
		// error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// The shared loader field is reused for writing, which is why onDestroy checks for
			// SAVING before cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.writeFile(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent notifyIntent = new Intent();
					notifyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notifyIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(notifyIntent);
				} catch (IOException e) {
					// A write IOException ends in ERROR_SAVING and an error broadcast instead of
					// propagating.
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Every error broadcast carries the current status name, so receivers can tell which step
	 * failed. The filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent notifyIntent = new Intent();
		notifyIntent
				.setAction(Radio10948_PlaylistManager.BROADCAST_ERROR);
		notifyIntent
				.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra(
				Radio10948_PlaylistManager.EXTRA_STATUS,
				status.name());
		if (filename != null) {
			notifyIntent.putExtra(
					Radio10948_PlaylistManager.EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			notifyIntent.putExtra(
					Radio10948_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		}
		sendBroadcast(notifyIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio10948_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, so it answers even when no service instance is running. It
	 * returns UNKNOWN if nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (sharedPreferences != null
				&& sharedPreferences.contains(Key.STATUS)) {
			String statusName = sharedPreferences.getString(Key.STATUS,
					PlaylistStatus.UNKNOWN.name());
			// The stored name maps back through valueOf, and setStatus only ever writes constant
			// names.
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES,
				MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(Key.STATUS, status.name());
				// commit writes synchronously, so a getStatus call after this returns sees the new
				// value.
				editor.commit();
			}
		}
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so the age is measured from when loading
				// started.
				long loadTime = System.currentTimeMillis();
				loader.readFile(this, filename);

				// A cancelled read keeps the LOADING status and returns null; onHandleIntent then
				// reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					// cancelled or failed; a file that is not a saved playlist fails without throwing
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with a one-day limit of 86,400,000, a file saved 25 hours earlier
					// gives 90,000,000 and is STALE. A negative difference is also stale, and a
					// limit of 0 or less disables the check.
					long timeDiff = loadTime - loader.savedAtMillis;
					if (maxAgeMillis > 0 && (timeDiff < 0 || timeDiff > maxAgeMillis)) {
						// Stale.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static final String ACTION_LOAD = "com.mivorio.dev137436.app217046.Radio10948.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev137436.app217046.Radio10948.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev137436.app217046.Radio10948.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev137436.app217046.Radio10948.PlaylistManager.action.CANCEL";

	static final String EXTRA_FILENAME = "com.mivorio.dev137436.app217046.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app217046.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app217046.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app217046.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app217046.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app217046.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app217046.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev137436.app217046.PlaylistManager.extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app217046.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app217046.Radio10948.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app217046.Radio10948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app217046.Radio10948.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app217046.Radio10948.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev137436.app217046.Radio10948.PlaylistManager.broadcast.ERROR";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), which fits in int arithmetic.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Name of the private shared-preferences file that holds the status under Key.STATUS.
	 */
	static final String PREFERENCES = "com.mivorio.dev137436.app217046.Radio10948.PlaylistManager";
	static class Key {
		final static String STATUS = "STATUS";
	}
}
