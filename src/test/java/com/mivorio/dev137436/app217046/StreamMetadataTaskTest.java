package com.mivorio.dev137436.app217046;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** StreamMetadataTask against a local server standing in for a Shoutcast v1 station. */
@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTaskTest {

    /** Records what the task delivered, in order. */
    static final class Recorder implements MetadataTask.Callback {
        final List<String> calls = new ArrayList<>();
        TrackMetadata metadata;

        @Override
        public void onCancelled() {
            calls.add("cancelled");
        }

        @Override
        public void onError(int code) {
            calls.add("error " + code);
        }

        @Override
        public void onSuccess(TrackMetadata metadata) {
            this.metadata = metadata;
            calls.add("success");
        }
    }

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String streamUri() {
        return "http://" + server.getHostName() + ":" + server.getPort() + "/stream";
    }

    private Recorder run(String uri) throws Exception {
        Recorder recorder = new Recorder();
        StreamMetadataTask task = new StreamMetadataTask(recorder);
        task.execute(uri);
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return recorder;
    }

    @Test
    public void readsTheStatsFromTheStationsStatusPage() throws Exception {
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/html")
                .setBody("<html><body>2,1,4,50,3,128,Artist - Title, Part 2</body></html>"));

        Recorder recorder = run(streamUri());

        assertEquals(List.of("success"), recorder.calls);
        assertEquals(2, recorder.metadata.currentListeners);
        assertEquals(1, recorder.metadata.streamStatus);
        assertEquals(4, recorder.metadata.peakListeners);
        assertEquals(50, recorder.metadata.maxListeners);
        assertEquals(3, recorder.metadata.uniqueListeners);
        assertEquals(128, recorder.metadata.bitrate);
        assertEquals("Artist - Title, Part 2", recorder.metadata.getSongTitle());
        RecordedRequest request = server.takeRequest();
        assertEquals("/7.html", request.getPath());
        assertTrue(request.getHeader("User-Agent").startsWith("Mozilla/"));
    }

    @Test
    public void aPageThatIsNotAStatusPageGivesMinusOne() throws Exception {
        server.enqueue(new MockResponse().setBody("<html><body>Welcome to my radio</body></html>"));
        assertEquals(List.of("error " + StreamMetadataTask.ERROR_INVALID_PAGE), run(streamUri()).calls);
        assertEquals(-1, StreamMetadataTask.ERROR_INVALID_PAGE);
    }

    @Test
    public void anHttpErrorGivesMinusThree() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not here"));
        assertEquals(List.of("error " + StreamMetadataTask.ERROR_HTTP), run(streamUri()).calls);
        assertEquals(-3, StreamMetadataTask.ERROR_HTTP);
    }

    @Test
    public void noServerGivesAnIoError() throws Exception {
        String uri = streamUri();
        server.shutdown();
        assertEquals(List.of("error " + StreamMetadataTask.ERROR_IO), run(uri).calls);
    }

    @Test
    public void aUriWithoutHostIsNotAsked() throws Exception {
        assertEquals(List.of("error " + StreamMetadataTask.ERROR_BAD_URI), run("stream.mp3").calls);
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void statusPageIsDerivedFromSchemeHostAndPort() {
        assertEquals("http://127.0.0.1:8766/7.html", StreamMetadataTask.statusPageUrl("http://127.0.0.1:8766/stream"));
        assertEquals("http://radio.example/7.html", StreamMetadataTask.statusPageUrl("http://radio.example/live;stream.mp3?x=1"));
        assertNull(StreamMetadataTask.statusPageUrl("no scheme"));
        assertNull(StreamMetadataTask.statusPageUrl(null));
    }

    @Test
    public void aCancelledTaskReportsOnlyTheCancel() throws Exception {
        server.enqueue(new MockResponse().setBody("<html><body>1,1,1,10,1,96,Song</body></html>")
                .setBodyDelay(2, TimeUnit.SECONDS));
        Recorder recorder = new Recorder();
        StreamMetadataTask task = new StreamMetadataTask(recorder);
        task.execute(streamUri());
        task.cancel(true);
        try {
            task.get(20, TimeUnit.SECONDS);
        } catch (java.util.concurrent.CancellationException expected) {
            // the future is cancelled; the callback still comes through the main looper
        }
        // AsyncTask posts onCancelled once doInBackground has returned.
        long end = System.currentTimeMillis() + 20000;
        while (recorder.calls.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("cancelled"), recorder.calls);
    }
}
