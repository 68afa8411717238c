/*
 * Tracks a MediaPlayer's lifecycle in a private PlayerState. prepareAsync enters PREPARING, and
 * the player's prepared, completion and error callbacks move the state on before forwarding.
 * start, pause and seekTo change the state only after a call that the current state allows.
 * supports and getCurrentPosition read the same state, so callers can ask before acting. After
 * release, the callbacks, start, pause and seekTo are all dropped by the state checks.
 */
package com.mivorio.dev137436.app217046;

import android.media.MediaPlayer;

/**
 * Wraps the MediaPlayer of one item and follows its state, so a command is only passed on in a
 * state where MediaPlayer accepts it (a wrong one would put the player into its error state).
 * The prepared, completion and error callbacks given to the constructor run after the state is
 * updated, and never once the player is released.
 */
public class MediaControl {
    public enum PlayerCommand {
        SEEK_TO
    }

    private enum PlayerState {
        IDLE,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        COMPLETED,
        ERROR,
        RELEASED
    }

    private final MediaPlayer player;
    private final boolean liveStream;
    /**
     * IDLE until prepareAsync is called.
     */
    private PlayerState state = PlayerState.IDLE;

    /**
     * @param liveStream a live stream has no duration, so it never supports SEEK_TO
     */
    public MediaControl(MediaPlayer player, boolean liveStream,
                        final MediaPlayer.OnPreparedListener preparedListener,
                        final MediaPlayer.OnCompletionListener completionListener,
                        final MediaPlayer.OnErrorListener errorListener) {
        this.player = player;
        this.liveStream = liveStream;

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A prepared event arriving after release or an error is ignored, since the state
                // has left PREPARING.
                if (state == PlayerState.PREPARING) {
                    state = PlayerState.PREPARED;
                    preparedListener.onPrepared(mp);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion counts only from STARTED or PAUSED.
                if (state == PlayerState.STARTED || state == PlayerState.PAUSED) {
                    state = PlayerState.COMPLETED;
                    completionListener.onCompletion(mp);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (state != PlayerState.RELEASED) {
                    state = PlayerState.ERROR;
                    errorListener.onError(mp, what, extra);
                }
                // Returning true keeps MediaPlayer from calling the completion listener as well.
                return true;
            }
        });
    }

    public void prepareAsync() {
        // onPrepared acts only in PREPARING, so this is the only path that lets the prepared
        // listener run.
        state = PlayerState.PREPARING;
        player.prepareAsync();
    }

    public boolean supports(PlayerCommand command) {
        // Seeking needs a prepared player that is not live; in IDLE, PREPARING, ERROR or RELEASED
        // this is false.
        return command == PlayerCommand.SEEK_TO && !liveStream && isPrepared();
    }

    private boolean isPrepared() {
        return state == PlayerState.PREPARED || state == PlayerState.STARTED
                || state == PlayerState.PAUSED || state == PlayerState.COMPLETED;
    }

    public boolean isPreparing() {
        return state == PlayerState.PREPARING;
    }

    public void start() {
        // Starts from PREPARED, PAUSED or COMPLETED; when already STARTED the call is skipped.
        if (isPrepared() && state != PlayerState.STARTED) {
            player.start();
            state = PlayerState.STARTED;
        }
    }

    public void pause() {
        // Only a playing player is paused; in any other state this does nothing.
        if (state == PlayerState.STARTED) {
            player.pause();
            state = PlayerState.PAUSED;
        }
    }

    /**
     * Returns false, without touching the player, when seeking is not possible now.
     */
    public boolean seekTo(int milliseconds) {
        if (!supports(PlayerCommand.SEEK_TO)) {
            return false;
        }
        player.seekTo(milliseconds);
        if (state == PlayerState.COMPLETED) {
            // A seek after the end leaves the player paused at the new position.
            state = PlayerState.PAUSED;
        }
        return true;
    }

    /**
     * The position in milliseconds, or -1 when the player has none.
     */
    public int getCurrentPosition() {
        // This is -1 in IDLE, PREPARING, ERROR and RELEASED.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void setVolume(float volume) {
        player.setVolume(volume, volume);
    }

    public void release() {
        // The state is set after release, so the callbacks above ignore anything the player still
        // reports.
        player.release();
        state = PlayerState.RELEASED;
    }
}
