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
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The radio screens' lists and their PlaylistManagers, with MockWebServer as 127.0.0.1:8765. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * Prefix of the PlaylistManager extra keys. The STATUS read in sent and every extra set in
     * send are built from it.
     */
    static final String X = "com.mivorio.dev137436.app217046.PlaylistManager.extra.";
    /**
     * The row titles Radio92185 shows once its playlist is expanded against the dispatcher's
     * bodies. It is compared as a whole, so the order and the repeated title matter.
     */
    static final List<String> EXPANDED = List.of("Beta FM", "Morning Tide", "Blue Corner", "Alpha Radio", "Beta FM", "Bell");
    /**
     * Written on the test thread and read on MockWebServer's dispatcher thread, hence volatile.
     * When null, the default bodies are served; when set, every request gets this same response.
     */
    volatile MockResponse override;
    MockWebServer server = new MockWebServer();
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<Radio92185> open;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (override != null) {
                    return override;
                }
                // The M3U body has two entries: one with an absolute URL on this server and one
                // with a relative path.
                if (request.getPath().endsWith(".m3u")) {
                    return new MockResponse().setBody("#EXTM3U\n#EXTINF:12 group=\"a\",Morning Tide\n"
                            + "http://127.0.0.1:8765/files/morning-tide.wav\n\n#EXTINF:9,Blue Corner\n../files/blue-corner.wav\n");
                }
                // The PLS body lists File2 before File1.
                return new MockResponse().setBody("[playlist]\nFile2=http://127.0.0.1:8767/stream\nTitle2=Beta FM\n"
                        + "File1=http://127.0.0.1:8766/stream\nTitle1=Alpha Radio\n");
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 8765);
        // A single AudioService is created, and its binder is registered for that component, so
        // every screen that binds during the test receives this same binder.
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Calls onHandleIntent directly, from the same package, so the work runs on the test thread.
     * Any manager that is not a Radio10948_PlaylistManager is cast to Radio92185_PlaylistManager.
     */
    static void handle(IntentService manager, Intent intent) {
        if (manager instanceof Radio10948_PlaylistManager) {
            ((Radio10948_PlaylistManager) manager).onHandleIntent(intent);
        } else {
            ((Radio92185_PlaylistManager) manager).onHandleIntent(intent);
        }
    }

    /** Runs the manager intents the screens start, as the service would. */
    void runManagers() throws Exception {
        Intent intent;
        // Idling first records intents that posted main-thread work has yet to start.
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Only PlaylistManager intents run; intents for other services, such as AudioService,
            // are discarded. Each intent gets a newly created manager. The idle that follows lets
            // main-thread reactions to its broadcasts start more intents, which the loop then also
            // picks up.
            if (name.endsWith("_PlaylistManager")) {
                handle(Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class)).create().get(), intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The manager broadcasts sent since index from, as "ACTION" or "ACTION:STATUS". */
    String sent(int from) {
        // Only broadcasts from index from onward count. For example, an action ending in
        // "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" becomes
        // "PLAYLIST_NOT_LOADED:NOT_FOUND". The +10 skips the ten characters of "broadcast.".
        StringBuilder out = new StringBuilder();
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        for (Intent broadcast : all.subList(from, all.size())) {
            String action = broadcast.getAction(), status = broadcast.getStringExtra(X + "STATUS");
            if (action.contains("PlaylistManager.broadcast.")) {
                out.append(action.substring(action.indexOf("broadcast.") + 10)).append(status != null ? ":" + status + " " : " ");
            }
        }
        return out.toString().trim();
    }

    /**
     * Closes any open screen, records the broadcast count, opens a new Radio92185 and runs its
     * managers. It returns only the broadcasts that this start caused.
     */
    String start92185() throws Exception {
        leave();
        int from = shadowOf(app).getBroadcastIntents().size();
        open = Robolectric.buildActivity(Radio92185.class).setup();
        runManagers();
        return sent(from);
    }

    void leave() throws Exception {
        if (open != null) {
            // The full teardown runs before the reference is cleared. The runManagers after it
            // handles intents the teardown started, and the next start's snapshot is taken after
            // them, so their broadcasts are left out.
            open.pause().stop().destroy();
        }
        open = null;
        runManagers();
    }

    /** Dates a saved playlist back to 1970. */
    static void age(String name) throws Exception {
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // Rewrites the first savedAtMillis value in the saved JSON to 1, so the file looks older
        // than any freshness limit. The file must already exist, or the read throws.
        Files.writeString(saved.toPath(), Files.readString(saved.toPath()).replaceFirst("savedAtMillis\":\\d+", "savedAtMillis\":1"));
    }

    static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measuring and laying out at exactly 4000 by 4000 px gives every row of these short lists
        // a child view. Without this, getChildCount would count only the rows laid out so far.
        int size = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 4000, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        return titles;
    }

    Menu menu() {
        return ((Toolbar) open.get().findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void radio10948ShowsItsStaticRows() {
        Radio10948 activity = Robolectric.buildActivity(Radio10948.class).setup().get();
        // Radio10948's rows come straight from its string-array resource, with no managers or
        // network involved.
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Radio10948_track_titles)), rows(activity));
    }

    @Test
    public void firstStartExpandsLaterStartLoadsOrExpandsAStaleFile() throws Exception {
        // On first start nothing is saved, so loading reports NOT_FOUND, then the list is expanded
        // and saved. Afterwards the refresh item has no action view, which means no progress
        // indicator remains.
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND PLAYLIST_EXPANDED PLAYLIST_SAVED", start92185());
        assertEquals(EXPANDED, rows(open.get()));
        assertNull(menu().findItem(R.id.refresh).getActionView());
        // The second start loads the saved file. The request count stays at 2, so only the first
        // start fetched anything. After aging the file, the third start reports STALE and fetches
        // again, bringing the count to 4.
        assertTrue(start92185().startsWith("PLAYLIST_LOADED"));
        assertEquals(EXPANDED, rows(open.get()));
        assertEquals(2, server.getRequestCount());
        leave();
        age("Radio92185_playlist.json");
        assertEquals("PLAYLIST_NOT_LOADED:STALE PLAYLIST_EXPANDED PLAYLIST_SAVED", start92185());
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void refreshExpandsAgainAndAFailedFetchKeepsTheList() throws Exception {
        start92185();
        // The first pass (null) serves the normal bodies; the second gets an HTTP 500. Each
        // refresh shows an action view while working and clears it afterwards, and both keep
        // EXPANDED. The total of 5 is 2 from the start, plus 2 for the successful refresh, plus 1
        // for the failed one.
        for (MockResponse answer : Arrays.asList(null, new MockResponse().setResponseCode(500))) {
            override = answer;
            menu().performIdentifierAction(R.id.refresh, 0);
            assertNotNull(menu().findItem(R.id.refresh).getActionView());
            runManagers();
            assertNull(menu().findItem(R.id.refresh).getActionView());
            assertEquals(EXPANDED, rows(open.get()));
        }
        assertEquals(5, server.getRequestCount());
    }

    @Test
    public void indicatorsToggleShuffleAndCycleRepeat() throws Exception {
        start92185();
        // The arrays are paired by index. Two shuffle clicks give on then off; three repeat clicks
        // cycle through current song, all songs and off. Each screen must therefore start with
        // shuffle off and repeat off.
        int[] views = {R.id.indicator_shuffle, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat};
        int[] toasts = {R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off, R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (Activity activity : List.of(Robolectric.buildActivity(Radio10948.class).setup().get(), open.get())) {
            for (int i = 0; i < views.length; i++) {
                activity.findViewById(views[i]).performClick();
                assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            }
        }
    }

    /** Hands one intent to the manager; gives the broadcasts it answered with. */
    String send(IntentService manager, String action, String filename) {
        // The action is built from the manager's simple class name with '_' replaced by '.', e.g.
        // Radio92185_PlaylistManager gives "...Radio92185.PlaylistManager.action.EXPAND". Both
        // managers receive Radio92185's resource arrays.
        int from = shadowOf(app).getBroadcastIntents().size();
        Intent intent = new Intent("com.mivorio.dev137436.app217046." + manager.getClass().getSimpleName().replace('_', '.') + ".action." + action)
                .putExtra(X + "FILENAME", filename).putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.Radio92185_track_files).putExtra(X + "TITLES_RES_ID", R.array.Radio92185_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio92185_track_descriptions).putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio92185_track_types);
        // CANCEL goes through onStartCommand, the path IntentService uses on the main thread while
        // onHandleIntent may still be busy on another thread. All other actions run directly.
        if (action.equals("CANCEL")) {
            manager.onStartCommand(intent, 0, 1);
        } else {
            handle(manager, intent);
        }
        return sent(from);
    }

    @Test
    public void eachManagerAnswersLoadExpandSaveAndCancel() throws Exception {
        for (Class<? extends IntentService> type : List.of(Radio10948_PlaylistManager.class, Radio92185_PlaylistManager.class)) {
            IntentService manager = Robolectric.buildIntentService(type).create().get();
            // Both static playlists are seeded on every pass, so each manager starts from an empty
            // playlist named Seed.
            Radio10948_PlaylistManager.setCurrentPlaylist(new Playlist("key", "Seed", null));
            Radio92185_PlaylistManager.setPlaylist(new Playlist("key", "Seed", null));
            // Because SAVE_AFTER_EXPANDING is true, an EXPAND also saves. The next calls cover a
            // save and load round trip, a stale file, a missing file, a corrupt file and an empty
            // filename, each with a distinct status.
            assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", send(manager, "EXPAND", "a.json"));
            assertEquals("PLAYLIST_SAVED", send(manager, "SAVE", "b.json"));
            assertEquals("PLAYLIST_LOADED", send(manager, "LOAD", "b.json"));
            age("b.json");
            assertEquals("PLAYLIST_NOT_LOADED:STALE", send(manager, "LOAD", "b.json"));
            assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", send(manager, "LOAD", "c.json"));
            Files.writeString(new File(app.getFilesDir(), "d.json").toPath(), "{oops");
            assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", send(manager, "LOAD", "d.json"));
            assertEquals("ERROR:ERROR_LOADING", send(manager, "LOAD", ""));
            assertEquals("ERROR:ERROR_SAVING", send(manager, "SAVE", ""));

            // CANCEL stops an expand waiting for the server; the instance stays cancelled.
            override = new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
            // A zero timeout returns null once the queue is empty. This drains the requests made
            // so far, so the next takeRequest sees only the worker's request.
            while (server.takeRequest(0, TimeUnit.SECONDS) != null) {
                // drop the requests made so far
            }
            // A one-element array lets the anonymous Runnable hand its result back to the test
            // thread.
            String[] expand = new String[1];
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    expand[0] = send(manager, "EXPAND", "a.json");
                }
            });
            worker.start();
            // Waits until the expand's request reaches the server, where NO_RESPONSE leaves it
            // hanging. CANCEL is therefore sent while the expand is blocked.
            assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
            send(manager, "CANCEL", null);
            // The timed join keeps the test from hanging. If the expand never returns, expand[0]
            // stays null and the assertion fails.
            worker.join(5000);
            assertEquals("ERROR:CANCELLED_EXPANDING", expand[0]);
            assertEquals("ERROR:CANCELLED_EXPANDING", send(manager, "EXPAND", "a.json"));
            assertEquals("ERROR:CANCELLED_LOADING", send(manager, "LOAD", "a.json"));
            // Reset so that the next manager type's first expand gets the normal bodies.
            override = null;
        }
    }
}
