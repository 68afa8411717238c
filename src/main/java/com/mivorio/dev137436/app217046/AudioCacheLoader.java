/*
 * Turns a saved cache file back into an AudioCacheMap. CacheFileService calls handleFile with the
 * resolved AtomicFile, and the bytes are decoded as UTF-8 and parsed by AudioCacheMap.fromJson.
 * The outcome goes out through send. The cancelled flag is checked only after parsing, so a stop
 * during the read still pays for the whole read but drops the result.
 */
package com.mivorio.dev137436.app217046;

import android.content.Intent;
import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the AudioCacheMap saved by AudioCacheSaver under EXTRA_FILENAME and broadcasts LOADED with
 * it in EXTRA_AUDIO_CACHE, or CANCELLED (the service was stopped first) or ERROR (unreadable or
 * damaged file), each with EXTRA_FILENAME. A file that was never saved loads as an empty map, so
 * that the service adopts the name and saves to it later.
 */
public class AudioCacheLoader extends CacheFileService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    void handleFile(final Intent intent, final String fileName, final AtomicFile file) {
        AudioCacheMap map;
        try {
            final String text = new String(file.readFully(), StandardCharsets.UTF_8);
            map = AudioCacheMap.fromJson(new JSONObject(text));
        } catch (FileNotFoundException ex) {
            map = new AudioCacheMap();
        } catch (IOException | JSONException ex) {
            ex.printStackTrace();
            // No map travels with ERROR; the receiver gets only the file name.
            send("ERROR", fileName, null);
            return;
        }
        if (cancelled) {
            send("CANCELLED", fileName, null);
        } else {
            send("LOADED", fileName, map);
        }
    }
}
