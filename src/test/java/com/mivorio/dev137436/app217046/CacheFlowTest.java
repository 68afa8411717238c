/*
 * Exercises AudioCacheService end to end against a MockWebServer. start() hands cache actions
 * straight to the service, which starts FileDownloader and other services through the app, and
 * pump() runs those started services and the main looper. Every cache and downloader broadcast
 * lands in got through one receiver. await() repeats pump and scans got for up to ten seconds
 * until enough broadcasts of an action have arrived, because downloads and file work finish on
 * other threads. cached() fakes a finished download, so the already-cached, delete and save-load
 * cases need no network.
 */
package com.mivorio.dev137436.app217046;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.mivorio.dev137436.app217046.CacheItem.CacheItemStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** AudioCacheService driving FileDownloader, AudioCacheSaver and AudioCacheLoader. */
@RunWith(RobolectricTestRunner.class)
public class CacheFlowTest {
    /**
     * CACHE and DL prefix the broadcast actions of the cache service and the downloader; TO is the
     * extra that carries the target file path.
     */
    static final String P = "com.mivorio.dev137436.app217046.";
    static final String CACHE = P + "AudioCache.broadcast.", DL = P + "FileDownloader.broadcast.";
    static final String TO = P + "extra.TO_PATH", URL = "http://127.0.0.1:8765/files/one.wav";
    /**
     * A fresh server per test instance; each test enqueues the responses it needs and builds its
     * URLs from server.url.
     */
    final MockWebServer server = new MockWebServer();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * await locks this list while iterating it, since a synchronized list guards single calls but
     * not a traversal.
     */
    final List<Intent> got = Collections.synchronizedList(new ArrayList<>());
    /**
     * Started services keyed by class name, so a later intent for the same class reaches the
     * instance already running.
     */
    final Map<String, ServiceController<?>> running = new HashMap<>();
    AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server.start();
        IntentFilter filter = new IntentFilter();
        // Registers each of the ten suffixes under both prefixes, twenty actions in all, so either
        // service's broadcast of that kind is caught.
        for (String a : "ALREADY_IN_CACHE DOWNLOADING DOWNLOADED DELETED STATUS_CHANGE LOADED SAVED ERROR PROGRESS CANCELLED".split(" ")) {
            filter.addAction(CACHE + a);
            filter.addAction(DL + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        service = newService();
    }

    @After
    public void tearDown() throws Exception { server.shutdown(); }

    /**
     * Built from a new controller, so its in-memory map starts empty; savedMapLoadsInANewService
     * relies on that.
     */
    static AudioCacheService newService() { return Robolectric.buildService(AudioCacheService.class).create().get(); }

    /** Runs the services the app started (one instance a class), delivers main-looper work. */
    void pump() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            ServiceController<?> sc = running.get(name);
            // The first intent for a class builds and creates the service with that intent; later
            // intents reuse the instance.
            if (sc == null) {
                running.put(name, sc = Robolectric.buildService((Class<? extends Service>) Class.forName(name), next).create());
            }
            sc.get().onStartCommand(next, 0, 1);
            if (shadowOf(sc.get()).isStoppedBySelf() && next.getAction() != null) {
                sc.destroy(); // as on Android, stopSelf() ends the service (FileDownloader's CANCEL)
                running.remove(name);
            }
            // Idling after each start lets that service's broadcasts and posts run before the next
            // intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    List<Intent> await(String action, int count) throws Exception {
        // Polls every 20 ms for up to 10000 ms. Each round rescans all of got, so the count
        // includes broadcasts from before the call; for example, the second delete waits for a
        // count of 2 DELETED.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            pump();
            List<Intent> found = new ArrayList<>();
            synchronized (got) {
                for (Intent i : got) {
                    if (action.equals(i.getAction())) {
                        found.add(i);
                    }
                }
            }
            if (found.size() >= count) {
                return found;
            }
        }
        // The failure message lists every broadcast seen, which shows where the flow stalled.
        throw new AssertionError("no " + action + " in " + got);
    }

    Intent await(String action) throws Exception { return await(action, 1).get(0); }

    void start(String action, String extra, String value) {
        // start("DOWNLOAD", "FROM_URI", url) sends action AudioCache.action.DOWNLOAD with the url
        // under extra.FROM_URI.
        Intent i = new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
        service.onStartCommand(i, 0, 1);
    }

    /** URL's entry as a finished download leaves it, with its file. */
    String cached() throws Exception {
        // Writes three bytes at the service's own path for URL, then sets the entry's path,
        // availability and DOWNLOADED status, which together leave the entry cached.
        String path = service.generateFilePath(URL);
        new File(path).getParentFile().mkdirs();
        Files.write(Paths.get(path), new byte[]{1, 2, 3});
        service.setFilePath(URL, path);
        service.setAvailable(URL, true);
        service.setStatus(URL, CacheItemStatus.DOWNLOADED);
        return path;
    }

    @Test
    public void downloadGoesQueuedDownloadingDownloaded() throws Exception {
        // 100000 bytes from a fixed seed keep the body the same on every run, and the size gives a
        // total to check in the last progress broadcast.
        byte[] body = new byte[100000];
        new Random(1).nextBytes(body);
        server.enqueue(new MockResponse().setHeader("Content-Type", "audio/wav").setBody(new Buffer().write(body)));
        String url = server.url("/files/one.wav").toString();
        start("DOWNLOAD", "FROM_URI", url);

        String path = await(CACHE + "DOWNLOADED").getStringExtra(TO);
        // The file lands at the path the service generates for that URL and holds exactly the
        // served bytes.
        assertEquals(service.generateFilePath(url), path);
        assertArrayEquals(body, Files.readAllBytes(Paths.get(path)));
        assertTrue(service.isCached(url));
        assertEquals(path, await(CACHE + "DOWNLOADING").getStringExtra(TO));
        String statuses = "";
        // Statuses are joined in arrival order, so the assertion checks their order as well as
        // their values.
        for (Intent i : await(CACHE + "STATUS_CHANGE", 3)) {
            statuses += i.getStringExtra(P + "extra.STATUS") + " ";
        }
        assertEquals("QUEUED DOWNLOADING DOWNLOADED ", statuses);
        List<Intent> progress = await(DL + "PROGRESS", 1);
        // The last PROGRESS broadcast reports the full 100000-byte total.
        assertEquals(body.length, progress.get(progress.size() - 1).getLongExtra(P + "extra.TOTAL_BYTES", 0));
    }

    @Test
    public void downloadAgainAnswersAlreadyInCache() throws Exception {
        String path = cached();
        start("DOWNLOAD", "FROM_URI", URL);
        assertEquals(path, await(CACHE + "ALREADY_IN_CACHE").getStringExtra(TO));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String path = cached();
        start("DELETE", "FROM_URI", URL);
        assertEquals(path, await(CACHE + "DELETED").getStringExtra(TO));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(URL));

        // A deletion that ends after the service is destroyed still reports it.
        cached();
        // The file was just recreated at the same path. Destroying the service right after the
        // DELETE start still lets the deletion finish and broadcast, so two DELETED arrive in all.
        start("DELETE", "FROM_URI", URL);
        service.onDestroy();
        await(CACHE + "DELETED", 2);
        assertFalse(new File(path).exists());
    }

    @Test
    public void savedMapLoadsInANewService() throws Exception {
        String path = cached();
        start("SAVE_CACHE", "FILENAME", "t.dat");
        await(CACHE + "SAVED");
        // A new service has nothing in memory, so the entry can only come back from t.dat.
        service = newService();
        assertFalse(service.contains(URL));
        start("LOAD_CACHE", "FILENAME", "t.dat");
        await(CACHE + "LOADED");
        assertTrue(service.isCached(URL));
        assertEquals(path, service.getFilePath(URL));
        assertEquals(CacheItemStatus.DOWNLOADED, service.getStatus(URL));
    }

    @Test
    public void missingFileLoadsEmptyDamagedOneFails() throws Exception {
        // A name with no file still loads and answers LOADED, while the unparsable bad.dat answers
        // ERROR.
        start("LOAD_CACHE", "FILENAME", "never.dat");
        await(CACHE + "LOADED");
        Files.write(new File(app.getFilesDir(), "bad.dat").toPath(), "{oops".getBytes());
        start("LOAD_CACHE", "FILENAME", "bad.dat");
        await(CACHE + "ERROR");
    }

    @Test
    public void anHtmlAnswerEndsInErrorWithoutFile() throws Exception {
        // An HTML content type at a .wav URL ends with ERROR status and no file at the entry's
        // path.
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<html></html>"));
        String url = server.url("/files/page.wav").toString();
        start("DOWNLOAD", "FROM_URI", url);
        await(CACHE + "ERROR");
        assertEquals(CacheItemStatus.ERROR, service.getStatus(url));
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void cancelDuringDownloadEndsCancelled() throws Exception {
        // 200000 bytes sent at 4096 bytes per 50 ms take about 2.4 s, long enough to cancel after
        // the first PROGRESS.
        server.enqueue(new MockResponse().setHeader("Content-Type", "audio/wav")
                .setBody(new Buffer().write(new byte[200000])).throttleBody(4096, 50, TimeUnit.MILLISECONDS));
        String url = server.url("/files/slow.wav").toString();
        start("DOWNLOAD", "FROM_URI", url);
        await(DL + "PROGRESS");
        service.cancelDownload(url);
        await(DL + "CANCELLED", 2); // from the cancel request, then from the finished worker
        assertEquals(CacheItemStatus.CANCELLED, service.getStatus(url));
        String path = service.getFilePath(url);
        // Neither the final file nor its .part sibling remains after the cancel.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    @Test
    public void downloaderKeepsExistingFileAndRejectsMissingSource() throws Exception {
        String have = new File(app.getCacheDir(), "have.wav").getAbsolutePath();
        Files.write(Paths.get(have), new byte[]{1});
        // With OVERWRITE false and the target already present, the downloader answers DOWNLOADED
        // with that path and makes no request, as a request count of 0 shows.
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.OVERWRITE", false)
                .putExtra(P + "extra.FROM_URI", server.url("/files/have.wav").toString()).putExtra(TO, have));
        assertEquals(have, await(DL + "DOWNLOADED").getStringExtra(TO));
        assertEquals(0, server.getRequestCount());

        // Without FROM_URI, the downloader answers ERROR with the message Invalid parameters.
        app.startService(new Intent(app, FileDownloader.class).putExtra(TO, have));
        assertEquals("Invalid parameters", await(DL + "ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
