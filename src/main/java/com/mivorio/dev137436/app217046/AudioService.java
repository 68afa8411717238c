/*
 * Runs playback as a started and bound service. Screens bind to share the Playlist and query
 * state, and they send action intents that onStartCommand dispatches through overridable action
 * getters. A play request goes through playCurrentItem to startPlayback, which wraps a fresh
 * MediaPlayer in MediaControl, enters Preparing and prepares asynchronously; onPrepared then moves
 * to Playing, and onCompletion advances the playlist or stops. Every state change funnels through
 * setPlaybackState, which applies it to the player, mirrors it into the playlist, broadcasts it
 * and fires the subclass hooks. Focus handling, the position ticker and the notification all key
 * off playbackState.
 */
package com.mivorio.dev137436.app217046;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the items of the playlist handed to it with MediaPlayer. The radio screens bind it (action
 * START) to share the playlist and query the state, and start it with the action intents below;
 * every change is reported by broadcast (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED, ERROR), each with CATEGORY_DEFAULT and limited to this package.
 * SoundboardService extends it with its own action strings and hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String PREFIX = "com.mivorio.dev137436.app217046.";

    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_SKIP = PREFIX + "audio.action.SKIP";
    public static final String ACTION_REWIND = PREFIX + "audio.action.REWIND";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL_ID = PREFIX + "playback";
    /**
     * While Playing, the ticker broadcasts POSITION_CHANGED once a second.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000L;
    /**
     * While another app may duck this one, the volume is 20% of full.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /**
     * The names travel as the STATE extra; receivers turn them back with valueOf.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Kind of player the client asked for (PLAYER_TYPE extra); echoed in STATE_CHANGED.
     */
    public int playerType;

    /**
     * Change it only through setPlaybackState, so the player, the playlist and the broadcasts stay
     * in step.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * This is null before the first item and after every release. Every use checks for null except
     * resume.
     */
    MediaControl mediaControl;
    FocusHelper focusHelper;
    /**
     * The service starts without focus, and updateFocusState requests it each time playback enters
     * Playing.
     */
    FocusState focusState = FocusState.NoFocusNoDuck;

    private Playlist playlist;
    // What the player holds: the item (null for a URL played through loadUrl), its playlist index,
    // and the URI given to the player.
    private AudioItem currentItem;
    /**
     * The index is -1 for a URL played outside the playlist. handlePlay compares it with the
     * requested index to decide whether to resume.
     */
    private int currentIndex = -1;
    private String currentUri;
    /**
     * This comes from the item's SourceType at load time. It decides isStreaming and whether
     * completion stops instead of advancing.
     */
    private boolean currentIsLive;
    /**
     * The text starts as "", is always set to a non-null value and is reset to "" on Stopped, so
     * getNowPlayingText never returns null.
     */
    private String nowPlayingText = "";

    // A pause that arrives while preparing is applied once the player is prepared.
    private boolean pauseWhenPrepared;
    // Set by a pause that was not the user's (a transient focus loss), so focus gain resumes.
    private boolean resumeOnFocusGain;

    private String notificationText;
    private boolean notificationShown;
    /**
     * Records whether startForeground last succeeded, so stopForeground is called only when it
     * did.
     */
    private boolean foreground;

    /**
     * Created in onCreate on the main looper; the position ticker posts to it.
     */
    private Handler handler;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker reschedules itself only while Playing, so any other state ends the chain.
            if (playbackState == PlaybackState.Playing) {
                broadcastPosition(getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    focusState = FocusState.Focused;
                    applyFocusVolume();
                    // Only a pause the service forced, marked by resumeOnFocusGain, resumes here;
                    // a user's pause stays paused.
                    if (resumeOnFocusGain && playbackState == PlaybackState.Paused) {
                        resume();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Another player took over for good: stay paused until asked again.
                    focusState = FocusState.NoFocusNoDuck;
                    // pause(true) acts only from Playing or Preparing, and when it acts it clears
                    // resumeOnFocusGain.
                    pause(true);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    focusState = FocusState.NoFocusNoDuck;
                    if (playbackState == PlaybackState.Playing
                            || playbackState == PlaybackState.Preparing) {
                        // pause(false) sets resumeOnFocusGain, so the later AUDIOFOCUS_GAIN
                        // resumes playback.
                        pause(false);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    focusState = FocusState.NoFocusCanDuck;
                    // Ducking only lowers the volume through applyFocusVolume and playback keeps
                    // going; a later GAIN restores full volume.
                    applyFocusVolume();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the main looper, so the ticker reads playbackState on the main thread.
        handler = new Handler(Looper.getMainLooper());
        focusHelper = new FocusHelper(this, focusChangeListener);
        // The channel must exist before the first notification is posted, and creating an existing
        // channel again does no harm.
        createNotificationChannel();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding can set the player type too, so STATE_CHANGED echoes it even before any action
        // arrives.
        readPlayerType(intent);
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Any action intent may update the player type before it is handled.
            readPlayerType(intent);

            // The action is compared through the getters, so a subclass's own action strings are
            // dispatched by this same code.
            if (getPlayAction().equals(action)) {
                handlePlay(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }

        // With START_NOT_STICKY a killed service is not restarted by the system, so playback must
        // be started again by an action.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The transition is skipped when the service is already stopped with no player, so no
        // duplicate STATE_CHANGED is sent.
        if (playbackState != PlaybackState.Stopped || mediaControl != null) {
            setPlaybackState(PlaybackState.Stopped);
        }
        hideNotification();
        super.onDestroy();
    }

    // ---- Action strings (SoundboardService overrides play, pause, stop, skip and rewind) ----

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Moves on to the next item, like NEXT (the soundboard's name for it).
     */
    public String getSkipAction() {
        return ACTION_SKIP;
    }

    /**
     * Starts the current item again from its beginning.
     */
    public String getRewindAction() {
        return ACTION_REWIND;
    }

    // ---- Playlist and queries ----

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The item the player holds (kept after a stop), or null.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isActive() {
        return playbackState != PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True while a live stream is loaded and not stopped.
     */
    public boolean isStreaming() {
        return playbackState != PlaybackState.Stopped && currentIsLive;
    }

    /**
     * The player position in milliseconds, or -1 when there is none (stopped or preparing).
     */
    public int getCurrentPosition() {
        if (mediaControl == null) {
            return -1;
        }
        // Callers that broadcast this value go through broadcastPosition, which clamps -1 to 0.
        return mediaControl.getCurrentPosition();
    }

    /**
     * The text naming what is playing; "" when stopped.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is returned when no playlist is set, so callers never get null.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // The mode is written straight into the shared Playlist object; with no playlist it is
            // dropped.
            playlist.repeatMode = mode;
        }
    }

    /**
     * No position is kept: every item plays from its beginning. The screens only pass false,
     * which asks for just that.
     */
    public void setKeepPosition(boolean keep) {
    }

    /**
     * Moves the player back to 0.
     */
    public void resetPosition() {
        // Only a seek that MediaControl accepts is broadcast as position 0.
        if (mediaControl != null && mediaControl.seekTo(0)) {
            broadcastPosition(0);
            onSeek(null, 0);
        }
    }

    // ---- Actions ----

    /**
     * Plays the item at TRACK_INDEX (default: the playlist's current index). The item already
     * loaded resumes when paused and keeps playing when playing or preparing.
     */
    void handlePlay(Intent intent) {
        // Checked first, because reading or validating the index needs a playlist with items.
        if (playlist == null || playlist.size() == 0) {
            reportError(getString(R.string.error_no_playlist));
            return;
        }

        // The notification's Play button sends no index, so it targets the playlist's current
        // index. When that is the loaded, paused item, it resumes below.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            reportError(getString(R.string.error_could_not_get_selected_item));
            return;
        }

        AudioItem item = playlist.getItem(index);
        // Both index and uri must match. After the playlist changes, the same index may hold
        // another item, which has to be loaded afresh.
        if (mediaControl != null && index == currentIndex && currentItem != null
                && TextUtils.equals(item.uri, currentItem.uri)) {
            if (playbackState == PlaybackState.Paused) {
                resume();
                return;
            }
            // A repeated PLAY for an item that is already running is ignored rather than
            // restarting it.
            if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
                return;
            }
        }

        // In every other case (Stopped, another item, or no player), the index is recorded in the
        // playlist before the item is loaded.
        playlist.setCurrentIndex(index);
        playCurrentItem();
    }

    /**
     * @param byUser true for a pause the user asked for; false for one forced on the service (a
     *               transient loss of audio focus, pauseIfPlaying), which focus gain undoes
     */
    void pause(boolean byUser) {
        if (playbackState == PlaybackState.Preparing) {
            // From Preparing, the state becomes Paused at once. The flag also makes the Playing
            // that onPrepared asks for turn into Paused.
            pauseWhenPrepared = true;
        } else if (playbackState != PlaybackState.Playing) {
            return;
        }

        // Recorded before the state change, so the focus listener can see it when focus returns.
        resumeOnFocusGain = !byUser;
        setPlaybackState(PlaybackState.Paused);
        // A shown notification is rebuilt so its button reads Play. Since Paused is not a running
        // state, postNotification also takes the service out of the foreground.
        updateNotification();
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            pause(false);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            // The player type is taken only when the call actually resumes.
            readPlayerType(intent);
            resume();
        }
    }

    void stop() {
        if (playbackState != PlaybackState.Stopped || mediaControl != null) {
            setPlaybackState(PlaybackState.Stopped);
        }
        hideNotification();
        // stopSelf ends the started state, but a bound client still keeps the service alive until
        // it unbinds.
        stopSelf();
    }

    /**
     * Moves to the next item of the play order (shuffle applies) and plays it.
     */
    void skip() {
        if (playlist == null || playlist.size() == 0) {
            reportError(getString(R.string.error_no_playlist));
            return;
        }

        // MANUAL is the reason passed to moveNext; the returned boolean says whether the index
        // moved.
        playMovedIndex(playlist.moveNext(Playlist.AdvanceReason.MANUAL));
    }

    void previous() {
        if (playlist == null || playlist.size() == 0) {
            reportError(getString(R.string.error_no_playlist));
            return;
        }

        playMovedIndex(playlist.movePrevious());
    }

    /**
     * Starts the current item again from 0; a stopped service plays the playlist's current item.
     */
    void rewind() {
        // A loaded player seeks to 0. If the seek is refused, nothing happens unless the service
        // is Stopped, and Stopped means no player is held.
        if (mediaControl != null && mediaControl.seekTo(0)) {
            broadcastPosition(0);
            // The rewind action is passed on, so subclasses can tell a rewind apart from
            // resetPosition's seek.
            onSeek(getRewindAction(), 0);
        } else if (playbackState == PlaybackState.Stopped && playlist != null
                && playlist.getCurrentItem() != null) {
            playCurrentItem();
        }
    }

    /**
     * Plays the URI in the intent's data. An entry of the playlist with that URI is played as
     * that entry; any other URI is played on its own.
     */
    void loadUrl(Intent intent) {
        String url = (intent != null) ? intent.getDataString() : null;
        if (url == null || url.length() == 0) {
            reportError(getString(R.string.playback_error_no_url));
            return;
        }

        // Matching by URI lets a link to a listed entry keep its title, its type and its playlist
        // position.
        int index = (playlist != null) ? playlist.indexOfUri(url) : -1;
        if (index != -1) {
            playlist.setCurrentIndex(index);
            playCurrentItem();
            return;
        }

        String name = Uri.parse(url).getLastPathSegment();
        // A null item and index -1 mark a lone URL. onCompletion stops after it, and handlePlay
        // never matches it as the current item, because currentItem is null.
        startPlayback(null, -1, url, null, false, (name != null && name.length() > 0) ? name : url);
    }

    // ---- Hooks for subclasses ----

    protected void onPlaybackStart() {
    }

    protected void onPlaybackStop() {
    }

    protected void onPlaybackError() {
    }

    protected void onPlaybackRelease() {
    }

    protected void onTitleChanged(String title) {
    }

    /**
     * @param action the action that caused the seek, or null when no action did
     */
    protected void onSeek(String action, long ms) {
    }

    /**
     * The same id is used for startForeground, notify and cancel, so all three act on one
     * notification.
     */
    int getNotificationId() {
        return 1001;
    }

    /**
     * A separate id lets an error message survive hideNotification. startPlayback cancels it when
     * a new item loads.
     */
    int getErrorNotificationId() {
        return 1002;
    }

    /**
     * The title of the loaded item (its URI when it has no title), or "".
     */
    protected String getTitle() {
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        // A lone URL has no item, so its URI serves as the title in error messages.
        return (currentUri != null) ? currentUri : "";
    }

    /**
     * Asks for audio focus unless it is held, then sets the volume the focus allows.
     */
    void updateFocusState() {
        // The request is skipped when focus is already held. A refused request leaves focusState
        // as it was, and the volume is still applied from it.
        if (focusState != FocusState.Focused && focusHelper.request(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
        applyFocusVolume();
    }

    // ---- MediaPlayer callbacks ----

    /**
     * The player is ready: playback starts and the notification shows the now-playing text.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // setPlaybackState may turn this into Paused when a pause came during preparation, and the
        // notification then shows Play.
        setPlaybackState(PlaybackState.Playing);
        // Posting the notification again under the new state moves the service into the
        // foreground, or out of it when the state became Paused.
        showNotification(getNowPlayingText());
    }

    /**
     * At the end of an item the playlist advances by its repeat and shuffle modes; at the end of
     * the play order (or of a live stream, or of a lone URL) playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A live stream, a lone URL and a missing or emptied playlist all end playback here
        // instead of advancing.
        if (currentIsLive || currentItem == null || playlist == null || playlist.size() == 0) {
            stop();
            return;
        }

        // moveNext answers false at the end of the play order when repeat is off; repeat
        // ONE_TRACK keeps the index, so the same item plays again.
        if (playlist.moveNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            playCurrentItem();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The message names the item through getTitle. Returning true marks the error as handled.
        reportError(getString(R.string.playback_error_unable_to_play, getTitle()));
        return true;
    }

    // ---- State ----

    /**
     * Moves to the given state and applies it to the player: Playing starts it (a pause asked for
     * while preparing turns it into Paused), Paused pauses it, Stopped releases it and the audio
     * focus and drops any pending pause or resume. Then STATE_CHANGED is broadcast.
     */
    void setPlaybackState(PlaybackState state) {
        // The pending pause is used up here, once, so a later start plays normally.
        if (state == PlaybackState.Playing && pauseWhenPrepared) {
            pauseWhenPrepared = false;
            state = PlaybackState.Paused;
        }

        switch (state) {
            case Playing:
                // Focus is requested before mediaControl.start, so a ducked volume is already
                // applied when the sound begins.
                updateFocusState();
                if (mediaControl != null) {
                    mediaControl.start();
                }
                // Pending runs are removed before the post, so a second Playing does not start a
                // second ticker chain.
                handler.removeCallbacks(positionTicker);
                handler.post(positionTicker);
                break;
            case Paused:
                if (mediaControl != null) {
                    mediaControl.pause();
                }
                handler.removeCallbacks(positionTicker);
                break;
            case Stopped:
                handler.removeCallbacks(positionTicker);
                // The player is released before the broadcast, so receivers that call
                // getCurrentPosition get -1.
                releasePlayer();
                focusHelper.abandon();
                focusState = FocusState.NoFocusNoDuck;
                pauseWhenPrepared = false;
                resumeOnFocusGain = false;
                // The text is reset directly rather than through setNowPlayingText, so stopping
                // fires no NOW_PLAYING_TEXT_CHANGED and no onTitleChanged.
                nowPlayingText = "";
                break;
            // Preparing leaves the player alone: startPlayback sets it up, and resume returns to
            // this state to wait for onPrepared.
            case Preparing:
            default:
                break;
        }

        // The state is stored before the broadcast and the hooks, so they see the new value.
        // previousState makes the hooks fire only on real transitions: Paused to Playing fires
        // onPlaybackStart, while Playing to Playing fires nothing.
        PlaybackState previousState = playbackState;
        playbackState = state;
        if (playlist != null) {
            // Mirrored into the shared Playlist, so whoever holds the playlist can read the state
            // without the service.
            playlist.playbackState = state;
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // A lone URL has no item, so its broadcasts carry no CURRENT_ITEM extra.
        if (currentItem != null) {
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        sendAudioBroadcast(intent);

        if (state == PlaybackState.Playing && previousState != PlaybackState.Playing) {
            onPlaybackStart();
        } else if (state == PlaybackState.Stopped && previousState != PlaybackState.Stopped) {
            onPlaybackStop();
        }
    }

    // ---- Notification ----

    /**
     * Shows the playback notification with the given text; while playing or preparing the service
     * runs in the foreground with it.
     */
    void showNotification(String text) {
        // Stored so updateNotification can rebuild the notification with the same text after a
        // state change.
        notificationText = (text != null) ? text : "";
        notificationShown = true;
        postNotification();
    }

    /**
     * Brings a shown notification up to date with the state (its Play or Pause button).
     */
    void updateNotification() {
        // Does nothing before showNotification or after hideNotification, so a pause with no
        // notification shown posts none.
        if (notificationShown) {
            postNotification();
        }
    }

    private void postNotification() {
        Notification notification = buildNotification(notificationText);
        // Running states keep the service in the foreground. Paused and Stopped detach it but keep
        // the notification, which is posted again with notify below.
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            try {
                // startForeground both posts the notification and raises the service, so the
                // notify below is skipped when it succeeds.
                startForeground(getNotificationId(), notification);
                foreground = true;
                return;
            } catch (IllegalStateException e) {
                // Not allowed to enter the foreground now: the notification is posted alone.
                e.printStackTrace();
            }
        } else {
            // DETACH leaves the notification on screen while the service loses foreground status,
            // and notify then replaces its contents.
            leaveForeground(false);
        }

        getNotificationManager().notify(getNotificationId(), notification);
    }

    private void hideNotification() {
        // REMOVE takes down the foreground notification; cancel covers one that was posted with
        // notify outside the foreground.
        leaveForeground(true);
        getNotificationManager().cancel(getNotificationId());
        notificationShown = false;
        // Cleared so a later updateNotification has nothing to post again.
        notificationText = null;
    }

    private void leaveForeground(boolean removeNotification) {
        // stopForeground is called only after a successful startForeground.
        if (!foreground) {
            return;
        }
        stopForeground(removeNotification ? STOP_FOREGROUND_REMOVE : STOP_FOREGROUND_DETACH);
        foreground = false;
    }

    private Notification buildNotification(String text) {
        // The notification is ongoing only while running, so a paused or stopped one can be swiped
        // away.
        boolean running = playbackState == PlaybackState.Playing
                || playbackState == PlaybackState.Preparing;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(running)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        PendingIntent contentIntent = getLaunchPendingIntent();
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }

        // The notification shows Pause or Play, plus Stop; a stopped one has only Stop.
        if (running) {
            builder.addAction(android.R.drawable.ic_media_pause,
                    getString(R.string.playback_action_pause), getActionPendingIntent(getPauseAction(), 1));
        } else if (playbackState == PlaybackState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play,
                    getString(R.string.playback_action_play), getActionPendingIntent(getPlayAction(), 2));
        }
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel,
                getString(R.string.playback_action_stop), getActionPendingIntent(getStopAction(), 3));

        return builder.build();
    }

    private void showErrorNotification(String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(message)
                .setAutoCancel(true);
        PendingIntent contentIntent = getLaunchPendingIntent();
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        getNotificationManager().notify(getErrorNotificationId(), builder.build());
    }

    private PendingIntent getLaunchPendingIntent() {
        // This is null when the package has no launcher activity, and the notifications then open
        // nothing.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch == null) {
            return null;
        }
        // FLAG_IMMUTABLE keeps others from filling in the intent, and FLAG_UPDATE_CURRENT
        // refreshes an existing PendingIntent in place.
        return PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent getActionPendingIntent(String action, int requestCode) {
        // getClass() sends the buttons to the running class, so a subclass receives its own action
        // strings.
        Intent intent = new Intent(action, null, this, getClass());
        return PendingIntent.getService(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    private void createNotificationChannel() {
        // Low importance shows the notification without sound, even though it is posted again on
        // every state change.
        getNotificationManager().createNotificationChannel(new NotificationChannel(
                NOTIFICATION_CHANNEL_ID, getString(R.string.playback_notification_channel),
                NotificationManager.IMPORTANCE_LOW));
    }

    // ---- Internals ----

    private void resume() {
        resumeOnFocusGain = false;
        // resume is reached only from Paused, and Paused is entered only while a player exists.
        if (mediaControl.isPreparing()) {
            // Paused before the player was ready: it starts once prepared.
            pauseWhenPrepared = false;
            // Going back to Preparing avoids starting an unprepared player; onPrepared then moves
            // on to Playing.
            setPlaybackState(PlaybackState.Preparing);
        } else {
            setPlaybackState(PlaybackState.Playing);
        }
        updateNotification();
    }

    /**
     * Plays the playlist's current item after a move. When the playlist could not move (an end
     * of the list with repeat off), playback goes on as it is, or starts on the current item when
     * nothing is loaded.
     */
    private void playMovedIndex(boolean moved) {
        // Example: at the last item with repeat off, moved is false. If that item is loaded,
        // nothing happens; if the service was stopped and holds no player, the current item
        // starts.
        if (moved || mediaControl == null || currentIndex != playlist.getCurrentIndex()) {
            playCurrentItem();
        }
    }

    private void playCurrentItem() {
        AudioItem item = (playlist != null) ? playlist.getCurrentItem() : null;
        if (item == null) {
            reportError(getString(R.string.error_could_not_get_selected_item));
            return;
        }

        // A null sourceType counts as not live.
        boolean live = item.sourceType != null && item.sourceType.isLiveStream();
        String assetPath = null;
        if (item.isAsset()) {
            String folder = playlist.audioFolder;
            // The asset path joins the playlist's audioFolder, so folder "audio" and uri "a.mp3"
            // give audio/a.mp3; an empty folder leaves the uri alone.
            assetPath = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
        }
        startPlayback(item, playlist.getCurrentIndex(), item.uri, assetPath, live,
                nowPlayingTextOf(item));
    }

    /**
     * Loads the source into a new player and prepares it; onPrepared starts it. An asset is read
     * through its AssetFileDescriptor, anything else by its URI.
     */
    private void startPlayback(AudioItem item, int index, String uri, String assetPath,
                               boolean live, String text) {
        // The old player goes first, so two players never play at once. The pending-pause and
        // resume flags belong to it and are dropped with it.
        releasePlayer();
        pauseWhenPrepared = false;
        resumeOnFocusGain = false;

        currentItem = item;
        currentIndex = index;
        currentUri = uri;
        currentIsLive = live;
        // A new attempt clears any earlier error notification.
        getNotificationManager().cancel(getErrorNotificationId());

        setNowPlayingText(text);
        // TRACK_CHANGED goes out before the source is checked, so the screens switch items even
        // when loading then fails and ERROR follows.
        sendAudioBroadcast(new Intent(BROADCAST_TRACK_CHANGED));

        // With nothing to load, the call fails before any player is built.
        if ((uri == null || uri.length() == 0) && assetPath == null) {
            reportError(getString(R.string.playback_error_unable_to_play, getTitle()));
            return;
        }

        MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // A partial wake lock keeps the CPU running while the screen is off, which needs the
        // WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // The player is wrapped before setDataSource, so after a failure below reportError finds
        // mediaControl set and releases it.
        mediaControl = new MediaControl(player, live, this, this, this);

        try {
            if (assetPath != null) {
                // openFd works only for assets stored uncompressed in the APK; a compressed one
                // throws an IOException, which is caught below.
                AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(),
                            descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // The descriptor may be closed as soon as setDataSource returns, because the
                    // player keeps its own reference to the file.
                    descriptor.close();
                }
            } else {
                player.setDataSource(this, Uri.parse(uri));
            }

            // Preparing is broadcast and the notification shown before prepareAsync, so the
            // service is in the foreground while the item loads.
            setPlaybackState(PlaybackState.Preparing);
            showNotification(text);
            // prepareAsync returns at once, and onPrepared arrives later.
            mediaControl.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException
                | SecurityException e) {
            e.printStackTrace();
            reportError(getString(R.string.playback_error_unable_to_play, getTitle()));
        }
    }

    /**
     * Stops, tells the user through the error notification and broadcasts ERROR after the
     * Stopped state, so the message is what the screens show last.
     */
    private void reportError(String message) {
        if (playbackState != PlaybackState.Stopped || mediaControl != null) {
            setPlaybackState(PlaybackState.Stopped);
        }
        hideNotification();
        // The playback notification is already gone at this point, so only the error remains
        // visible.
        showErrorNotification(message);
        onPlaybackError();

        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendAudioBroadcast(intent);
        // stopSelf is called here too, so a failed start does not leave a started service sitting
        // idle.
        stopSelf();
    }

    private void releasePlayer() {
        if (mediaControl != null) {
            mediaControl.release();
            mediaControl = null;
            // The hook runs only when a player was actually released.
            onPlaybackRelease();
        }
    }

    private void applyFocusVolume() {
        if (mediaControl != null) {
            // Called both on focus changes and on every start, so a new player picks up the ducked
            // volume.
            mediaControl.setVolume(focusState == FocusState.NoFocusCanDuck ? DUCK_VOLUME : 1.0f);
        }
    }

    private void setNowPlayingText(String text) {
        String value = (text != null) ? text : "";
        // onTitleChanged fires only on a real change, but NOW_PLAYING_TEXT_CHANGED is broadcast
        // every time.
        if (!value.equals(nowPlayingText)) {
            nowPlayingText = value;
            onTitleChanged(value);
        }
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, value);
        sendAudioBroadcast(intent);
    }

    /**
     * "Title - Artist", the title alone, or the URI when the item has no title.
     */
    private static String nowPlayingTextOf(AudioItem item) {
        // Example: title "Song" with artist "Band" gives "Song - Band"; no title, uri "a.mp3" and
        // no artist give "a.mp3".
        String text = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
        if (text == null) {
            text = "";
        }
        if (item.artist != null && item.artist.length() > 0) {
            text += " - " + item.artist;
        }
        return text;
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // Clamped, so the -1 that means no position is never sent.
        intent.putExtra(EXTRA_SEEK_POSITION, Math.max(position, 0));
        sendAudioBroadcast(intent);
    }

    private void readPlayerType(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            // Only an explicit extra changes the type; the current value serves as the default.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
    }

    /**
     * Every broadcast carries CATEGORY_DEFAULT (the screens' filters add it) and stays inside this
     * package, so receivers registered exported or not both get it and no other app does.
     */
    private void sendAudioBroadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
