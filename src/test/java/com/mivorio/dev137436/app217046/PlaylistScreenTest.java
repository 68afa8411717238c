package com.mivorio.dev137436.app217046;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Both radio screens' lists, joined to their real PlaylistManagers and a stand-in for 127.0.0.1:8765. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    static final List<String> EXPANDED = List.of("Beta FM", "Morning Tide", "Blue Corner", "Alpha Radio", "Beta FM", "Bell");
    /** When set, the server gives this answer to every request. */
    static volatile MockResponse override;
    MockWebServer server = new MockWebServer();
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<Radio92185> open;

    /** Serves the M3U and PLS playlists the Radio92185 arrays name (or the override). */
    static MockWebServer serve(MockWebServer server) throws Exception {
        override = null;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (override != null) return override;
                if (path.equals("/playlists/tracks.m3u")) return new MockResponse().setBody("#EXTM3U\n"
                        + "#EXTINF:12,Morning Tide\nhttp://127.0.0.1:8765/files/morning-tide.wav\n"
                        + "#EXTINF:9,Blue Corner\n../files/blue-corner.wav\n");
                if (path.equals("/playlists/stations.pls")) return new MockResponse().setBody("[playlist]\n"
                        + "File1=http://127.0.0.1:8766/stream\nTitle1=Alpha Radio\nLength1=-1\n"
                        + "File2=http://127.0.0.1:8767/stream\nTitle2=Beta FM\nLength2=-1\nNumberOfEntries=2\n");
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 8765);
        return server;
    }

    /** Runs one intent on a new manager instance, as its worker thread would. */
    static void handle(IntentService manager, Intent intent) {
        if (manager instanceof Radio10948_PlaylistManager) ((Radio10948_PlaylistManager) manager).onHandleIntent(intent);
        else ((Radio92185_PlaylistManager) manager).onHandleIntent(intent);
    }

    /** Runs every PlaylistManager intent the screens start (also from their receivers) until none is left. */
    static void runManagers(Application app) throws Exception {
        Intent intent;
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().endsWith("_PlaylistManager")) {
                IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent).create();
                handle(controller.get(), intent);
                controller.destroy();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Moves the saved time of a saved playlist file back by the given hours. */
    static void age(File file, int hours) throws Exception {
        JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        root.put("savedAtMillis", root.getLong("savedAtMillis") - hours * 3600000L);
        Files.write(file.toPath(), root.toString().getBytes("UTF-8"));
    }

    @Before
    public void setUp() throws Exception {
        serve(server);
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        return titles;
    }

    /** Leaves the open screen (its onStop saves the list). */
    private void leave() throws Exception {
        if (open != null) open.pause().stop().destroy();
        open = null;
        runManagers(app);
    }

    private Radio92185 start92185() throws Exception {
        leave();
        open = Robolectric.buildActivity(Radio92185.class).setup();
        runManagers(app);
        return open.get();
    }

    private View spinner(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView();
    }

    private String lastBroadcast(String suffix) {
        String found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction().endsWith(suffix))
                found = String.valueOf(intent.getStringExtra("com.mivorio.dev137436.app217046.PlaylistManager.extra.STATUS"));
        return found;
    }

    @Test
    public void radio10948ShowsItsStaticRows() {
        Radio10948 activity = Robolectric.buildActivity(Radio10948.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Radio10948_track_titles)), rows(activity));
    }

    @Test
    public void firstStartExpandsAndSavesThenAFreshFileLoadsAndAStaleOneExpands() throws Exception {
        Radio92185 first = start92185();
        assertEquals(EXPANDED, rows(first));
        assertNull(spinner(first));
        File saved = new File(app.getFilesDir(), "Radio92185_playlist.json");
        assertTrue(saved.exists());
        assertEquals(2, server.getRequestCount());

        Radio92185 later = start92185();
        assertEquals("null", lastBroadcast("PLAYLIST_LOADED"));
        assertEquals(EXPANDED, rows(later));
        assertEquals(2, server.getRequestCount());

        leave();
        age(saved, 25);
        Radio92185 old = start92185();
        assertEquals("STALE", lastBroadcast("PLAYLIST_NOT_LOADED"));
        assertEquals(4, server.getRequestCount());
        assertEquals(EXPANDED, rows(old));
    }

    @Test
    public void refreshExpandsAgainAndAFailedFetchKeepsTheList() throws Exception {
        Radio92185 activity = start92185();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(spinner(activity));
        runManagers(app);
        assertNull(spinner(activity));
        assertEquals(4, server.getRequestCount());

        override = new MockResponse().setResponseCode(500);
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        runManagers(app);
        assertEquals("ERROR_EXPANDING", lastBroadcast("broadcast.ERROR"));
        assertNull(spinner(activity));
        assertEquals(EXPANDED, rows(activity));
    }

    @Test
    public void indicatorsToggleShuffleAndCycleRepeatOnBothScreens() throws Exception {
        for (Activity activity : List.of(Robolectric.buildActivity(Radio10948.class).setup().get(), start92185())) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> toasts = new ArrayList<>();
            for (int id : new int[]{R.id.indicator_shuffle, R.id.indicator_shuffle,
                    R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat}) {
                activity.findViewById(id).performClick();
                toasts.add(ShadowToast.getTextOfLatestToast());
            }
            assertEquals(List.of(app.getString(R.string.audio_shuffle_is_on), app.getString(R.string.audio_shuffle_is_off),
                    app.getString(R.string.repeating_current_song), app.getString(R.string.repeating_all_songs),
                    app.getString(R.string.repeat_is_off)), toasts);
        }
    }
}
