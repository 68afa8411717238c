package com.mivorio.dev137436.app217046;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the AudioCacheMap saved by AudioCacheSaver under EXTRA_FILENAME and broadcasts LOADED with
 * it in EXTRA_AUDIO_CACHE, or CANCELLED (the service was stopped first) or ERROR (bad name,
 * unreadable or damaged file), each with EXTRA_FILENAME. A file that was never saved loads as an
 * empty map, so that the service adopts the name and saves to it later.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.mivorio.dev137436.app217046.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app217046.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.mivorio.dev137436.app217046.AudioCacheLoader.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.mivorio.dev137436.app217046.extra.FILENAME";
    static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev137436.app217046.extra.AUDIO_CACHE";

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if (fileName == null || fileName.length() == 0 || fileName.indexOf(File.separatorChar) >= 0) {
            send(BROADCAST_ERROR, fileName, null);
            return;
        }

        final AtomicFile file = new AtomicFile(new File(getFilesDir(), fileName));
        AudioCacheMap map;
        try {
            final String text = new String(file.readFully(), StandardCharsets.UTF_8);
            map = AudioCacheMap.fromJson(new JSONObject(text));
        } catch (FileNotFoundException ex) {
            map = new AudioCacheMap();
        } catch (IOException | JSONException ex) {
            ex.printStackTrace();
            send(BROADCAST_ERROR, fileName, null);
            return;
        }
        if (cancelled) {
            send(BROADCAST_CANCELLED, fileName, null);
        } else {
            send(BROADCAST_LOADED, fileName, map);
        }
    }

    private void send(final String action, final String fileName, final AudioCacheMap map) {
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // AudioCacheService's receivers are not exported; the package keeps this broadcast inside
        // the app.
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        if (map != null) {
            broadcast.putExtra(EXTRA_AUDIO_CACHE, map);
        }
        sendBroadcast(broadcast);
    }
}
