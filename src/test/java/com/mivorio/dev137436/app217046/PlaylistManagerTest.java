package com.mivorio.dev137436.app217046;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** LOAD, EXPAND, SAVE and CANCEL sent to each of the twin PlaylistManagers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String X = "com.mivorio.dev137436.app217046.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Handles the intent and gives the broadcasts it sent as "ACTION" or "ACTION:STATUS". */
    private String send(IntentService manager, String action, String filename) {
        int before = shadowOf(app).getBroadcastIntents().size();
        String prefix = "com.mivorio.dev137436.app217046." + manager.getClass().getSimpleName().replace('_', '.');
        Intent intent = new Intent(prefix + ".action." + action).putExtra(X + "FILENAME", filename)
                .putExtra(X + "FILES_RES_ID", R.array.Radio92185_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Radio92185_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio92185_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio92185_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
        if (action.equals("CANCEL")) manager.onStartCommand(intent, 0, 1);
        else PlaylistScreenTest.handle(manager, intent);
        StringBuilder sent = new StringBuilder();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents().subList(before, shadowOf(app).getBroadcastIntents().size())) {
            String status = broadcast.getStringExtra(X + "STATUS");
            sent.append(sent.length() > 0 ? " " : "").append(broadcast.getAction().substring(prefix.length() + 11))
                    .append(status != null ? ":" + status : "");
        }
        return sent.toString();
    }

    @Test
    public void eachManagerAnswersLoadExpandSaveAndCancel() throws Exception {
        MockWebServer server = PlaylistScreenTest.serve(new MockWebServer());
        try {
            for (Class<? extends IntentService> type : List.of(Radio10948_PlaylistManager.class, Radio92185_PlaylistManager.class)) {
                boolean first = type == Radio10948_PlaylistManager.class;
                IntentService manager = Robolectric.buildIntentService(type).create().get();
                Playlist seed = new Playlist.PlaylistExpander("key", "Seed").build();
                if (first) Radio10948_PlaylistManager.setCurrentPlaylist(seed);
                else Radio92185_PlaylistManager.setPlaylist(seed);

                assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", send(manager, "EXPAND", "a.json"));
                assertEquals("PLAYLIST_SAVED", send(manager, "SAVE", "b.json"));
                assertTrue(new File(app.getFilesDir(), "b.json").delete());
                assertEquals("PLAYLIST_LOADED", send(manager, "LOAD", "a.json"));
                Playlist loaded = first ? Radio10948_PlaylistManager.getCurrentPlaylist() : Radio92185_PlaylistManager.getPlaylist();
                assertEquals(PlaylistScreenTest.EXPANDED.size(), loaded.size());
                assertEquals("key", loaded.id);
                PlaylistScreenTest.age(new File(app.getFilesDir(), "a.json"), 25);
                assertEquals("PLAYLIST_NOT_LOADED:STALE", send(manager, "LOAD", "a.json"));
                assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", send(manager, "LOAD", "b.json"));
                assertEquals("ERROR:ERROR_LOADING", send(manager, "LOAD", ""));
                assertEquals("ERROR:ERROR_SAVING", send(manager, "SAVE", ""));

                // CANCEL reaches an expand waiting for its server, and the instance stays cancelled.
                PlaylistScreenTest.override = new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
                while (server.takeRequest(0, TimeUnit.SECONDS) != null) ;
                String[] expanded = new String[1];
                Thread worker = new Thread(() -> expanded[0] = send(manager, "EXPAND", "a.json"));
                worker.start();
                assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
                send(manager, "CANCEL", null);
                worker.join(5000);
                assertEquals("ERROR:CANCELLED_EXPANDING", expanded[0]);
                assertEquals("ERROR:CANCELLED_LOADING", send(manager, "LOAD", "a.json"));
                assertEquals("ERROR:CANCELLED_EXPANDING", send(manager, "EXPAND", "a.json"));
                PlaylistScreenTest.override = null;
            }
        } finally {
            server.shutdown();
        }
    }
}
