package com.mivorio.dev137436.app217046;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Requests and abandons audio focus for AudioService. Focus changes after a granted request reach
 * the listener given to the constructor.
 */
public class FocusHelper {
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;
    // An AudioFocusRequest on API 26 and later, kept as Object so the class loads on older APIs.
    private Object focusRequest;

    public FocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        this.audioManager = (AudioManager) context.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * Asks for lasting focus on the given stream (an AudioManager.STREAM_* constant). Returns true
     * only when the request was granted.
     */
    @SuppressWarnings("deprecation")
    public boolean request(int streamType) {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setLegacyStreamType(streamType)
                    .build();
            AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(listener)
                    .build();
            focusRequest = request;
            result = audioManager.requestAudioFocus(request);
        } else {
            result = audioManager.requestAudioFocus(listener, streamType, AudioManager.AUDIOFOCUS_GAIN);
        }

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Gives the focus back.
     */
    @SuppressWarnings("deprecation")
    public void abandon() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocus(listener);
        } else if (focusRequest != null) {
            audioManager.abandonAudioFocusRequest((AudioFocusRequest) focusRequest);
            focusRequest = null;
        }
    }
}
