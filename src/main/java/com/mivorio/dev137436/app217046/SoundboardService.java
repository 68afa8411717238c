/*
 * Audio playback service for a soundboard, built on AudioService. It supplies its own intent
 * action strings and notification ids, and most playback hooks are left empty. onStartCommand maps
 * each incoming action to a player operation, and onPrepared marks playback as playing and shows a
 * notification with the title. A PLAY sent while already playing first rewinds to the start, and
 * audio focus for the music stream is requested only when it is not already held.
 */
package com.mivorio.dev137436.app217046;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    protected final void onPlaybackError() {

    }

    @Override
    protected final void onPlaybackStart() {

    }

    @Override
    protected final void onPlaybackStop() {

    }

    @Override
    protected final void onPlaybackRelease() {

    }

    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final int getErrorNotificationId() {
        return 2;
    }

    @Override
    protected final void onTitleChanged(String title) {

    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev137436.app217046.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev137436.app217046.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev137436.app217046.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev137436.app217046.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev137436.app217046.soundboard.action.REWIND";
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        // The notification text is the current title followed by the localized playing label in
        // parentheses.
        showNotification(getTitle() + " (" +
                getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    protected final void onSeek(String action, long ms) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder built around this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and an action matching none of the strings below also does
        // nothing.
        if(intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app217046.soundboard.action.PLAY".equals(action))
                handlePlay(intent);
            else if("com.mivorio.dev137436.app217046.soundboard.action.PAUSE".equals(action))
                pause(true);
            else if("com.mivorio.dev137436.app217046.soundboard.action.SKIP".equals(action))
                skip();
            else if("com.mivorio.dev137436.app217046.soundboard.action.STOP".equals(action))
                stop();
            else if("com.mivorio.dev137436.app217046.soundboard.action.REWIND".equals(action))
                rewind();
            else if("com.mivorio.dev137436.app217046.soundboard.action.URL".equals(action))
                loadUrl(intent);
            else if("com.mivorio.dev137436.app217046.soundboard.action.PAUSE_IF_PLAYING".equals(action))
                pauseIfPlaying();
            else if("com.mivorio.dev137436.app217046.soundboard.action.PLAY_IF_PAUSED".equals(action))
                playIfPaused(intent);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    final void handlePlay(Intent intent) {
        // Seeking to 0 when already playing makes a repeated PLAY restart the sound from its
        // beginning before the base class handles the intent. This happens only if the player
        // supports seeking.
        if(this.playbackState == PlaybackState.Playing && mediaControl != null &&
                mediaControl.supports(MediaControl.PlayerCommand.SEEK_TO))
            mediaControl.seekTo(0);
        super.handlePlay(intent);
    }

    @Override
    final void updateFocusState() {
        // The state changes only when the request succeeds, so a refused request is tried again on
        // the next call.
        if (focusState != FocusState.Focused && focusHelper != null && focusHelper.request(AudioManager.STREAM_MUSIC))
            focusState = FocusState.Focused;
    }
}
