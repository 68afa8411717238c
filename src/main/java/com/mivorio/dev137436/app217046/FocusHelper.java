/*
 * Holds one AudioFocusRequest built from a legacy stream type, so it can later be abandoned with
 * the same object it was requested with.
 */
package com.mivorio.dev137436.app217046;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for AudioService. Focus changes after a granted request reach
 * the listener given to the constructor.
 */
public class FocusHelper {
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;
    /**
     * The last request built by request, kept even when it was denied; null before the first
     * request and after abandon.
     */
    private AudioFocusRequest focusRequest;

    public FocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        this.audioManager = (AudioManager) context.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * Asks for lasting focus on the given stream (an AudioManager.STREAM_* constant). Returns true
     * only when the request was granted.
     */
    public boolean request(int streamType) {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setLegacyStreamType(streamType)
                .build();
        // AUDIOFOCUS_GAIN asks for focus of unknown duration; the listener then receives the
        // losses and regains.
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(listener)
                .build();
        return audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Gives the focus back.
     */
    public void abandon() {
        // Does nothing when no request is held, so calling it twice is harmless.
        if (focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
            focusRequest = null;
        }
    }
}
