/*
 * Runs StreamMetadataTask against a MockWebServer and checks which callbacks it delivers. Every
 * test goes through run, which executes the task on a URI, blocks up to 20 seconds for its
 * background work, and then drains the main looper so anything the task posted there reaches the
 * Recorder before it is read. The recorded list is compared whole, so an extra, missing or
 * reordered callback fails the test as surely as a wrong error code.
 */
package com.mivorio.dev137436.app217046;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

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
        /**
         * One entry per callback, so duplicate deliveries show up as extra entries.
         */
        final List<String> calls = new ArrayList<>();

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
        // A task still running after 20 seconds makes get throw a timeout and fails the test
        // instead of hanging it.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return recorder;
    }

    @Test
    public void anHttpErrorGivesTheHttpError() throws Exception {
        // Even a 404 that carries a body must produce exactly one ERROR_HTTP call and no success.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not here"));
        assertEquals(List.of("error " + StreamMetadataTask.ERROR_HTTP), run(streamUri()).calls);
    }

    @Test
    public void noServerGivesAnIoError() throws Exception {
        String uri = streamUri();
        // The URI is built while the server is up and the server is then shut down, so the
        // connection meets a closed port and the expected code is ERROR_IO rather than ERROR_HTTP.
        server.shutdown();
        assertEquals(List.of("error " + StreamMetadataTask.ERROR_IO), run(uri).calls);
    }
}
