/*
 * Drives track info on both radio screens: it opens a screen, long-presses a row, picks the first
 * context menu entry, waits for the screen's background task and reads the sections of the dialog
 * that follows. Three MockWebServers on fixed local ports serve a file playlist, a station
 * playlist and a status page. Robolectric's media retriever shadow supplies the same tags for the
 * remote file and two assets. The volatile gate is shared by the server dispatcher and the asset
 * descriptor transform through pass, so a test can hold a fetch in progress and cancel it or
 * rotate the screen meanwhile.
 */
package com.mivorio.dev137436.app217046;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track info on both radio screens, against files on 8765, Shoutcast stations on 8766/8767. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest {
    /**
     * SCREENS[s] and STATIONS[s] pair by index, and the tests expect screen s's station requests
     * on servers[s + 1].
     */
    private static final Class<?>[] SCREENS = {Radio10948.class, Radio92185.class};
    private static final String[] STATIONS = {"Alpha Radio", "Beta FM"};
    private final MockWebServer[] servers = {new MockWebServer(), new MockWebServer(), new MockWebServer()};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Served for every path that is neither .m3u nor .pls; as the first test asserts, 2 and 3
     * become "Listeners: 2 (3 unique)", 5 the peak, 32 the max, 128 the bitrate, and the text
     * after the sixth comma is the song.
     */
    private volatile String page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>2,1,5,32,3,128,Band - Song</body></html>";
    /** Closed, it holds station pages and asset reads: a fetch keeps running. */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < 3; i++) {
            servers[i].setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    // Only the status page goes through pass, so a closed gate holds station pages
                    // but never the playlists.
                    String path = request.getPath();
                    return new MockResponse().setBody(path.endsWith(".m3u") ? "/files/morning-tide.wav\n"
                            : path.endsWith(".pls") ? "[playlist]\nFile1=/stream\n" : pass(page));
                }
            });
            servers[i].start(InetAddress.getByName("127.0.0.1"), 8765 + i);
        }
        // The retriever shadow keys descriptor sources by this string; formatting it as
        // asset@offset, the same form asset() returns, makes the tags registered below match the
        // assets the screens open, and pass lets the gate hold these reads too.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return pass("asset@" + offset);
            }
        });
        String[] tags = {"Tag title", "Aurora Drift", "Tides", "2019"};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        // All three sources get the same four tags, so every file row shows the same artist, album
        // and year.
        for (String source : new String[] {"http://127.0.0.1:8765/files/morning-tide.wav", asset("chime"), asset("bell")}) {
            for (int k = 0; k < 4; k++) {
                ShadowMediaMetadataRetriever.addMetadata(source, keys[k], tags[k]);
            }
        }
        // The screens bind AudioService when they start.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));
    }

    @After
    public void tearDown() throws Exception {
        // Opening the gate first releases any thread still parked in pass, so shutdown is not left
        // waiting on it for up to 10 seconds.
        gate.countDown();
        for (MockWebServer server : servers) {
            server.shutdown();
        }
        ShadowMediaMetadataRetriever.reset();
        DataSource.reset();
    }

    /**
     * Blocks the calling server or retriever thread until the gate opens, for at most 10 seconds;
     * the default latch has count 0, so it normally returns at once, and an interrupt still
     * returns the value.
     */
    private <T> T pass(T value) {
        try {
            gate.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException cancelled) {
            // the screen cancelled the fetch
        }
        return value;
    }

    private String asset(String name) throws Exception {
        // The asset's start offset is what tells the assets apart, so it must be formatted exactly
        // as the transform in setUp formats it.
        try (AssetFileDescriptor afd = app.getAssets().openFd("audio/" + name + ".wav")) {
            return "asset@" + afd.getStartOffset();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a screen; Radio92185's manager loads, then expands its list. */
    private ActivityController<? extends Activity> open(Class<?> screen) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
        // Starts from a non-null dummy intent so the body runs; each pass drains the looper and
        // pops one started service, running Radio92185_PlaylistManager's work on this thread,
        // which may queue further starts; other services are popped and ignored until none is
        // left.
        for (Intent intent = new Intent(); intent != null; ) {
            idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null && intent.getComponent().getClassName().equals(Radio92185_PlaylistManager.class.getName())) {
                Robolectric.buildService(Radio92185_PlaylistManager.class).create().get().onHandleIntent(intent);
            }
        }
        return controller;
    }

    /** Long-presses the row and picks "Track info" in the context menu Android shows. */
    private AsyncTask<?, ?, ?> trackInfo(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Fails if no view holder is bound at that position or nothing handles the long press.
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Checks that entry 0 really is the Track info item before clicking it.
        assertEquals(app.getString(R.string.audio_context_menu_track_info), ((MenuItem) menu.getItemAtPosition(0)).getTitle().toString());
        shadowOf(menu).performItemClick(0);
        idle();
        return task(screen);
    }

    private static AsyncTask<?, ?, ?> task(Activity screen) {
        // Each screen keeps its task in a differently named field, so the lookup dispatches on the
        // screen's type.
        return screen instanceof Radio10948 ? ((Radio10948) screen).trackInfoTask : ((Radio92185) screen).infoTask;
    }

    private static void await(AsyncTask<?, ?, ?> task) throws Exception {
        // null: the task already delivered while the menu click was handled
        for (int i = 0; i < 1000 && task != null && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(task == null || task.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** The text of a section of the showing dialog, null when hidden. */
    private static String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(id);
        // A hidden section comes back as null, so a test can tell an absent section from an empty
        // one.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** Recreates the screen from its saved state; as Android does, the dialog it showed is shown again. */
    private static void rotate(ActivityController<? extends Activity> controller) {
        // The id is read before recreate, because the new instance has shown nothing yet.
        int dialog = shadowOf(controller.get()).getLastShownDialogId();
        controller.recreate();
        controller.get().showDialog(dialog);
        idle();
    }

    @Test
    public void shoutcastRowShowsTheSongAndTheFiveStatsLinesOfItsStatusPage() throws Exception {
        for (int s = 0; s < 2; s++) {
            await(trackInfo(open(SCREENS[s]).get(), 0));
            assertEquals(STATIONS[s] + "\n\nBand - Song", shown(R.id.title_text));
            assertEquals("Online\nListeners: 2 (3 unique)\nPeak listeners: 5\nMax listeners: 32\nBitrate: 128 kbps",
                    shown(R.id.shoutcast_text));
            // The first request this station's server recorded must be the status page, so the
            // screen asked nothing else of it first.
            RecordedRequest request = servers[s + 1].takeRequest(5, TimeUnit.SECONDS);
            assertEquals("/7.html", request.getPath());
            assertTrue(request.getHeader("User-Agent").startsWith("Mozilla/"));
        }
    }

    @Test
    public void aPageThatIsNotAStatusPageShowsTheTitleAloneAndIsNotAskedAgain() throws Exception {
        // Without six leading numbers the page does not parse, so only the station name is shown
        // and the status section stays hidden.
        page = "<html><body><h1>Welcome to my radio</h1></body></html>";
        for (int s = 0; s < 2; s++) {
            Activity screen = open(SCREENS[s]).get();
            for (int time = 0; time < 2; time++) {
                await(trackInfo(screen, 0));
                assertEquals(STATIONS[s], shown(R.id.title_text));
                assertNull(shown(R.id.shoutcast_text));
                ShadowDialog.getLatestDialog().cancel();
            }
            // One request for two presses: the unparseable page is remembered and the second press
            // does not fetch it again.
            assertEquals(1, servers[s + 1].getRequestCount());
        }
        // On Radio10948 a file's tags clear that record, so the station's page is asked for again.
        Activity screen = open(Radio10948.class).get();
        await(trackInfo(screen, 0));
        await(trackInfo(screen, 1));
        await(trackInfo(screen, 0));
        // getRequestCount is cumulative over the test, so the request from the first loop pass on
        // this server is part of the three.
        assertEquals(3, servers[1].getRequestCount());
    }

    @Test
    public void fileRowsShowTitleArtistAlbumAndYearOfTheirTags() throws Exception {
        // Each screen's remote file and asset; Radio10948 shows the row's title, Radio92185 the tag.
        Object[][] rows = {{0, 1, "Morning Tide"}, {0, 2, "Chime"}, {1, 1, "Tag title"}, {1, 3, "Tag title"}};
        // Each row holds the screen index, the row position and the expected title.
        for (Object[] row : rows) {
            await(trackInfo(open(SCREENS[(Integer) row[0]]).get(), (Integer) row[1]));
            assertEquals(row[2], shown(R.id.title_text));
            assertEquals("Aurora Drift", shown(R.id.artist_text));
            assertEquals("Tides", shown(R.id.album_text));
            assertEquals("2019", shown(R.id.year_text));
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        for (Class<?> screenClass : SCREENS) {
            // A latch of count 1 holds the status page response, so the task is still running when
            // the progress dialog is cancelled.
            gate = new CountDownLatch(1);
            Activity screen = open(screenClass).get();
            AsyncTask<?, ?, ?> running = trackInfo(screen, 0);
            ShadowDialog.getLatestDialog().cancel();
            idle();
            // Checked before the gate opens, so cancellation must come from the dialog and not
            // from the task finishing.
            assertTrue(running.isCancelled());
            gate.countDown();
            await(running);
            // After release the cancelled task must finish without showing a result: the latest
            // dialog is still the cancelled progress dialog, and it must be hidden.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void theDialogsComeBackAfterRotation() throws Exception {
        // Radio10948's stream, Radio92185's asset: rotated while fetching, then while showing.
        int[] rows = {0, 3};
        String[] titles = {"Alpha Radio\n\nBand - Song", "Tag title"};
        for (int s = 0; s < 2; s++) {
            // Closed so that the first rotation happens while the fetch is held and the progress
            // dialog is up.
            gate = new CountDownLatch(1);
            ActivityController<? extends Activity> controller = open(SCREENS[s]);
            trackInfo(controller.get(), rows[s]);
            rotate(controller);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            gate.countDown();
            // The task is looked up on the recreated instance, and await accepts null when it has
            // already delivered.
            await(task(controller.get()));
            assertEquals(titles[s], shown(R.id.title_text));
            // The second rotation happens while the result dialog is showing, and the same title
            // must come back.
            rotate(controller);
            assertEquals(titles[s], shown(R.id.title_text));
        }
    }
}
