/*
 * Writes an AudioCacheMap to disk. The map arrives as a parcel in the intent and is turned into
 * UTF-8 JSON bytes before the file is opened. The bytes then go through AtomicFile's startWrite,
 * followed by finishWrite or failWrite. The cancelled flag is checked after writing but before
 * committing, so a stop at that point discards the new bytes.
 */
package com.mivorio.dev137436.app217046;

import android.content.Intent;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AudioCacheMap carried in EXTRA_AUDIO_CACHE to the file EXTRA_FILENAME in the app's
 * files folder, then broadcasts SAVED, CANCELLED (the service was stopped first) or ERROR, each
 * with EXTRA_FILENAME. The file is replaced atomically, so a failed save keeps the old copy.
 */
public class AudioCacheSaver extends CacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    void handleFile(final Intent intent, final String fileName, final AtomicFile file) {
        final AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        FileOutputStream out = null;
        try {
            // Serializing before startWrite means a JSONException leaves out null, with nothing to
            // roll back.
            final byte[] bytes = map.toJson().toString().getBytes(StandardCharsets.UTF_8);
            out = file.startWrite();
            out.write(bytes);
            if (cancelled) {
                // failWrite drops the partial write and keeps the previous contents, so a
                // cancelled save changes nothing on disk.
                file.failWrite(out);
                send("CANCELLED", fileName, null);
                return;
            }
            file.finishWrite(out);
            send("SAVED", fileName, null);
        } catch (IOException | JSONException ex) {
            ex.printStackTrace();
            // out is null when startWrite itself failed, and then there is no write to abandon.
            if (out != null) {
                file.failWrite(out);
            }
            send("ERROR", fileName, null);
        }
    }
}
