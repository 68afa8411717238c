/*
 * Gives RemoteMetadataTask a URI whose metadata read is set to throw, runs the task and waits up
 * to 20 s for its background work. It then idles the main looper so the listener callback posted
 * there runs. Recorder counts callbacks and keeps the last TrackInfo, so the test can check for
 * exactly one call with an empty title, artist and year.
 */
package com.mivorio.dev137436.app217046;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** RemoteMetadataTask hands the file's tags to its TrackInfoListener. */
@RunWith(RobolectricTestRunner.class)
public class FileMetadataTaskTest {

    static final class Recorder implements TrackInfoListener {
        TrackInfo trackInfo;
        int calls;

        @Override
        public void onTrackInfoLoaded(TrackInfo trackInfo) {
            this.trackInfo = trackInfo;
            calls++;
        }
    }

    @After
    public void tearDown() {
        // Both shadows hold static state; resetting after each test keeps the registered exception
        // from reaching later tests.
        ShadowMediaMetadataRetriever.reset();
        DataSource.reset();
    }

    @Test
    public void anUnreadableFileGivesEmptyTagsOnce() throws Exception {
        String uri = "http://127.0.0.1:8765/files/broken.wav";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri), new IllegalArgumentException("not media"));
        Recorder recorder = new Recorder();

        RemoteMetadataTask task = new RemoteMetadataTask(recorder);
        task.execute(uri);
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, recorder.calls);
        assertEquals("", recorder.trackInfo.title);
        assertEquals("", recorder.trackInfo.artist);
        assertEquals("", recorder.trackInfo.year);
    }
}
