/*
 * Runs SetRingtoneService synchronously with the extras the radio screens send and captures its
 * result broadcasts through a receiver registered for both result actions. It then checks, through
 * RingtoneManager and the content resolver, that the chosen default sound has the item's title and
 * exact bytes. A bundled asset and a MockWebServer download succeed; a 404 download yields the
 * ERROR action.
 */
package com.mivorio.dev137436.app217046;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import okio.BufferedSource;
import okio.Okio;

/** SetRingtoneService started with the intent the radio screens build. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    static final String P = "com.mivorio.dev137436.app217046.SetRingtoneService.";
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> got = new ArrayList<String>();

    /**
     * handleIntent runs the service's work on the test thread, and idle delivers the broadcast to
     * the receiver. remove(0) takes the oldest result and throws if no broadcast arrived.
     */
    String set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", Playlist.DEFAULT_AUDIO_FOLDER).putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return got.remove(0);
    }

    /**
     * Reads the stream to its end and closes it even when the read fails.
     */
    static byte[] read(InputStream in) throws Exception {
        BufferedSource source = Okio.buffer(Okio.source(in));
        try {
            return source.readByteArray();
        } finally {
            source.close();
        }
    }

    void assertDefault(int type, String title, byte[] bytes) throws Exception {
        // Follows the default-sound setting to its content URI. The TITLE column and the stored
        // bytes together show which file was registered.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        Cursor c = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.TITLE}, null, null, null);
        c.moveToFirst();
        assertEquals(title, c.getString(0));
        c.close();
        assertArrayEquals(bytes, read(app.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void setsAssetAndRemoteFileAsDefaultSoundsAndFailsOn404() throws Exception {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction());
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        MockWebServer server = new MockWebServer();
        // A 50000-byte body with one nonzero byte, so a copy that is truncated or shifted compares
        // unequal.
        byte[] remote = new byte[50000];
        remote[1] = 7;
        // Responses are served in queue order: the first request gets the body and the second gets
        // 404. The calls below must run in that order.
        server.enqueue(new MockResponse().setHeader("Content-Type", "audio/wav").setBody(new Buffer().write(remote)));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start();
        try {
            assertEquals(P + "RINGTONE_SET", set(new AudioItem("Chime", "chime.wav", "", AudioItem.SourceType.ASSET),
                    RingtoneManager.TYPE_RINGTONE));
            // The expected bytes are read from the app's assets under audio/.
            assertDefault(RingtoneManager.TYPE_RINGTONE, "Chime", read(app.getAssets().open("audio/chime.wav")));

            assertEquals(P + "RINGTONE_SET", set(new AudioItem("Remote", server.url("/files/one.wav").toString(), "",
                    AudioItem.SourceType.FILE), RingtoneManager.TYPE_NOTIFICATION));
            assertDefault(RingtoneManager.TYPE_NOTIFICATION, "Remote", remote);

            // A 404 yields the ERROR action; the alarm default is not checked afterwards.
            assertEquals(P + "ERROR", set(new AudioItem("Gone", server.url("/files/none.wav").toString(), "",
                    AudioItem.SourceType.FILE), RingtoneManager.TYPE_ALARM));
        } finally {
            // Shutting down in finally releases the port even when an assertion fails.
            server.shutdown();
        }
    }
}
