/*
 * Shows a list of radio and audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, sending it start-service intents that name player type 3. The playlist is either
 * built directly from four resource arrays or, when those arrays mark it expandable, fetched
 * through Radio10948_PlaylistManager with LOAD, EXPAND and SAVE intents whose results come back as
 * broadcasts to PlaylistManagerReceiver. onStart binds the audio service and registers the
 * broadcast receivers, and onStop saves, unbinds and unregisters them, so service callbacks reach
 * the screen only between those two calls. Long-pressing a track opens a context menu for track
 * info, ringtone, notification or alarm sound, and sharing. The ringtone actions first pass
 * through a write-settings and storage permission chain, and track info is fetched by a background
 * task behind a progress dialog whose result fills a second dialog.
 */
package com.mivorio.dev137436.app217046;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the control-button click listener and both PlaylistAdapter callbacks;
 * refreshPlaylistView passes this activity three times to the PlaylistAdapter constructor, and the
 * adapter calls back into onTrackClicked and populateContextMenu.
 */
public class Radio10948 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeHelper only while it is still -1, and
     * it is passed to ThemeHelper.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * Vertical scroll offset of the track-info dialog. It is read from the live view in
     * onSaveInstanceState only while that dialog shows, restored in onCreate with a default of 0,
     * applied by onPrepareDialog after the description is set, and reset to 0 by showTrackInfo.
     */
    int trackInfoScrollY;
    /**
     * These six strings hold what the track-info dialog displays. showTrackInfo fills them,
     * onPrepareDialog copies them into the views and hides any section whose string is null or
     * empty, and they are carried through the saved-state bundle under literal keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Replaced in each onStart by the value read from PodcastPreferences.
     */
    private PlayMode defaultPlayMode = PlayMode.STREAM;
    /**
     * A single Toast, created lazily by showToast and reused, so a new shuffle or repeat message
     * replaces the text of the previous one rather than queuing a second toast.
     */
    private Toast toast = null;

    /**
     * Static, so every instance of this activity shares one resolver; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentResolver parentChecker = new MivorioActivity.ParentResolver();

    /**
     * File name given as the FILENAME extra in every LOAD, SAVE and EXPAND intent, so all three
     * manager requests work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio10948_playlist.json";

    /**
     * Set as storageKey on each PlaylistExpander built here, both in onCreate's static path and in
     * startPlaylistExpand.
     */
    private static final String PLAYLIST_KEY = "Radio10948/radio_playlist_217046_137436_10948";

    /**
     * Keys in this activity's private preferences. savePlaybackPreferences writes all three, and
     * refreshPlaylistView reads LIST_INDEX back to restore the scroll position.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult acts only on this code.
     */
    private static final int PERMISSION_WRITE_SETTINGS_RINGTONE = 50;

    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog. Showing
     * DIALOG_GET_TRACK_INFO is what starts the metadata fetch, because onPrepareDialog launches
     * the task for that id.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Bundle keys for state that must survive recreation; the track-info strings and the
     * bad-status URL are saved under literal keys instead of constants.
     */
    private static final String SAVESTATE_TRACK_INFO_SHOWING = "ShowingTrackInfo";
    private static final String SAVESTATE_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String SAVESTATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVESTATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVESTATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVESTATE_STATUS_TEXT = "StatusText";

    /**
     * Looked up lazily: onCreate and updatePlayPauseButtons both call findViewById only while the
     * field is still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Last text passed to setTrackTitle. It is saved and restored with the instance, and the
     * receivers compare it with the no_track string before they blank the title.
     */
    private String statusText;

    /**
     * Content view of DIALOG_TRACK_INFO, inflated in onCreateDialog; it stays null until that
     * dialog has been created once, and every reader checks for null.
     */
    private View trackInfoView;

    // URL whose metadata request last gave an invalid HTML response.
    // Accessed from different threads without synchronization, hence volatile.
    volatile String lastBadStatusUrl;

    private static boolean isFirstLaunch = true;

    /**
     * Item whose metadata is wanted. The context-menu track-info action sets it before showing
     * DIALOG_GET_TRACK_INFO; showTrackInfo, clearTrackInfoTask, the progress dialog's cancel
     * listener and onDestroy clear it. It is saved as a Parcelable, so a fetch that was running
     * when the activity was recreated can be started again.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * True when the track-type and track-file arrays say the list is expanded through the manager.
     * It decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshPlaylistView or the service connection starts track 0 and clears the flag;
     * onCreate resets it to false before any playlist work.
     */
    private boolean pendingAutoPlay;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    
    /**
     * Swatch color from onToolbarSwatchReady, stored only when it is not -1 and used as the
     * background of the controls layout.
     */
    private int toolbarColor;

    // `playlistView` is the recycler view that holds the track list
    //
    protected RecyclerView playlistView;
    /**
     * Besides laying out the list, savePlaybackPreferences asks it for the first fully visible row
     * and refreshPlaylistView scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the options menu contains the refresh item. startRefreshAnimation falls
     * back to setting startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred request for the refresh spinner; onCreateOptionsMenu honours it once the refresh
     * item exists, and startRefreshAnimation clears it once the spinner is in place.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it follows playlistExpandable and is
     * kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be visible. Both of the dialog's close paths clear
     * it, and onPrepareDialog fills the views only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Null until a playlist is built or loaded. It may later be replaced by the service's copy on
     * connection or by the manager's copy in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can outlive an unbind in
     * onStop; nearly every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController cacheController;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * State of the ringtone permission chain. The mode is 1, 2 or 3 for ringtone, notification or
     * alarm sound, matching the context-menu groups, and it doubles as the runtime-permission
     * request code. -1 in either field means no request is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Replaced by applyThemeColor, which runs from both onCreate and onToolbarSwatchReady.
     */
    private int themeColor = -536870913;
    private int themeTextColor = -536870913;

    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop; the null checks in onStart stop a second registration of the same kind.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set by cacheServiceConnection. While it is null, the download and delete actions send
     * intents to AudioCacheService instead of calling it directly, and cancel and reset-progress
     * do nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is true between a successful connection and the unbind in onStop.
     * serviceConnecting marks a bind already in progress, so onStart does not issue a second
     * bindService call.
     */
    private boolean serviceBound;
    private boolean serviceConnecting;
    private boolean cacheConnected;

    /**
     * Capability flags checked both when the context menu is built and when its items are handled,
     * so a disabled action neither appears nor runs.
     */
    private boolean canSetRingtone;
    private boolean canSetNotificationSound;
    private boolean canSetAlarmSound;
    private boolean canShare;
    private boolean showShareAction;

    /**
     * Running metadata task; it is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    MetadataTask trackInfoTask;

    /**
     * Visibility state for the next blink tick; the runnable shows the time when it is true and
     * then flips it.
     */
    private boolean blinkVisible;

    /**
     * Drives the paused-state blink of the current time. Each run alternates the time view between
     * VISIBLE and INVISIBLE, and stopBlinking stops the timer and forces the view back to VISIBLE.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    // With blinkVisible true the view is shown and the flag flips to false, so the
                    // next run hides it; successive runs therefore alternate.
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    /**
     * A Handler built with no looper argument uses the looper of the constructing thread, which
     * for an activity field is the main thread; it posts the dialog changes made from task
     * callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int windowColor) {
        // -1 means no toolbar swatch color, so the controls keep their existing background;
        // windowColor is still passed on to applyThemeColor, where -1 selects the theme's text
        // color.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            
            // music_controls is the id of the ViewStub in onCreate; this lookup finds a
            // LinearLayout only if a view with that id exists when the swatch arrives.
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(windowColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Answered by the shared static resolver for this activity with the "material" key.
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio10948_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onClick(View v) {
        // A null view carries no id to dispatch on.
        if (v == null) {
            // Invalid request
            //
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // Play
            //
            if (audioService != null) {
                // The service is handed this playlist and player type 3 before the PLAY intent, so
                // the intent's track index refers to this list. The index is the playlist's
                // current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev137436.app217046.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev137436.app217046.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause
            //
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            // Stop
            //
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Only when the service is playing this same playlist is the service asked to skip;
            // otherwise only the list's own cursor moves and the rows are redrawn, without
            // starting playback.
            if (isPlayingThisPlaylist()) {
                // Play previous track
                //
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                // Play next track
                //
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // MANUAL is the advance reason for a user-requested move without playback.
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL, each with
            // its toast message.
            Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
            if (prevShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the mode
            // is taken as OFF, so the first tap selects ONE_TRACK; setRepeatMode then stores it in
            // the service and preferences even though there is no list.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio10948_activity_title);

        // The music_controls stub is replaced with the radio_controls layout. With NO_ID as the
        // inflated id the inflated root keeps the id from its own layout, and the stub is hidden
        // if inflation returns null.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE); // Don't show placeholder
            }
        }

        // Each control button is looked up once and given this activity as its click listener; a
        // button missing from the layout is simply skipped.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set when the bundle holds a pending track-info item or an open track-info dialog; it
        // makes the playlist load below ask for a max age of 0 rather than the default.
        boolean restoreTrackInfoState = false;

        // Get playlist view
        //
        playlistView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when only adapter contents
        // change.
        playlistView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ThemeHelper.getAccentColor(this);
        }

        // Restores the track-info dialog state, the recorded bad status URL, the status title and
        // the refresh-menu flags; the playlist itself is not in the bundle and is rebuilt or
        // reloaded below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVESTATE_TRACK_INFO_SHOWING);
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable(SAVESTATE_TRACK_INFO_ITEM);
            restoreTrackInfoState = pendingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // setTrackTitle writes the same value back into statusText and shows it, if the title
            // view exists yet.
            statusText = savedInstanceState.getString(SAVESTATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState
                    .getBoolean(SAVESTATE_START_PROGRESS_WHEN_ACTION_READY);

            needRefreshAction = savedInstanceState
                    .getBoolean(SAVESTATE_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState
                    .getBoolean(SAVESTATE_PLAYLIST_IS_EXPANDABLE);
        }

        // Cleared here, so no autoplay is pending until something sets it again.
        pendingAutoPlay = false;

        // When the playlist manager is not loading or expanding a playlist, an expandable list is
        // loaded through the manager. A static list is built here from the resource arrays.
        if (!Radio10948_PlaylistManager.isLoading(this)) {
            // Expand the playlist
            //
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio10948_track_types, R.array.Radio10948_track_files);
            // For an expandable list the refresh action is enabled and the list comes back through
            // the manager's LOAD broadcast. A fresh start passes DEFAULT_MAX_AGE_MILLISECS; a
            // recreation that restores the track-info dialog or its pending fetch passes 0L.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Retrieve playlist
                //
                loadPlaylist(
                    (!showingTrackInfo && !restoreTrackInfoState) ? Radio10948_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS
                            : 0L);
            } else {
                // Expand the playlist from static resources
                //
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Static path: the playlist is built here from the files, titles, descriptions and
                // types arrays. getShuffleMode still sees a null playlist, and normally no bound
                // service at this point, so a first launch gets SEQUENTIAL; repeat always starts
                // OFF.
                expander.storageKey = PLAYLIST_KEY;
                Playlist.PlaylistExpander loaded = expander.loadFromResources(this,
                        R.array.Radio10948_track_files,
                        R.array.Radio10948_track_titles,
                        R.array.Radio10948_track_descriptions,
                        R.array.Radio10948_track_types
                    );
                loaded.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                // The built list is shown at once; refreshPlaylistView creates the adapter and
                // scrolls to the saved row.
                playlist = loaded.build();

                refreshPlaylistView();
            }

        } else {
            // Restore playlist
            //
            if (savedInstanceState == null) {
                // The manager is already loading, so the playlist stays null here and arrives
                // later through PLAYLIST_LOADED or PLAYLIST_EXPANDED. The flags are recomputed
                // only on a fresh start; a recreated instance keeps its bundle values.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio10948_track_types, R.array.Radio10948_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The options menu does not exist yet, so startRefreshAnimation only records
            // startProgressWhenReady for onCreateOptionsMenu.
            if (Radio10948_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Controls
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        //
        ActivityTracker.setupAdLayout(this, findViewById(R.id.contentAdLayout));

        // The window manager's default display supplies the rotation stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the primary text color of the toolbar theme until a swatch
        // color arrives.
        applyThemeColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the action bar with the share icon only when showShareAction
        // is set; otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. Any spinner request deferred while
        // the menu did not exist is applied now that the item is known; otherwise the stored item
        // is cleared so later spinner calls are deferred.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu to the base activity's three-argument variant with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        switch (id) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // The shuffle items leave handled false, so the base class is still consulted after
            // the mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items are handled only when a playlist exists; otherwise the base
                // class gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track: {
                // This activity has no current-track navigation; the item only shows the
                // no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
                // The scroll row and playback state are saved before the manager is asked to
                // rebuild the list.
                savePlaybackPreferences();
                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share: {
                String shareText = "";
                // With an active service the text comes from its now-playing title, skipped when
                // empty or equal to no_track, followed by the stream URL when the current item
                // isShoutcast. Example: title "Song" and such an item with uri U give
                // listening_to("Song") + " " + U.
                boolean playing = (audioService != null && audioService.isActive());
                if (playing) {
                    // Text
                    //
                    String playerTitle = audioService.getNowPlayingText();
                    if (playerTitle != null && playerTitle.length() > 0 && !playerTitle.equals(
                        getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, playerTitle);
                    }

                    // Also attach URL if it's a shoutcast stream
                    //
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShoutcast()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getListeningText(playlist.getCurrentItem());
                }

                // Empty share text falls back to listening_to with the app name.
                if (shareText == null || shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;

                break;
            }
        }

        // The base class is consulted only when this method did not handle the item.
        handled = handled || super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // populateContextMenu stores the track index as the item id and the action as the group
        // id; an id of -1 carries no track and goes to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Write-settings
            // permission comes first: if it is already held the chain goes straight to the storage
            // check, otherwise the settings screen is requested. Below API 23 canWriteSettings is
            // true, so only the storage check remains.
            case 1:
                if (!canSetRingtone) {
                    break;
                }
                if (canWriteSettings()) {
                    ensureStoragePermission(1, trackIndex);
                } else {
                    requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            case 2:
                if (!canSetNotificationSound) {
                    break;
                }
                if (canWriteSettings()) {
                    ensureStoragePermission(2, trackIndex);
                } else {
                    requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            case 3:
                if (!canSetAlarmSound) {
                    break;
                }
                if (canWriteSettings()) {
                    ensureStoragePermission(3, trackIndex);
                } else {
                    requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            case 4:
                // Group 4 shares the long-pressed track's text built by getListeningText, falling
                // back to the app name when the text is empty; a missing playlist or item shows an
                // error toast instead.
                if (!canShare) {
                    break;
                }

                // Share this item
                //
                {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String trackTitle = getListeningText(audioItem);
                            if (trackTitle == null || trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to, ThemeHelper.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // The item is stored as pendingTrackInfoItem before showDialog, because
                // onPrepareDialog reads it to choose and start the metadata task.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.sourceType.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                handled = true;
                break;
            case 11:
                // Group 11 downloads and then plays, for downloadable items that are not live
                // streams. A bound cache service is called directly with autoplay true; otherwise
                // a DOWNLOAD intent with AUTOPLAY true starts the service.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.sourceType.isLiveStream()) {
                            // Download and play
                            //
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, true);
                            } else {
                                // Service not bound yet, so ask it through an intent
                                //
                                Intent intent = new Intent("com.mivorio.dev137436.app217046.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app217046.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app217046.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                handled = true;
                break;
            case 12:
                // Group 12 is the same download without autoplay: false in the direct call and
                // false in the AUTOPLAY extra.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.sourceType.isLiveStream()) {
                            // Download only
                            //
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, false);
                            } else {
                                // Service not bound yet, so ask it through an intent
                                //
                                Intent intent = new Intent("com.mivorio.dev137436.app217046.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app217046.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app217046.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                handled = true;
                break;
            case 13:
                // Group 13 cancels a download only through a bound cache service; with no binding
                // nothing is sent.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Cancel
                        //
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;
            case 14:
                // Groups 14 and 15 both play the chosen track through playTrack.
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case 16:
                // Group 16 pauses only when the service is playing this same playlist and the
                // chosen index is its current one. Keep-position is turned off before the PAUSE
                // intent.
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setKeepPosition(false);

                        startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                    }
                }
                handled = true;
                break;
            case 17:
                // Group 17 stops under the same current-track condition as group 16, with the STOP
                // action.
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setKeepPosition(false);

                        startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                    }
                }
                handled = true;
                break;
            case 18:
                // Group 18 resets progress. For the service's current track the player position is
                // reset and the cache progress set to 0; for any other track only the cache
                // progress is reset, which needs a bound cache service. Rows are redrawn only when
                // something was reset.
                if (audioService != null && playlist != null) {
                    boolean invalidateView = false;
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setKeepPosition(false);

                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        invalidateView = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            invalidateView = true;
                        }
                    }

                    if (invalidateView) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            case 19:
                // Group 19 deletes the cached audio, directly through the bound cache service or
                // with a DELETE intent when it is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteAudio(audioItem.uri);
                        }
                        else
                        {
                            // Service not bound yet, so ask it through an intent
                            //
                            Intent intent = new Intent("com.mivorio.dev137436.app217046.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app217046.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            default:
                // Unknown groups go to the base class, so only the groups above return handled.
                return super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when a fetch is waiting; onCreate then gets null for the
        // key.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(SAVESTATE_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUrl);

        outState.putBoolean(SAVESTATE_TRACK_INFO_SHOWING, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog shows;
        // otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // The strings are saved even when null, so a null value comes back as null.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The three flags and the status text let onCreate rebuild the menu, spinner and title
        // state without waiting for the service.
        outState.putBoolean(SAVESTATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(SAVESTATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVESTATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVESTATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the list position and playback index current even if the
        // activity is killed afterwards.
        savePlaybackPreferences();
        retainingInstance = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is re-read on each start.
        defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding is skipped while a bind is already bound or pending; the START intent asks the
        // service for player type 3.
        if (!serviceBound && !serviceConnecting) {
            serviceConnecting = true;

            Intent intent = new Intent("com.mivorio.dev137436.app217046.audio.action.START", null, this, AudioService.class);
            // This activity always asks for player type 3: in this extra, in the play button's PLAY
            // extra and through audioService.playerType.
            intent.putExtra("com.mivorio.dev137436.app217046.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // This receiver takes the service's state, now-playing text, position, track and error
        // broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217046.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217046.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217046.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217046.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217046.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // This receiver takes the ringtone service's result broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217046.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app217046.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // This receiver takes the manager's loaded, not-loaded, saved, expanded and error
        // broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217046.Radio10948.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app217046.Radio10948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app217046.Radio10948.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app217046.Radio10948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app217046.Radio10948.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // updateProgress returns at once unless the service is set and playing this playlist; the
        // connection callback calls it again once bound.
        updateProgress();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only an expandable list that the manager is not saving or expanding is written out here.
        if (playlistExpandable && !Radio10948_PlaylistManager.isSaving(this)) {
            // The manager is given the current playlist to save before the activity stops.
            savePlaylist();
        }

        // A running cache sync is cancelled so it stops looping over the playlist.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again; audioService itself stays
        // set until onDestroy.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceConnecting = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes the next lookup fresh, and a null trackTitleView makes
        // updateProgress reload the now-playing title.
        trackTitleView = null;
        seekBar = null;

        // The spinner is removed and any deferred spinner request is cleared.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the metadata task before the activity goes away keeps its result from opening
        // a dialog; the pending item is dropped too.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on restart: status EXPANDED starts a new expand,
        // SAVED reloads with the default max age, and any other status leaves the list as it is.
        if (playlistExpandable) {
            ActivityTracker.onActivityRestart();
            PlaylistStatus status = Radio10948_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Radio10948_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the retain that happens during a configuration change; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public final void onTrackClicked(int trackIndex) {
        // Negative indexes are ignored, so only a real row starts playback.
        if (trackIndex >= 0) {
            playTrack(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        // Entries are added only for a valid index. Each entry's item id is the track index and
        // its group id the action handled in onContextItemSelected. The ringtone entry also needs
        // isMobileDevice, and the track-info entry needs a non-null item.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && isMobileDevice()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
                // dialog is shown. Both OK and cancel clear showingTrackInfo, so a closed dialog
                // is not restored after recreation.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;
            }

            case DIALOG_GET_TRACK_INFO: {
                // Indeterminate progress dialog shown while metadata loads. Cancelling it cancels
                // the task, drops the pending item and removes the dialog, so the next showDialog
                // builds a fresh one.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface progress) {
                        if (trackInfoTask != null) {
                            // Cancelling the task prevents subsequent calls to
                            // onPostExecute.
                            //
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Every section below follows one rule: heading, divider and text are VISIBLE with the
            // text set when the string is non-empty, and all three are GONE otherwise.
            // showTrackInfo sets artist, album and year to "", so those three sections are hidden
            // after a fetch.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View labelView, lineView;
                TextView contentView;

                labelView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                contentView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoArtist);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                contentView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoAlbum);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                contentView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoYear);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                contentView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoShoutcast);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                contentView = trackInfoView
                        .findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoDescription);
                        contentView.setVisibility(View.VISIBLE);

                        // The restored scroll offset is posted, so it runs after the description
                        // text has been laid out; it is applied only when there is a description.
                        final ScrollView scrollView = trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO) {
            // Chooses the metadata task by item kind: live streams use StreamMetadataTask, assets
            // use AssetMetadataTask on an opened file descriptor, and everything else uses
            // RemoteMetadataTask. Each result reaches a listener that carries the item.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams are queried with StreamMetadataTask unless their URL equals
                // lastBadStatusUrl; such a URL goes straight to an empty result.
                if (item.sourceType.isLiveStream()) {
                    // Example: with lastBadStatusUrl null, any non-null stream URL is fetched;
                    // with it equal to the item's URL, the empty result is shown without a
                    // request.
                    if (isNewStatusUrl(item.uri)) {
                        pendingTrackInfoItem = item;
                        // An invalid status page is recorded in lastBadStatusUrl, so it is not asked
                        // again.
                        StreamMetadataTask task = new StreamMetadataTask(new TrackMetadataListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // Last time it gave an invalid response, so show nothing.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener callback = new TrackInfoLoadedListener(this, item);
                    // The asset path is the item's uri, prefixed with the playlist's audioFolder
                    // when that is non-empty: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            String audioFolder = playlist.audioFolder;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                path = audioFolder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException io) {
                            io.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Non-asset, non-stream items are fetched by RemoteMetadataTask with the
                        // item's uri as its one parameter.
                        RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Nothing to show
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Called with a fetch result or TrackMetadata.empty(). The task fields are cleared at once,
     * and the dialog work is posted to the handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // Metadata compared by reference with TrackMetadata.empty(), or null, shows
                    // only the item title and an empty stream section.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            // A song title goes under the item title after a blank line: item
                            // "Station" and song "Tune" give "Station", an empty line, then
                            // "Tune".
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream section is an online or offline line, chosen by streamStatus
                        // being non-zero, followed by lines for current and unique listeners,
                        // peak, maximum and bitrate.
                        trackInfoShoutcast = (metadata.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + lineSep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + lineSep + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + lineSep + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineSep + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Artist, album and year are cleared and the description comes from the item,
                    // so the dialog shows only title, stream section and description.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatusUrl(item.uri);
                }
            });
        }
    }

    private void ensureStoragePermission(int mode, int trackIndex) {
        // Mode and index are stored first, because the rationale dialog and
        // onRequestPermissionsResult read them later rather than receiving them.
        pendingPermissionType = mode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If the system says a rationale should be shown, the explanation dialog comes first
            // and its OK button requests the permission with pendingPermissionType as the request
            // code; Cancel, any other button or dismissal clears the pending state. Otherwise the
            // permission is requested directly with the mode as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we need this permission
                //
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // OK button pressed
                                    //
                                    ActivityCompat.requestPermissions(Radio10948.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(Radio10948.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mode);
            }
        } else {
            // Permission has already been granted
            switch (mode) {
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings for error messages; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClick,
                                      DialogInterface.OnCancelListener onCancel) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // OK and Cancel share one click listener, which tells them apart by the which argument;
        // back or outside-touch dismissal goes to the cancel listener.
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    private void showToast(String message) {
        // Null or empty messages are ignored, and later messages reuse the same Toast.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Clears the running track-info task and its pending item. */
    void clearTrackInfoTask() {
        // Same reset as the start of showTrackInfo, but no dialog is removed or shown.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** The track-info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Lets the status page recorded as bad be asked for again. */
    void resetLastBadStatusUrl() {
        lastBadStatusUrl = null;
    }

    /**
     * A null URL is never new, so such an item gets no stream fetch. A URL equal to lastBadStatusUrl
     * is not new either.
     */
    private boolean isNewStatusUrl(String url) {
        // Example: with lastBadStatusUrl "u1", "u2" is new and "u1" is not; with lastBadStatusUrl
        // null, every non-null URL is new.
        boolean result = false;
        if (url != null) {
            if (!url.equals(lastBadStatusUrl)) {
                result = true;
            }
        }
        return result;
    }

    private void requestWriteSettingsPermission(int mode, int trackIndex) {
        // The pending mode and index are stored before the dialog, because the settings screen
        // returns through onActivityResult with no track information.
        pendingPermissionType = mode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // OK button pressed
                            //
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev137436.app217046"));
                            startActivityForResult(intent,
                                PERMISSION_WRITE_SETTINGS_RINGTONE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Make sure it's the request we asked for
        //
        int type = RingtoneManager.TYPE_RINGTONE;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    //
                    type = RingtoneManager.TYPE_RINGTONE;
                    setTrackAs(pendingTrackIndex, type);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    //
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setTrackAs(pendingTrackIndex, type);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    //
                    type = RingtoneManager.TYPE_ALARM;
                    setTrackAs(pendingTrackIndex, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared after every result, granted or not, including codes passed
        // to the base class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; canWriteSettings is checked again, and only then does the
        // chain move on to the storage permission with the stored mode and index.
        if (requestCode == PERMISSION_WRITE_SETTINGS_RINGTONE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    // Write Settings permission granted, so check for Write
                    // External Storage permission (if granted, this will take
                    // action, otherwise, it will ask for permission and then
                    // take action).
                    //
                    ensureStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 write access needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A device without a telephony manager is treated as mobile; otherwise any phone type other
     * than PHONE_TYPE_NONE counts.
     */
    private boolean isMobileDevice() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the share text. A titled item gives the title, any of artist, album and year in
     * parentheses joined by ", ", and the uri when isShoutcast. Example: title "T", artist "A",
     * year "Y" gives listening_to("T (A, Y)"). An untitled item uses its uri or "", and a null
     * item gives listening_to("").
     */
    private String getListeningText(AudioItem item) {
        String trackTitle = "";

        if (item != null) {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                if (item.isShoutcast()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    // Attach the stream URL
                    //
                    trackTitle += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = item.uri;
                } else {
                    trackTitle = "";
                }
            }
        }

        trackTitle = getString(R.string.listening_to, trackTitle);

        return trackTitle;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Play / Pause
        //
        boolean isThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The time view is found lazily and kept; a missing view means the text is dropped.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays. An expander configured
     * like onCreate's static path is handed to the manager before the EXPAND intent is sent,
     * SAVE_AFTER_EXPANDING is set, and the spinner starts, with its result arriving as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev137436.app217046.Radio10948.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Radio10948_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = PLAYLIST_KEY;
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio10948_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev137436.app217046.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio10948_track_files);
        intent.putExtra("com.mivorio.dev137436.app217046.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio10948_track_titles);
        intent.putExtra("com.mivorio.dev137436.app217046.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio10948_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app217046.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio10948_track_types);
        intent.putExtra("com.mivorio.dev137436.app217046.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev137436.app217046.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set on the playlist, but the item is looked up through the adapter;
            // playback starts only when the adapter returns an item and the service is set.
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item;
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        } else {
            item = null;
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setKeepPosition(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app217046.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // A null title view makes updateProgress reload the now-playing title.
            trackTitleView = null;

            // If the service is not bound, the same PLAY intent is used to bind again; otherwise
            // progress is refreshed at once.
            if (!serviceBound) {
                serviceConnecting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgress();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Content comparison through isSamePlaylist decides whether the service's list counts as
        // this one.
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Priority is the playlist's own mode, then the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // The refresh item's action view is replaced with the refresh_progress layout; without
            // the item the request is stored for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Clearing the action view brings back the normal refresh icon; the deferred request is
        // cleared in both cases.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void updateProgress() {
        // Nothing updates unless the service is set and playing this playlist.
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        // Progress
        //
        if (audioService.isActive()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // A position of -1 shows "0:00"; otherwise TimeFormatter formats the position.
            int time = audioService.getCurrentPosition();
            if (time != -1) {
                setCurrentTime(TimeFormatter.formatTime(time));
            } else {
                setCurrentTime("0:00");
            }

            // Check if we're playing
            // to decide about updates
            //
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        } else {
            setCurrentTime("0:00");
        }

        // Play / Pause
        //
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app217046.Radio10948.PlaylistManager.action.SAVE", null, this,
            Radio10948_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app217046.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager receives the playlist before the SAVE intent is sent.
        Radio10948_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev137436.app217046.Radio10948.PlaylistManager.action.LOAD", null, this,
            Radio10948_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app217046.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The max age given by the caller is passed to the manager as MAX_AGE_MILLISECS.
        intent.putExtra("com.mivorio.dev137436.app217046.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Applies the mode to this playlist and to the service's playlist when either exists, stores
     * its name under PLAYLIST_MODE in the shared AudioActivity preferences, and shows the message
     * if one is given; commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app217046.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode through the service and to this playlist, stores its name under REPEAT_MODE
     * in the same preferences file as the shuffle mode, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app217046.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void applyThemeColor(int themeColor) {
        // If not set explicitly, use the color from the toolbar theme
        //
        if (themeColor == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getStyles(this, resId));
            }
        } else {
            this.themeColor = themeColor;
        }

        // Now work out the theme text color
        //
        themeTextColor = this.themeColor;
        // The secondary text color is derived from the toolbar theme styles with themeColor as the
        // fallback argument, and starts as themeColor when no theme id resolves.
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            themeTextColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getStyles(this, resId), this.themeColor);
        }
        {
            // Play, pause and stop icons get the color through an SRC_IN filter, and the title and
            // time texts get it as their text color.
            ImageView imageView = findViewById(R.id.play);
            if (imageView != null) {
                imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageView = findViewById(R.id.pause);
            if (imageView != null) {
                imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.themeColor);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.themeColor);
        }
        {
            ImageView imageView = findViewById(R.id.stop);
            if (imageView != null) {
                imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void savePlaybackPreferences() {
        // Without the layout manager there is no list position to store.
        if (layoutManager == null) {
            // List view not ready yet
            //
            return;
        }

        // Index of first completely visible view in the recycler view
        //
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION, as with an empty list, is stored as row 0.
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX, listIndex);
                // Playback state and current index are written only when a playlist exists; the
                // list row is written in any case.
                if (playlist != null) {
                    editor.putString(PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void refreshPlaylistView() {
        if (playlistView != null) {
            // The first call creates the adapter for this playlist; later calls only swap the
            // playlist into the existing adapter.
            if (playlistView.getAdapter() == null) {
                // Set up the playlist adapter
                //
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio10948));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // The stored first-visible row, 0 by default, is scrolled into view after each
                // refresh.
                int listIndex = prefs.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending autoplay starts track 0 when the service is stopped, or when it is paused
            // on a different playlist; the flag is cleared whenever a playlist and service exist,
            // whether or not playback started.
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                    ||
                    (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Self-rescheduling one-second tick that updates the time text, and the seek bar when one is
     * known; it posts itself again only while the service is still playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getCurrentPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.formatTime(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int time = audioService.getCurrentPosition();
                    if (time != -1) {
                        setCurrentTime(TimeFormatter.formatTime(time));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones, that the device has a phone; each failure
     * shows its own toast. Only then does SetRingtoneService get the item, the playlist's audio
     * folder and the type.
     */
    private void setTrackAs(int trackIndex, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.sourceType.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isMobileDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app217046.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app217046.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev137436.app217046.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the title view is missing, so the text is still saved
        // with the instance.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stopping the timer first keeps a pending tick from hiding the time after it has been
        // made visible.
        if (blinkTimer != null && currentTimeView != null) {
            // Cancel the timer first (in case it's pending), then make
            // sure the time stays visible.
            //
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Seek bar and time text both return to zero; the seek bar is looked up if not yet known.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // If the service holds a playlist whose content matches the new one, the
    // track index and playback state of the service version are carried over
    // before the new playlist is handed to the service.
    //
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns without handing over the list when the service's list differs in content from
        // the new one. When the service's list is identical to this activity's playlist field,
        // only the playback state is copied. Example: the stored index is -1 and the service's
        // current item is found at 2 in the new list, so the new list's current index becomes 2.
        if (audioService != null && newPlaylist != null) {
            Playlist storedPlaylist = audioService.getPlaylist();
            if (storedPlaylist != null) {
                Playlist.logState();
                if (!storedPlaylist.isIdentical(playlist)) {
                    if (!storedPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int storedTrackIndex = storedPlaylist.getCurrentIndex();
                    // The stored index is trusted only when it is set and its item matches the
                    // service's current item; otherwise the current item is searched in the new
                    // list, by item and then by uri.
                    if (storedTrackIndex == -1
                            || !AudioItem.areSame(storedPlaylist.getItem(storedTrackIndex), audioService.getCurrentItem())) {
                        // Look for the track that's playing in the new playlist
                        //
                        AudioItem storedItem = audioService.getCurrentItem();
                        if (storedItem != null) {
                            storedTrackIndex = newPlaylist.indexOf(storedItem);
                            if (storedTrackIndex == -1) {
                                storedTrackIndex = newPlaylist.indexOfUri(storedItem.uri);
                            }
                        } else {
                            storedTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(storedTrackIndex)) {
                        newPlaylist.setCurrentIndex(storedTrackIndex);
                    }
                }
                // Playback state follows the service's state whenever the service held a list of
                // the same content.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to LocalBinder to reach the service. Everything below relies on
            // audioService being set first.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            // Marked bound only here, once the service object is known.
            serviceBound = true;

            updateProgress();

            // A paused session of this playlist starts the blink at once, so the paused look does
            // not wait for a state broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list with the same content replaces this activity's list,
                // keeping the service's index and state, and the adapter shows it. An empty or
                // missing service list is replaced by this activity's list instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's version of the playlist
                        //
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setKeepPosition(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setKeepPosition(false);
                }

                // Autoplay waits for both playlist and service, so it can fire here or in
                // refreshPlaylistView, whichever comes later.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service is reached the same way as the audio service, and its cache file
            // is requested at once.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheConnected = true;

            // Open the cache
            //
            audioCacheService.requestLoad("Radio10948_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            // The cache controller is cleared with the connection.
            cacheController = null;
        }
    };

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app217046.Radio10948.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the list is replaced: true when the service exists and either
                // has no list or holds one with the same content as the old list, meaning the
                // service should get the new list too.
                boolean isServicePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist()
                        .isSamePlaylist(playlist));
                // A loaded list always starts with repeat OFF and keeps the shuffle mode read from
                // the old list or the service.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio10948_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded list is saved back through the manager right away.
                    savePlaylist();

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateProgress();

                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev137436.app217046.Radio10948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored to load, so the list is rebuilt by expanding it.
                startPlaylistExpand();
            } else if ("com.mivorio.dev137436.app217046.Radio10948.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, but without an explicit save, since the
                // expand request already asked for saving; the spinner stops even if no list
                // arrived.
                boolean isServicePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist()
                        .isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio10948_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev137436.app217046.Radio10948.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app217046.Radio10948.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string must name a PlaylistStatus constant, as Enum.valueOf requires;
                // only ERROR_EXPANDING has an effect here, stopping the spinner.
                String status = intent.getStringExtra("com.mivorio.dev137436.app217046.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus
                            .valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this same playlist.
            boolean isThisPlaylist = isPlayingThisPlaylist();
            if (isThisPlaylist) {
                if ("com.mivorio.dev137436.app217046.broadcast.STATE_CHANGED".equals(action)) {
                    String stringState = intent.getStringExtra("com.mivorio.dev137436.app217046.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app217046.extra.PLAYER_TYPE", 0);

                    // Preparing and Stopped reset the time to 0:00 and stop the blink; Playing
                    // refreshes progress; Paused starts the blink. The play and pause buttons
                    // follow each state, and after any state change the rows are redrawn.
                    switch (AudioService.PlaybackState.valueOf(stringState)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(/* playing= */ true);

                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing: {
                            updateProgress();
                            updatePlayPauseButtons(/* playing= */ true);

                            stopBlinking();
                            break;
                        }
                        case Paused:
                            updatePlayPauseButtons(/* playing= */ false);
                            startBlinking();
                            break;
                        case Stopped:
                            resetProgress();

                            updatePlayPauseButtons(/* playing= */ false);

                            stopBlinking();

                            // On stop the title is blanked unless it already shows the no_track
                            // string.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app217046.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position comes from the SEEK_POSITION extra, 0 if absent, and updates
                    // the seek bar when one is known and the time text in any case.
                    if (seekBar != null) {
                        int timeValue = intent.getIntExtra("com.mivorio.dev137436.app217046.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(timeValue);
                        setCurrentTime(TimeFormatter.formatTime(timeValue));
                    } else {
                        int timeValue = intent.getIntExtra("com.mivorio.dev137436.app217046.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormatter.formatTime(timeValue));
                    }
                } else if ("com.mivorio.dev137436.app217046.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text shows no_track. A non-empty text while the service
                    // is stopped becomes "" unless the title already shows no_track, so a stopped
                    // player does not bring back an old title.
                    String text = intent.getStringExtra("com.mivorio.dev137436.app217046.extra.NOW_PLAYING_TEXT");
                    // Empty string means no track title:
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }

                    setTrackTitle(text);
                } else if ("com.mivorio.dev137436.app217046.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev137436.app217046.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; an error with no message changes
                    // nothing.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app217046.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app217046.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app217046.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with the service's playback.
     * doInBackground returns whether any entry changed, and onPostExecute then redraws the list.
     * Every check reads the activity's fields through radio.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Activity whose playlist, services and list view the task uses.
         */
        Radio10948 radio;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // verifyFiles enables the file-existence check, and downloadQueued lets queued
                // entries start downloading during the sync.
                boolean verifyFiles = CacheSettings.shouldVerifyFiles();
                boolean downloadQueued = CacheSettings.shouldDownloadQueued();

                // If the audio service is running, sync using the currently bound Playlist
                //
                if (radio.audioService != null) {
                    // When the service plays another playlist, its current item is not used;
                    // AudioItem.empty() is compared against each entry instead.
                    boolean isCurrentPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());

                    AudioItem currentItem = null;
                    if (isCurrentPlaylist) {
                        currentItem = radio.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = radio.playlist.size();
                    // The loop checks isCancelled before each item, so cancelling in onStop ends
                    // it between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (radio.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);

                                if (cacheItem.available) {
                                    // An entry marked available keeps that mark only when
                                    // reallyAvailable becomes true, which needs verifyFiles, a
                                    // non-empty uri and an existing file at the cache path;
                                    // otherwise it is marked unavailable and the change is
                                    // recorded.
                                    boolean reallyAvailable = false;
                                    if (verifyFiles && radio.audioCacheService != null
                                            && uri != null && uri.length() > 0) {
                                        String filePath = radio.audioCacheService.getFilePath(uri);
                                        if (new File(filePath).exists()) {
                                            reallyAvailable = true;
                                        }
                                    }
                                    if (!reallyAvailable) {
                                        radio.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheItemStatus cacheItemStatus = cacheItem.status;
                                // A queued entry is downloaded without autoplay when that setting
                                // is on and the item is downloadable and not a live stream.
                                if (downloadQueued && cacheItemStatus == CacheItem.CacheItemStatus.QUEUED) {
                                    // Download the audio
                                    //
                                    if (item.isDownloadable() && !item.sourceType.isLiveStream()) {
                                        radio.audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if (cacheItemStatus == CacheItem.CacheItemStatus.PLAYING
                                    || cacheItemStatus == CacheItem.CacheItemStatus.STREAMING) {
                                    // Only the service's current item may be playing or streaming
                                    //
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left as it was otherwise.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the availability check runs, since there is no
                    // playback state to mirror.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);

                                if (cacheItem.available) {
                                    boolean reallyAvailable = false;
                                    if (verifyFiles && radio.audioCacheService != null
                                            && uri != null && uri.length() > 0) {
                                        String filePath = radio.audioCacheService.getFilePath(uri);
                                        if (new File(filePath).exists()) {
                                            reallyAvailable = true;
                                        }
                                    }
                                    if (!reallyAvailable) {
                                        radio.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The rows are redrawn only when the sync finished uncancelled, changed something and
            // the list view exists.
            if (!isCancelled() && changed && radio.playlistView != null) {
                // Just tell the adapter to retrieve the view data
                //
                RecyclerView.Adapter adapter = radio.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
