package com.mivorio.dev137436.app217046;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AudioCacheMap carried in EXTRA_AUDIO_CACHE to the file EXTRA_FILENAME in the app's
 * files folder, then broadcasts SAVED, CANCELLED (the service was stopped first) or ERROR, each
 * with EXTRA_FILENAME. The file is replaced atomically, so a failed save keeps the old copy.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.mivorio.dev137436.app217046.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app217046.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.mivorio.dev137436.app217046.AudioCacheSaver.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.mivorio.dev137436.app217046.extra.FILENAME";
    static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev137436.app217046.extra.AUDIO_CACHE";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        final AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        if (fileName == null || fileName.length() == 0 || fileName.indexOf(File.separatorChar) >= 0
                || map == null) {
            send(BROADCAST_ERROR, fileName);
            return;
        }

        final AtomicFile file = new AtomicFile(new File(getFilesDir(), fileName));
        FileOutputStream out = null;
        try {
            final byte[] bytes = map.toJson().toString().getBytes(StandardCharsets.UTF_8);
            out = file.startWrite();
            out.write(bytes);
            if (cancelled) {
                file.failWrite(out);
                send(BROADCAST_CANCELLED, fileName);
                return;
            }
            file.finishWrite(out);
            send(BROADCAST_SAVED, fileName);
        } catch (IOException | JSONException ex) {
            ex.printStackTrace();
            if (out != null) {
                file.failWrite(out);
            }
            send(BROADCAST_ERROR, fileName);
        }
    }

    private void send(final String action, final String fileName) {
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // AudioCacheService's receivers are not exported; the package keeps this broadcast inside
        // the app.
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }
}
