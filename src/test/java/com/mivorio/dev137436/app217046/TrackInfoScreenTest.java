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
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info on both radio screens, picked from a row's real context menu, against local servers:
 * files and playlists on 8765, station alpha (Radio10948) on 8766, beta (Radio92185) on 8767.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest {
    private static final String STATS = "Online\nListeners: 2 (3 unique)\nPeak listeners: 5\nMax listeners: 32\nBitrate: 128 kbps";
    private final MockWebServer files = new MockWebServer(), alpha = new MockWebServer(), beta = new MockWebServer();
    private volatile String page = "<html><body>2,1,5,32,3,128,Band - Song</body></html>";
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private Application app;
    private AudioService service;
    private Radio92185_PlaylistManager manager;

    @Before
    public void setUp() throws Exception {
        Dispatcher dispatcher = new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String path = request.getPath();
                if (path.endsWith(".m3u")) {
                    return new MockResponse().setBody("#EXTM3U\n#EXTINF:-1,Morning Tide\n/files/morning-tide.wav\n");
                }
                if (path.endsWith(".pls")) {
                    return new MockResponse().setBody("[playlist]\nFile1=http://127.0.0.1:8766/stream\nNumberOfEntries=1\n");
                }
                gate.await(10, TimeUnit.SECONDS);
                return new MockResponse().setBody(page);
            }
        };
        int port = 8765;
        for (MockWebServer server : new MockWebServer[] {files, alpha, beta}) {
            server.setDispatcher(dispatcher);
            server.start(InetAddress.getByName("127.0.0.1"), port++);
        }
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        manager = Robolectric.buildService(Radio92185_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        gate.countDown();
        for (MockWebServer server : new MockWebServer[] {files, alpha, beta}) {
            server.shutdown();
        }
        ShadowMediaMetadataRetriever.reset();
        DataSource.reset();
    }

    /** Opens a screen and runs the services it starts (Radio92185 loads, then expands its list). */
    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        Intent intent;
        do {
            idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null && intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (intent != null && intent.getComponent().getClassName().equals(Radio92185_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
            }
        } while (intent != null);
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the row and picks "Track info" in the context menu Android shows. */
    private void trackInfo(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        idle();
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        ListView menu = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getTitle().toString().equals(app.getString(R.string.audio_context_menu_track_info))) {
                shadowOf(menu).performItemClick(i);
            }
        }
        idle();
    }

    private static AsyncTask<?, ?, ?> task(Activity screen) {
        return screen instanceof Radio10948 ? ((Radio10948) screen).trackInfoTask : ((Radio92185) screen).infoTask;
    }

    /** Waits (bounded) until the screen's running track-info task has delivered. */
    private static void finish(Activity screen) throws Exception {
        AsyncTask<?, ?, ?> task = task(screen);
        for (long end = System.currentTimeMillis() + 10000; task != null && task.getStatus() != AsyncTask.Status.FINISHED
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
        }
        idle();
    }

    /** The text of a section of the showing dialog, null when the section is hidden. */
    private static String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void shoutcastRowShowsTheSongAndTheFiveStatsLinesOfItsStatusPage() throws Exception {
        for (Object[] screen : new Object[][] {{Radio10948.class, alpha, "Alpha Radio"}, {Radio92185.class, beta, "Beta FM"}}) {
            Activity activity = open((Class<? extends Activity>) screen[0]).get();
            trackInfo(activity, 0);
            finish(activity);
            assertEquals(screen[2] + "\n\nBand - Song", shown(R.id.title_text));
            assertEquals(STATS, shown(R.id.shoutcast_text));
            assertEquals("/7.html", ((MockWebServer) screen[1]).takeRequest(5, TimeUnit.SECONDS).getPath());
        }
    }

    @Test
    public void aPageThatIsNotAStatusPageShowsTheTitleAloneAndIsNotAskedAgain() throws Exception {
        page = "<html><body><h1>Welcome to my radio</h1></body></html>";
        for (Object[] screen : new Object[][] {{Radio10948.class, alpha, "Alpha Radio"}, {Radio92185.class, beta, "Beta FM"}}) {
            Activity activity = open((Class<? extends Activity>) screen[0]).get();
            for (int time = 0; time < 2; time++) {
                trackInfo(activity, 0);
                finish(activity);
                assertEquals(screen[2], shown(R.id.title_text));
                assertNull(shown(R.id.shoutcast_text));
                ShadowDialog.getLatestDialog().cancel();
            }
            assertEquals(1, ((MockWebServer) screen[1]).getRequestCount());
        }
    }

    @Test
    public void fileRowsShowTitleArtistAlbumAndYearOfTheirTags() throws Exception {
        String remote = "http://127.0.0.1:8765/files/morning-tide.wav";
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String[] sources = {remote, "asset@" + app.getAssets().openFd("audio/chime.wav").getStartOffset(),
                "asset@" + app.getAssets().openFd("audio/bell.wav").getStartOffset()};
        for (String source : sources) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Aurora Drift");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tides");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        }
        // Radio10948 shows the row's title, Radio92185 the tag's (the row's when the tag is empty).
        for (Object[] screen : new Object[][] {{Radio10948.class, 1, "Morning Tide"}, {Radio10948.class, 2, "Chime"},
                {Radio92185.class, 1, "Tag title"}, {Radio92185.class, 3, "Tag title"}}) {
            Activity activity = open((Class<? extends Activity>) screen[0]).get();
            trackInfo(activity, (Integer) screen[1]);
            finish(activity);
            assertEquals(screen[2], shown(R.id.title_text));
            assertEquals("Aurora Drift", shown(R.id.artist_text));
            assertEquals("Tides", shown(R.id.album_text));
            assertEquals("2019", shown(R.id.year_text));
            assertNull(shown(R.id.shoutcast_text));
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        gate = new CountDownLatch(1);
        for (Class<? extends Activity> screen : new Class[] {Radio10948.class, Radio92185.class}) {
            Activity activity = open(screen).get();
            trackInfo(activity, 0);
            AsyncTask<?, ?, ?> running = task(activity);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            progress.cancel();
            idle();
            assertTrue(running.isCancelled());
            assertNull(task(activity));
            gate.countDown();
            for (long end = System.currentTimeMillis() + 10000; running.getStatus() != AsyncTask.Status.FINISHED
                    && System.currentTimeMillis() < end; Thread.sleep(10)) {
                idle();
            }
            assertEquals(AsyncTask.Status.FINISHED, running.getStatus());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            gate = new CountDownLatch(1);
        }
    }

    @Test
    public void theDialogsComeBackAfterRotation() throws Exception {
        gate = new CountDownLatch(1);
        for (Object[] screen : new Object[][] {{Radio10948.class, "Alpha Radio"}, {Radio92185.class, "Beta FM"}}) {
            ActivityController<? extends Activity> controller = open((Class<? extends Activity>) screen[0]);
            trackInfo(controller.get(), 0);
            System.out.println("DBG0 " + ShadowDialog.getLatestDialog() + " task=" + task(controller.get()) + " pend=" + ((Radio10948) controller.get()).pendingTrackInfoItem);
            // Rotated while fetching: the progress dialog comes back and fetches again.
            controller.recreate();
            idle();
            Dialog dbg = ShadowDialog.getLatestDialog();
            System.out.println("DBG " + dbg + " showing=" + dbg.isShowing() + " view=" + dbg.findViewById(android.R.id.message) + " task=" + task(controller.get()) + " shown=" + ShadowDialog.getShownDialogs() + " pend=" + ((Radio10948) controller.get()).pendingTrackInfoItem + " text=" + ((TextView) dbg.findViewById(android.R.id.message)).getText());
            assertEquals(app.getString(R.string.getting_track_info), shown(android.R.id.message));
            gate.countDown();
            finish(controller.get());
            assertEquals(screen[1] + "\n\nBand - Song", shown(R.id.title_text));
            // Rotated while showing: the filled dialog comes back.
            controller.recreate();
            idle();
            assertEquals(screen[1] + "\n\nBand - Song", shown(R.id.title_text));
            assertEquals(STATS, shown(R.id.shoutcast_text));
            gate = new CountDownLatch(1);
        }
    }
}
