/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls. Playback is driven
 * by start-service intents sent to a bound AudioService, and the screen follows that service's
 * state, position, now-playing and error broadcasts. The playlist is either built at once from
 * resource arrays or comes from Radio92185_PlaylistManager, whose load, expand and save results
 * return as broadcasts. Click handlers, receivers and service connections all share the playlist
 * and audioService fields. onStart binds and registers receivers; onStop unbinds, unregisters and
 * saves the playlist.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.util.concurrent.TimeUnit;

/**
 * Activity that is its own listener for the control buttons and for the row clicks and context
 * menus raised by PlaylistAdapter. The context menu encodes the chosen action in the menu group id
 * and the row position in the item id, and onContextItemSelected decodes both. Ringtone,
 * notification and alarm actions go through a write-settings check and then a storage permission
 * check before SetRingtoneService is started. Track info is fetched asynchronously behind progress
 * dialog 3 and then shown in dialog 2.
 */
public class Radio92185 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Protected so CacheStateTask can reach it through its owner field and redraw the rows after
     * cache state changes.
     */
    protected RecyclerView recyclerView;
    /**
     * Besides laying out rows, saveListState reads the first fully visible row from it, and
     * setupList scrolls it back to that saved row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the last real toolbar color from onToolbarSwatchReady, which also paints the controls
     * bar with it; a value of -1 from that callback never reaches this field.
     */
    private int toolbarSwatch;
    /**
     * -1 means not yet chosen; onCreate replaces it with ThemeHelper's accent color, and
     * ThemeHelper.getAppName receives it when building the fallback share text.
     */
    int themeColor = -1;
    /**
     * Only an initial value: applyTheme overwrites it, and onCreate calls applyTheme, so the
     * buttons and texts are tinted with the computed color.
     */
    private int textColor = -536870913;
    /**
     * Set by applyTheme from the toolbar base color and textColor; it equals textColor when no
     * toolbar theme attribute resolves.
     */
    private int accentColor = -536870913;
    /**
     * The three buttons are looked up lazily and may stay null if the controls layout lacks them,
     * so every use checks for null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing. It is saved as
     * "StatusText", and the Stopped handling compares it with the no_track string before blanking
     * the title.
     */
    private String statusText;
    private TextView timeView;
    /**
     * The list shown in the adapter. It can be replaced by the service's own instance in
     * onServiceConnected, or by the manager's list in PlaylistManagerReceiver, so callers re-read
     * the field rather than caching it.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayMode defaultPlayMode = PlayMode.STREAM;
    /**
     * Set when the playback binding connects and cleared in onDestroy. onStop unbinds without
     * clearing it, so it can still point at the old service after a restart until the next
     * connection replaces it.
     */
    private AudioService audioService;

    /**
     * playbackBound and playbackBinding together stop onStart from binding twice: binding sets
     * playbackBinding, the connection sets playbackBound, and onStop clears both after unbinding.
     */
    private boolean playbackBound = false;
    private boolean playbackBinding = false;
    /**
     * Set and cleared by cacheServiceConnection.
     */
    private boolean cacheBound;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Set only by cacheServiceConnection. Download and delete actions fall back to start-service
     * intents to AudioCacheService while it is null, but cancel and progress reset need it bound.
     */
    private AudioCacheService audioCacheService;
    private CacheController cacheController;

    /**
     * These flags decide which context-menu entries and whether the share action appear; each
     * starts false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareTrackEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * Flipped by the blinkTimer runnable on every tick, so the elapsed time alternates between
     * visible and invisible while paused.
     */
    private boolean blinkVisible = false;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;

    private static boolean initialized = true;
    /**
     * Static, so one resolver is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();

    /**
     * Created with the activity on the UI thread, so runnables posted from metadata callbacks run
     * on that thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; it stays -1 when no default display is returned.
     */
    private int rotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which resets it.
     */
    private boolean retainingInstance;

    /**
     * True when the playlist is loaded and expanded through Radio92185_PlaylistManager rather than
     * built directly from resources; onRestart and onStop act only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item; onCreateOptionsMenu removes the item when this is false.
     */
    private boolean needRefresh;
    /**
     * The refresh menu item whose action view is swapped for a progress layout; null when the item
     * was removed or the menu is not built yet.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation was requested before refreshItem existed, so
     * onCreateOptionsMenu can start it once the menu is built. It is also saved across recreation.
     */
    private boolean progressWhenReady;

    /**
     * True while the track-info dialog (id 2) is open; both dialog buttons and cancel clear it,
     * and it is saved so recreation can reopen the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, created in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's ScrollView; onPrepareDialog restores it after layout, and
     * each fresh fetch resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2. An empty or null value hides that section's heading, line and text,
     * and all of them are saved in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 shows. It is saved as
     * "GettingTrackInfo", so a fetch interrupted by recreation restarts when dialog 3 is prepared
     * again.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata fetch. Cancelling dialog 3 or destroying the activity cancels it, and a
     * finished fetch clears it.
     */
    MetadataTask infoTask;
    /**
     * URI compared by differsFromLastBadStatusUrl to skip a stream fetch. It is volatile, so a
     * write from any thread is visible to that UI-thread check, and it is saved under the
     * "LastBad7Html" key.
     */
    volatile String lastBadStatusUrl;

    /**
     * -1 means no request is waiting. Types 1, 2 and 3 are ringtone, notification and alarm; they
     * match the context-menu group ids and double as permission request codes.
     */
    private int pendingRequestType = -1;
    /**
     * Row index for the waiting request, carried across the system settings screen and the
     * permission prompt; -1 means none.
     */
    private int pendingItemIndex = -1;

    /**
     * When true, the service connection or setupList starts track 0; onCreate clears it.
     */
    private boolean pendingTrackOpen;

    /**
     * Background cache reconciliation task, cancelled in onStop so it does not outlive the visible
     * activity.
     */
    private CacheStateTask cacheStateTask;

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio92185_activity_title);
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettingsAccess. If
     * the permission is now granted and a request is waiting, the ringtone flow resumes with the
     * stored type and index; otherwise the waiting request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // Both fields must be set. After a cancelled dialog they are -1, so returning
                    // from the settings screen does nothing.
                    if (pendingRequestType != -1 && pendingItemIndex != -1) {
                        requestRingtoneAccess(pendingRequestType, pendingItemIndex);
                    }

                } else {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
                break;
            }

        }
        // Every request code, handled or not, is passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Dispatches on the control's view id. Play, pause and stop are sent as intents to the
     * service's own class with startService, using the action names the bound service reports, so
     * nothing happens before the binding has connected.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {

                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // With no playlist the service is told to start at index 0.
                        startIntent.putExtra("com.mivorio.dev137436.app217046.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        startIntent.putExtra("com.mivorio.dev137436.app217046.extra.PLAYER_TYPE", 3);
                        startService(startIntent);

                        String event = getEventName();
                        String screenName = getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // If the service is playing this playlist, the service moves to the previous
                // track. Otherwise only the local cursor moves and every row is redrawn so the
                // highlighted current row follows it. With no playlist at all, an error toast is
                // shown.
                case R.id.prev: {
                    if (isPlayingPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.movePrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        // Same split as previous: the service advances its own playlist when
                        // playing this one; otherwise the local cursor advances with reason
                        // MANUAL.
                        playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other
                    // mode becomes SEQUENTIAL. The toast confirms the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF. With no playlist the mode
                    // counts as OFF, so a tap selects ONE_TRACK; setRepeatMode then updates only
                    // the service and the stored preference.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public final void onTrackClicked(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);

            String event = getEventName();
            String screenName = getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Builds entries only for a valid row. Each entry carries its action as the group id (6
        // track info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the row position as the
        // item id, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // Track info is offered only when the row has an item; a null item just gets the
                // generic menu title.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio; notification and alarm entries need
            // only their flags.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item id holds the row position set by populateContextMenu; -1 is not a row and goes
        // to the superclass.
        int index = item.getItemId();

        if (index != -1) {
            // Groups 1 to 3 share one flow: with write-settings permission they go straight to the
            // storage permission step, otherwise the user is first asked for write-settings
            // access. Every known group reports the event as handled, even when a guard made it do
            // nothing.
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneAccess(1, index);
                        } else {
                            requestWriteSettingsAccess(1, index);
                        }
                    }
                    break;
                }
                case 2:  {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneAccess(2, index);
                        } else {
                            requestWriteSettingsAccess(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneAccess(3, index);
                        } else {
                            requestWriteSettingsAccess(3, index);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareTrackEnabled) {
                        // The share intent stays null when the playlist or item is missing, so
                        // only a toast is shown in those cases.
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String text = getListeningText(track);
                                // An empty listening text falls back to the listening_to format
                                // filled with the app name.
                                if (text.length() == 0) {
                                    String appName = ThemeHelper.getAppName(this, themeColor);
                                    text = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    // Stores the track and shows progress dialog 3; the fetch itself starts in
                    // onPrepareDialog for id 3, which reads pendingTrack.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            track.sourceType.isLiveStream();
                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        // Downloads only downloadable, non-live tracks. A bound cache service is
                        // called directly; otherwise a DOWNLOAD intent with FROM_URI and AUTOPLAY
                        // (true here, false in group 12) starts AudioCacheService.
                        if (track != null && track.isDownloadable() && !track.sourceType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(track.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev137436.app217046.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app217046.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev137436.app217046.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            String event = getEventName();
                            String screenName = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.sourceType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(track.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev137436.app217046.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app217046.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev137436.app217046.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    // Groups 14 and 15 both just play the selected row.
                    playTrack(index);

                    String event = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(index);

                    String event = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pauses only when the service is playing this playlist and the row is its
                    // current track. Clearing keep-position first means the service is not asked
                    // to hold the position across this pause.
                    if (audioService != null && playlist != null) {
                        boolean playingSelectedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingSelectedPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setKeepPosition(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    // Stop follows the same rule as pause: only the service's current track of
                    // this playlist is affected.
                    if (audioService != null && playlist != null) {
                        boolean playingSelectedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (playingSelectedPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setKeepPosition(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                case 18: {
                    // Resets playback progress. For the current track of the playing playlist, the
                    // service position and the cached progress (when the cache is bound) go to 0.
                    // For any other row, only the cached progress is reset, and only when the
                    // cache is bound. Rows are redrawn only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean playingSelectedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        boolean updated = false;

                        if (playingSelectedPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setKeepPosition(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Deletes the cached file directly through the bound service, or with a DELETE
                    // intent carrying FROM_URI when it is unbound.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(track.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev137436.app217046.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev137436.app217046.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    // Unknown groups return the superclass result immediately and skip the handled
                    // flag below.
                    return super.onContextItemSelected(item);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio92185_activity_title);

        boolean restoreTrackInfoState = false;

        { // Setup main view.
            // Fills the controls stub with the radio controls layout; setInflatedId(View.NO_ID)
            // leaves the inflated view without an id.
            ViewStub viewstub = findViewById(R.id.music_controls);
            if (viewstub != null) {
                viewstub.setLayoutResource(R.layout.radio_controls);
                viewstub.setInflatedId(View.NO_ID);
                View inflated = viewstub.inflate();
                if (inflated == null) {
                    viewstub.setVisibility(View.GONE);
                }
            }

            // Buttons are found after inflation and routed to onClick; missing ones are skipped.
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

            recyclerView = findViewById(R.id.recycler);
            // Lets the RecyclerView skip re-measuring itself when the adapter content changes.
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);

            if (themeColor == -1) {
                themeColor = ThemeHelper.getAccentColor(this);
            }

            // Restores the dialog, title and refresh-menu state written by onSaveInstanceState;
            // the keys must match on both sides.
            if (savedInstanceState != null) {
                showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
                this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
                // A saved pendingTrack means a fetch was running at save time, which later makes
                // the playlist load ask for a maximum age of 0.
                restoreTrackInfoState = (pendingTrack != null);
                this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                this.statusText = savedInstanceState.getString("StatusText");
                // Puts the last status line back into the title view.
                if (this.statusText != null) {
                    setTrackTitle(this.statusText);
                }

                progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

            pendingTrackOpen = false;

            // If the manager is already loading or expanding, for example after a rotation, no
            // second request is started and the broadcast it sends later fills the list. On a
            // fresh start the refresh item is shown whenever the playlist is expandable, and a
            // running expansion gets the refresh animation, deferred through progressWhenReady
            // until the menu exists.
            if (Radio92185_PlaylistManager.isLoadingOrExpanding(this)) {
                if (savedInstanceState == null) {
                    playlistExpandable = Playlist.isExpandable(this,
                            R.array.Radio92185_track_types,
                            R.array.Radio92185_track_files);
                    needRefresh = playlistExpandable;
                }
                if (Radio92185_PlaylistManager.isExpanding(this)) {
                    startRefreshAnimation();
                }
            } else {
                // Expandable lists go through the manager. The maximum age is 0 while a track-info
                // dialog is shown or being restored, and otherwise one day,
                // TimeUnit.DAYS.toMillis(1) = 86,400,000 ms.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio92185_track_types,
                        R.array.Radio92185_track_files);
                if (playlistExpandable) {
                    needRefresh = true;
                    // Load the saved playlist, if available.
                    startPlaylistLoad((showingTrackInfo || restoreTrackInfoState) ? 0 : TimeUnit.DAYS.toMillis(1));
                } else {
                    // A non-expandable list is built synchronously from the resource arrays. It
                    // uses automatic expand policy, the current shuffle mode, repeat off and this
                    // class as owner, and is then attached to the adapter.
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                    expander.storageKey = "Radio92185/radio_playlist_217046_137436_92185";
                    expander = expander.loadFromResources(this,
                            R.array.Radio92185_track_files,
                            R.array.Radio92185_track_titles,
                            R.array.Radio92185_track_descriptions,
                            R.array.Radio92185_track_types);
                    expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                    expander.shuffleMode = getShuffleMode();
                    expander.repeatMode = Playlist.RepeatMode.OFF;
                    expander.ownerClassName = getClass().getName();
                    playlist = expander.build();

                    setupList();
                }
            }

            // Makes the hardware volume keys control the music stream while this screen is in
            // front.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            { // Content area ad banner.
                ActivityTracker.setupAdLayout(this, findViewById(R.id.contentAdLayout));

                // Remember the current display rotation.
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                if (display != null) {
                    rotation = display.getRotation();
                }
            }

            // -1 tells applyTheme to derive the text color from the toolbar theme.
            applyTheme(-1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) keeps the fetch from reaching its completion callback on this destroyed
        // instance, and clearing pendingTrack leaves no fetch to resume.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        // Only drops the reference; the binding itself is undone in onStop.
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll position, playback state and current index in the activity's
        // preferences, so setupList can restore the scroll after a restart.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed lists react. An EXPANDED status triggers a new expansion and a SAVED
        // status a reload with a one-day maximum age; any other status changes nothing.
        if (playlistExpandable) {
            ActivityTracker.onActivityRestart();
            PlaylistStatus status = Radio92185_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is going through a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only an unfinished fetch is saved; onCreate treats a null value as no fetch to restore.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is open; otherwise no
        // value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the action bar when enabled and removed otherwise. The repeated inner
        // null check changes nothing and only sets the share icon.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeps refreshItem only when the refresh entry stays in the menu, so start and
        // stopRefreshAnimation have a target. An animation requested before the menu existed is
        // started now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument overload receives the handled flag and decides the final
        // result.
        handled = super.onCreateOptionsMenu(inflater, menu, handled);
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                Intent shareIntent = null;

                String text = "";

                // An active service supplies the now-playing text, skipping the placeholder, plus
                // the URI for a Shoutcast station. Otherwise the local current track is used, and the app
                // name is the last fallback.
                if (audioService != null && audioService.isActive()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackText);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isShoutcast()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += track.uri;
                    }
                } else {
                    // Without an active service, the local current track supplies the text, but
                    // only when the playlist has a current index other than -1.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        text = getListeningText(track);
                    }
                }

                // Whatever the source, an empty text becomes the listening_to message with the app
                // name.
                if (text.length() == 0) {
                    String appName = ThemeHelper.getAppName(this, themeColor);
                    text = getString(R.string.listening_to, appName);
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                // The menu stop entry needs the bound service, yet it is marked handled either
                // way.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                // The shuffle entries leave handled false, so their result also depends on the
                // superclass.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat entries count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                // The entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position first, then asks the manager to rebuild the list,
                // which also starts the refresh animation.
                saveListState();
                expandPlaylist();

                String event = getEventName();
                String screenName = getActivityTitleForAnalytics();

                handled = true;
                break;
            }
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start so a preference change made elsewhere takes effect when the screen
        // comes back.
        defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed. The START action and player
        // type 3 travel in the bind intent, and onServiceConnected fills audioService.
        if (!playbackBound && !playbackBinding) {
            playbackBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app217046.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app217046.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for the service's state, now-playing text, position, track and error broadcasts,
        // limited to the default category.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217046.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217046.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217046.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217046.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217046.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        // Listens for the ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217046.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app217046.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts; they
        // complete the requests made by startPlaylistLoad, expandPlaylist and savePlaylist.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217046.Radio92185.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app217046.Radio92185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app217046.Radio92185.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app217046.Radio92185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app217046.Radio92185.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService still holds whatever the last connection left (null on a first start), so
        // this refresh may use the earlier service; the new connection refreshes again when it
        // arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the manager-backed playlist unless the manager is already saving or expanding,
        // which avoids a second save racing the first.
        if (playlistExpandable) {
            if (!Radio92185_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // Unbinds only if the connection actually completed; both flags are cleared so the next
        // onStart binds again.
        if (playbackBound) {
            unbindService(playbackConnection);
            playbackBound = false;
            playbackBinding = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling the cached views makes updatePlaybackUi rewrite the title and makes the setters
        // look the views up again after a restart.
        titleView = null;
        seekBar = null;

        // Removes the progress view from the refresh item and clears any deferred animation
        // request.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int windowColor) {
        // -1 means no toolbar swatch; the controls keep their color but are still re-themed.
        if (toolbarColor != -1) {
            toolbarSwatch = toolbarColor;
            // Paints the controls bar with the toolbar color, then re-tints its contents with the
            // window text color.
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyTheme(windowColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 shows track info in its own inflated view. Both OK and cancel clear
            // showingTrackInfo, so a later save does not mark the dialog for reopening.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                // Dialog 3 is an indeterminate progress dialog shown while metadata loads.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog so onCreateDialog
                        // builds a fresh one next time; if no fetch is running, the cancel does
                        // nothing more.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled each time it is shown. Each section's heading, line and text become
        // visible only for a non-empty value and are hidden otherwise; the title falls back to
        // track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content, which a direct scrollTo would not wait for.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts a fetch for pendingTrack, including when recreation
            // restores the dialog. Live streams use a stream metadata task, asset tracks read
            // their file descriptor, and other tracks use a remote metadata task.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.sourceType.isLiveStream()) {
                    // A live stream whose URI equals lastBadStatusUrl skips the network fetch and
                    // shows empty stats. A null URI also takes this path, because it never counts as
                    // differing.
                    if (differsFromLastBadStatusUrl(track.uri)) {
                        pendingTrack = track;
                        // The stats callback goes through showTrackInfo, which posts the
                        // dialog swap to the handler; a bad status page is recorded in
                        // lastBadStatusUrl.
                        StreamMetadataTask task = new StreamMetadataTask(new Radio92185TrackMetadataListener(this, track));
                        infoTask = task;
                        task.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, TrackMetadata.empty());
                    }
                } else {
                    pendingTrack = track;
                    TrackInfoListener infoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfoLoaded(TrackInfo info) {
                            // The completion swaps the progress dialog for the info dialog. An
                            // empty title from the metadata falls back to the track's own title,
                            // and the Shoutcast section is emptied.
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                            trackInfoTitle = (info.title.length() > 0) ? info.title : track.title;
                            trackInfoAlbum = info.album;
                            trackInfoArtist = info.artist;
                            trackInfoYear = info.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = track.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Asset tracks are opened from the APK's assets. A non-empty audio folder is
                    // prefixed, so folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (track.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(infoListener);
                        infoTask = task;
                        try {
                            String filename = track.uri;
                            // After recreation the list may still be loading (playlist null).
                            String folder = playlist != null ? playlist.audioFolder : Playlist.DEFAULT_AUDIO_FOLDER;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            final AssetFileDescriptor fd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        updateTrackInfo(track, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other track is fetched by its URI.
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(infoListener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{track.uri});
                    }
                }
            } else {
                // With no pending track, the progress dialog is removed on a later handler turn
                // rather than from inside its own prepare call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    private boolean differsFromLastBadStatusUrl(String uri) {
        return uri != null && !uri.equals(lastBadStatusUrl);
    }

    /**
     * Completes a stream metadata fetch. The task state is cleared at once, and the dialog swap
     * and field updates are posted to the handler so they run on the UI thread.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata stats) {
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    updateTrackInfo(track, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadStatusUrl(track.uri);
                }
            });
        }
    }

    private void updateTrackInfo(AudioItem track, TrackMetadata stats) {
        // The comparison is by reference, so only the exact instance returned by
        // TrackMetadata.empty() takes the plain branch. Real stats put the song title under the
        // station title after a blank line, then build a status block: online when streamStatus is
        // non-zero, current and unique listeners, peak, maximum and bitrate, one per line.
        if (stats != null && stats != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = track.title + lineSeparator + lineSeparator +
                        stats.getSongTitle();
            } else {
                trackInfoTitle = track.title;
            }
            StringBuilder shoutcastBuilder = new StringBuilder();
            shoutcastBuilder.append((stats.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))).append(lineSeparator);
            shoutcastBuilder.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)).append(lineSeparator);
            shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(lineSeparator);
            shoutcastBuilder.append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(lineSeparator);
            shoutcastBuilder.append(getString(R.string.metadata_bitrate, stats.bitrate));
            trackInfoShoutcast = shoutcastBuilder.toString();
        } else {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }
        // Streams carry no artist, album or year, so those sections are emptied and
        // onPrepareDialog hides them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = track.description;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the pending types passed by requestRingtoneAccess; on a grant,
        // the stored row index is set as ringtone, notification or alarm sound.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The waiting request is dropped after any result, including a denial or an unrelated
        // code.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    private boolean canWriteSettings() {
        boolean writeAllowed = true;
        // Before API 23 (M) there is no runtime write-settings permission, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeAllowed = Settings.System.canWrite(this);
        }
        return writeAllowed;
    }

    private void applyTheme(int textSwatch) {
        // With -1 the text color is the contrast color of the toolbar theme's color. If no toolbar
        // theme attribute resolves, textColor keeps its earlier value.
        if (textSwatch == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int color = ThemeUtils.getToolbarColor(this, toolbarTheme);
                this.textColor = ThemeUtils.getContrastColor(color);
            }
        } else {
            this.textColor = textSwatch;
        }
        // The local accentColor starts equal to the text color and is replaced by a
        // toolbar-derived accent only when the theme attribute resolves.
        int accentColor = this.textColor;

        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int baseColor = ThemeUtils.getToolbarColor(this, toolbarTheme);
            accentColor = ThemeUtils.getAccentColor(baseColor, this.textColor);
        }
        this.accentColor = accentColor;

        // Tints play, pause, stop, the track title and the elapsed time with the text color;
        // missing views are skipped.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void requestWriteSettingsAccess(final int type, int index) {
        // Stores the request before the dialog so the result path can resume it. OK opens the
        // system write-settings screen for this package with request code 50, which returns
        // through onActivityResult. Cancel or dismiss clears the request.
        pendingRequestType = type;
        pendingItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()  {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app217046"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void requestRingtoneAccess(int type, int index) {
        // Needs external storage write permission before SetRingtoneService can copy the file. If
        // it is missing, either the explanation dialog or the system prompt runs, and
        // onRequestPermissionsResult finishes the request. If it is already granted, the sound is
        // set at once and the request is cleared.
        pendingRequestType = type;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRequestType when OK
                                        // is tapped; it matches the type stored at the start of
                                        // this method.
                                        ActivityCompat.requestPermissions(Radio92185.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1: {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;
        // Defaults to true when no telephony manager is returned; only phone type NONE counts as
        // no phone radio.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    private void setAsRingtone(int index, int type) {
        // Requires mounted external storage, a playlist, a valid index and a non-live track. A
        // ringtone also needs a phone radio, while notification and alarm sounds do not. Each
        // failed condition shows its own toast.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.sourceType.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // The service receives the item, the playlist's audio folder and the
                            // ringtone type; its outcome comes back as a broadcast to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev137436.app217046.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev137436.app217046.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.mivorio.dev137436.app217046.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". A Shoutcast station
     * then appends a space and its URI. With no title the URI is used, and with neither the format
     * gets "".
     */
    private String getListeningText(AudioItem item) {
        String text = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Without artist, album or year no parentheses are added. Only the present fields
                // are joined, so album "B" and year "1999" without an artist give "Song (B,
                // 1999)".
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
            text = trackTitle;
        }
        // The result is the listening_to format filled with the built text, even when that text is
        // empty.
        return getString(R.string.listening_to, text);
    }

    private static String getEventName() {
        // Lowercasing gives "radio", so the result is "radio_event".
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * One click listener serves both buttons and switches on which, so only BUTTON_POSITIVE
     * continues and any other button clears the waiting request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeName;
    }

    private void setTimeText(String text) {
        // The time view is found lazily; before it exists, the text is dropped.
        if (timeView == null) {
            timeView = findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {

        // The local starts null, so the check always passes. The order is the local playlist, then
        // the service's current mode, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void saveListState() {
        // Stores the top row as "listIndex", plus the playback state name as "playerState" and the
        // current index as "currentTrack" when a playlist exists. commit writes synchronously
        // before onPause returns.
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, so the saved position falls back to the top.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text can be saved and
        // restored later.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is bound and its playlist counts as the same list as this
        // screen's.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean hasCachedFile(String filename) {
        // False when the cache service is unbound or the name is empty; otherwise checks that the
        // file exists at the path the cache service reports.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    // Toggles the visibility of the elapsed time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Applies the current blink state and then flips it, so each tick alternates the
            // elapsed time between visible and invisible.
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = (blinkVisible ? false : true);
            }
        }
    });

    /**
     * Stops the timer and leaves the time visible; before the time view is found, nothing changes.
     */
    void stopBlink() {
        if (blinkTimer != null && timeView != null) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    void resetPlayback() {
        // Puts the seek bar at 0 and the time at "0:00" after a stop.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Applies the mode to the local playlist and to the service's playlist, which may be the
        // same object. The mode is stored as "PLAYLIST_MODE" in the shared AudioActivity
        // preferences. The menu passes a null message, so no toast appears from there.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev137436.app217046.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Uses the service's setter rather than its playlist field, then stores the mode as
        // "REPEAT_MODE" in the same preferences file.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev137436.app217046.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // The toast is created once with empty text and reused for every later message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the UI thread and reschedules itself one second later while the service
            // reports playing, so updates stop on their own after pause or stop. A position of -1
            // means unknown: the bar gets -1 and the time shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // With no seek bar, only the time text updates, and the next run is posted
                    // through the time view instead.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.formatTime(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The pause button shows only when the service is playing this playlist; the play
     * button shows in every other case.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = false;

        // For example, playing=true while the service plays another playlist still shows play.
        if (playing && isPlayingPlaylist()) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a LocalBinder whose serviceRef yields the AudioService.
            // Any other binder type fails this cast.
            LocalBinder localBinder = (LocalBinder) service;
            audioService = (AudioService) localBinder.serviceRef.get();

            playbackBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance keeps the current index and playback
                        // state shared, and the adapter is pointed at it so rows reflect that
                        // state.
                        playlist = servicePlaylist;

                        audioService.playerType = 3;

                        audioService.setKeepPosition(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setKeepPosition(false);
                }
                if (pendingTrackOpen) {
                    playTrack(0);
                    pendingTrackOpen = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only playbackBound is cleared; audioService keeps its reference and playbackBinding
            // stays set.
            playbackBound = false;
        }
    };

    /**
     * Aligns a newly loaded playlist with what the service is playing, then hands it to the
     * service. When the service's list is not identical to the field, a matching list takes the
     * service's current index, or finds the service's current item by identity and then by URI. A
     * different list returns without touching the service. When the service has no playlist, the
     * new one is handed over directly.
     */
    void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (servicePlaylist.isSamePlaylist(playlist)) {
                        int index = servicePlaylist.getCurrentIndex();
                        // The service index is trusted only if it points at the item the service
                        // is actually playing; -1 or a mismatch triggers a lookup.
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem track = audioService.getCurrentItem();
                            if (track != null) {
                                index = playlist.indexOf(track);
                                if (index == -1) {
                                    index = playlist.indexOfUri(track.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    } else {
                        return;
                    }
                }
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Moves the local cursor even without a service. Then, if the adapter has an item at that row
     * and the service is bound, the playlist is handed over and a play intent with TRACK_INDEX is
     * sent. Nulling titleView makes updatePlaybackUi write the new title. Without a completed
     * binding, it binds with the play intent, and the connection refreshes the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setKeepPosition(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev137436.app217046.extra.TRACK_INDEX", position);
                startService(playIntent);

                titleView = null;

                if (!playbackBound) {
                    playbackBinding = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }

            }
        }
    }

    /**
     * Creates the adapter with the radio row layout or points the existing one at the current
     * playlist, then scrolls to the row saved by saveListState (0 if none).
     */
    private void setupList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio92185));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A waiting track open starts track 0 only when the service is stopped, or paused on
            // another playlist; the flag is cleared either way.
            if (pendingTrackOpen && playlist != null && audioService != null) {
                boolean playingSelectedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSelectedPlaylist)) {
                    playTrack(0);
                }
                pendingTrackOpen = false;
            }
        }
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the cache service is asked to load this screen's cache index file;
            // disconnecting clears the bound flag and the controller.
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.requestLoad("Radio92185_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheController = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Both ringtone results are recognized but cause no UI reaction.
            if ("com.mivorio.dev137436.app217046.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // ignored
            } else if ("com.mivorio.dev137436.app217046.SetRingtoneService.ERROR".equals(action)) {
                // ignored
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's results. LOADED and EXPANDED adopt the manager's list with
            // repeat off and the current shuffle mode, sync it with the service and rebuild the
            // rows. NOT_LOADED falls back to expanding, and an ERROR_EXPANDING status stops the
            // refresh animation.
            boolean same;

            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app217046.Radio92185.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                same = true;
                // same is true when the service is bound and either has no playlist or plays the
                // list being replaced; a list playing elsewhere is left alone.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    same = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before the field is replaced, so the old list's mode
                // carries over to the new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio92185_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    setupList();

                    // The loaded list is written back through the manager, and the UI and blink
                    // state are refreshed for a list that is already playing.
                    savePlaylist();

                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev137436.app217046.Radio92185.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                same = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    same = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio92185_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    setupList();

                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the refresh animation even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev137436.app217046.Radio92185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: a fresh expansion is started, which then ends in EXPANDED
                // or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app217046.Radio92185.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // ignored
            } else if ("com.mivorio.dev137436.app217046.Radio92185.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev137436.app217046.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * The manager receives the playlist through its static setter before the SAVE intent starts,
     * so the list must be set first. The later PLAYLIST_SAVED broadcast is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app217046.Radio92185.PlaylistManager.action.SAVE", null, this, Radio92185_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app217046.PlaylistManager.extra.FILENAME", "Radio92185_playlist.json");
        Radio92185_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a playlist with this screen's storage key and settings but no tracks, and passes the
     * resource array ids so the manager can fill it. The manager saves after expanding. The
     * refresh animation runs until EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app217046.Radio92185.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio92185_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Radio92185/radio_playlist_217046_137436_92185";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio92185_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev137436.app217046.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92185_track_files);
        intent.putExtra("com.mivorio.dev137436.app217046.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92185_track_titles);
        intent.putExtra("com.mivorio.dev137436.app217046.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92185_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app217046.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio92185_track_types);
        intent.putExtra("com.mivorio.dev137436.app217046.PlaylistManager.extra.FILENAME", "Radio92185_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app217046.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager for the saved list no older than maxAge milliseconds; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev137436.app217046.Radio92185.PlaylistManager.action.LOAD", null, this, Radio92185_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app217046.PlaylistManager.extra.FILENAME", "Radio92185_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app217046.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Reconciles cache entries with the files on disk and the service's playback state off the UI
     * thread, then redraws the rows. owner must be set before execute, because doInBackground
     * dereferences it.
     */
    final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
        Radio92185 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updated = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean verifyFiles = CacheSettings.shouldVerifyFiles();
                boolean downloadQueued = CacheSettings.shouldDownloadQueued();

                if (owner.audioService != null) {
                    boolean playingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When another playlist is playing, an empty placeholder item is compared
                    // instead of the service's current item.
                    AudioItem currentlyPlayingTrack = (playingPlaylist) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop checks isCancelled each step, so cancelling in onStop ends it
                    // early.
                    for (int i = 0; i < count && !super.isCancelled(); ++i) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String key = track.uri;
                            boolean playingTrack = track.isSameAs(currentlyPlayingTrack);

                            if (owner.audioCacheService.contains(key)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);
                                // An available item stays available only if its file can be
                                // checked and is on disk.
                                if (cacheItem.available && !(verifyFiles && owner.hasCachedFile(key))) {
                                    owner.audioCacheService.setAvailable(key, false);
                                    updated = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // When queued downloads may run, a queued item starts
                                // downloading, but only for downloadable, non-live tracks.
                                if (downloadQueued && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (track.isDownloadable() && !track.sourceType.isLiveStream()) {
                                        owner.audioCacheService.downloadAudio(track.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a track that is no
                                    // longer playing is reset to STOPPED.
                                    if (!playingPlaylist || !playingTrack) {
                                        owner.audioCacheService.setStatus(key, CacheItem.CacheItemStatus.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Each of these writes counts as
                            // an update.
                            if (playingPlaylist && playingTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(key, CacheItem.CacheItemStatus.STREAMING);
                                        updated = true;
                                    } else {
                                        owner.audioCacheService.setStatus(key, CacheItem.CacheItemStatus.PLAYING);
                                        updated = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(key, CacheItem.CacheItemStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only the availability check runs.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !super.isCancelled(); ++i) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String key = track.uri;
                            if (owner.audioCacheService.contains(key)
                                    && owner.audioCacheService.getCacheItem(key).available
                                    && !(verifyFiles && owner.hasCachedFile(key))) {
                                owner.audioCacheService.setAvailable(key, false);
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // Redraws only when the task was not cancelled and something changed.
            if (!super.isCancelled() && updated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another screen's playback does not alter these controls.
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev137436.app217046.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev137436.app217046.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev137436.app217046.extra.PLAYER_TYPE", 0);

                    // The state extra must name a PlaybackState constant. Preparing writes the
                    // title and shows pause with the time at 0; Playing refreshes the UI, which
                    // restarts the progress updates; Paused shows play and starts the blink;
                    // Stopped resets the bar and blanks the title unless it shows no_track.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }

                        case Playing: {
                            updatePlaybackUi();
                            updatePlayButtons(true);
                            stopBlink();
                            break;

                        }
                        case Paused: {
                            updatePlayButtons(false);
                            startBlink();
                            break;
                        }
                        case Stopped: {
                            resetPlayback();
                            updatePlayButtons(false);
                            stopBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                    }
                    // Rows are redrawn after any state change so the current-row indicator
                    // matches.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app217046.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.mivorio.dev137436.app217046.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.formatTime(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app217046.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.formatTime(position));
                    }
                } else if ("com.mivorio.dev137436.app217046.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackText = intent.getStringExtra("com.mivorio.dev137436.app217046.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. While stopped, new text is blanked instead,
                    // unless the title already shows no_track.
                    if (trackText == null || trackText.length() == 0) {
                        trackText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                trackText = "";
                            }
                        }
                    }
                    setTrackTitle(trackText);
                } else if ("com.mivorio.dev137436.app217046.broadcast.TRACK_CHANGED".equals(action)) {
                    // ignored
                } else if ("com.mivorio.dev137436.app217046.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app217046.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // The service's error message replaces the title when present.
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service plays this playlist. The title is written only when
        // titleView is null, which happens after onStop or playTrack. If playing, the first
        // progress update is posted one second later through the time view.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void startRefreshAnimation() {
        // With the menu built, the refresh item shows the progress layout; otherwise the request
        // is kept in progressWhenReady for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Clears the progress view and any deferred request, so a menu built later shows the plain
        // refresh item.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }
}
