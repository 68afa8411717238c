package com.mivorio.dev137436.app217046;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Wraps the MediaPlayer of one item and follows its state, so a command is only passed on in a
 * state where MediaPlayer accepts it (a wrong one would put the player into its error state).
 * The prepared, completion and error callbacks given to the constructor run after the state is
 * updated.
 */
public class MediaControl {
    public enum PlayerCommand {
        START,
        PAUSE,
        STOP,
        SEEK_TO,
        GET_POSITION,
        GET_DURATION,
        SET_VOLUME
    }

    private enum PlayerState {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        COMPLETED,
        STOPPED,
        ERROR,
        RELEASED
    }

    private final MediaPlayer player;
    private final boolean liveStream;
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

        player.setOnPreparedListener(mp -> {
            if (state == PlayerState.PREPARING) {
                state = PlayerState.PREPARED;
                if (preparedListener != null) {
                    preparedListener.onPrepared(mp);
                }
            }
        });
        player.setOnCompletionListener(mp -> {
            if (state == PlayerState.STARTED || state == PlayerState.PAUSED) {
                state = PlayerState.COMPLETED;
                if (completionListener != null) {
                    completionListener.onCompletion(mp);
                }
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            state = PlayerState.ERROR;
            // Returning true keeps MediaPlayer from calling the completion listener as well.
            return errorListener == null || errorListener.onError(mp, what, extra);
        });
    }

    public boolean isFor(MediaPlayer mediaPlayer) {
        return mediaPlayer == player;
    }

    public void setDataSource(String path) throws IOException {
        player.setDataSource(path);
        state = PlayerState.INITIALIZED;
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        player.setDataSource(context, uri);
        state = PlayerState.INITIALIZED;
    }

    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        player.setDataSource(fd, offset, length);
        state = PlayerState.INITIALIZED;
    }

    public void prepareAsync() {
        state = PlayerState.PREPARING;
        player.prepareAsync();
    }

    public boolean supports(PlayerCommand command) {
        switch (command) {
            case START:
                return state == PlayerState.PREPARED || state == PlayerState.STARTED
                        || state == PlayerState.PAUSED || state == PlayerState.COMPLETED;
            case PAUSE:
                return state == PlayerState.STARTED || state == PlayerState.PAUSED;
            case STOP:
                return state == PlayerState.PREPARED || state == PlayerState.STARTED
                        || state == PlayerState.PAUSED || state == PlayerState.COMPLETED
                        || state == PlayerState.STOPPED;
            case SEEK_TO:
                return !liveStream && (state == PlayerState.PREPARED
                        || state == PlayerState.STARTED || state == PlayerState.PAUSED
                        || state == PlayerState.COMPLETED);
            case GET_POSITION:
            case GET_DURATION:
                return state == PlayerState.PREPARED || state == PlayerState.STARTED
                        || state == PlayerState.PAUSED || state == PlayerState.COMPLETED
                        || state == PlayerState.STOPPED;
            case SET_VOLUME:
                return state != PlayerState.ERROR && state != PlayerState.RELEASED;
            default:
                return false;
        }
    }

    public boolean isPrepared() {
        return state == PlayerState.PREPARED || state == PlayerState.STARTED
                || state == PlayerState.PAUSED || state == PlayerState.COMPLETED;
    }

    public boolean isPreparing() {
        return state == PlayerState.PREPARING;
    }

    public boolean isStarted() {
        return state == PlayerState.STARTED;
    }

    public void start() {
        if (supports(PlayerCommand.START) && state != PlayerState.STARTED) {
            player.start();
            state = PlayerState.STARTED;
        }
    }

    public void pause() {
        if (state == PlayerState.STARTED) {
            player.pause();
            state = PlayerState.PAUSED;
        }
    }

    public void stop() {
        if (supports(PlayerCommand.STOP) && state != PlayerState.STOPPED) {
            player.stop();
            state = PlayerState.STOPPED;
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
        return supports(PlayerCommand.GET_POSITION) ? player.getCurrentPosition() : -1;
    }

    /**
     * The duration in milliseconds, or -1 when it is not known (a live stream, or not prepared).
     */
    public int getDuration() {
        if (liveStream || !supports(PlayerCommand.GET_DURATION)) {
            return -1;
        }
        return player.getDuration();
    }

    public void setVolume(float volume) {
        if (supports(PlayerCommand.SET_VOLUME)) {
            player.setVolume(volume, volume);
        }
    }

    public void release() {
        if (state != PlayerState.RELEASED) {
            player.release();
            state = PlayerState.RELEASED;
        }
    }
}
