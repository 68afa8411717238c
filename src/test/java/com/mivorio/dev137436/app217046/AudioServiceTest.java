/*
 * Tests the playback services by calling onStartCommand directly with action intents and watching
 * three outputs: the services' state getters, a ShadowMediaPlayer for each player created, and
 * broadcasts caught by a receiver on the app. setUp gives every source a 5000 ms duration with no
 * preparation delay and collects each new player through a create listener. It also builds a
 * three-item file playlist and creates an AudioService holding it. The soundboard tests destroy
 * that controller and start a SoundboardService on the same playlist. After each send, idle() runs
 * the main looper so completion, error and broadcast work the service posted is done before
 * asserting.
 */
package com.mivorio.dev137436.app217046;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService and SoundboardService driven by their action intents, with Robolectric's
 * MediaPlayer stand-in (every source is a 5 s clip that prepares at once).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the app's action, extra and broadcast names; broadcast and extra keys are
     * built by appending to it.
     */
    private static final String P = "com.mivorio.dev137436.app217046.";
    /**
     * Three distinct URIs so a test can tell by uri which item is current: indexes 0, 1 and 2 hold
     * A, B and C.
     */
    private static final String URI_A = "http://127.0.0.1:8765/files/a.wav";
    private static final String URI_B = "http://127.0.0.1:8765/files/b.wav";
    private static final String URI_C = "http://127.0.0.1:8765/files/c.wav";

    private Application app;
    /**
     * Every broadcast the receiver saw, in arrival order; last() scans it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One shadow per MediaPlayer the service creates, in creation order; its size shows whether a
     * player was reused or never made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // A 5000 ms duration with 0 ms preparation delay makes prepare finish as soon as
                // the looper runs. The 2000 ms and 1500 ms advances below stay inside the clip.
                return new ShadowMediaPlayer.MediaInfo(5000, 0);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });

        // Registered like the radio screens' receiver (CATEGORY_DEFAULT, same actions).
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(receiver, filter);

        playlist = new Playlist("test", "Test", Arrays.asList(
                new AudioItem("Alpha", URI_A, "first", AudioItem.SourceType.FILE),
                new AudioItem("Beta", URI_B, "second", AudioItem.SourceType.FILE),
                new AudioItem("Gamma", URI_C, "third", AudioItem.SourceType.FILE)));
        // The service is created and given the playlist but receives no intent yet; each test
        // drives it through send.
        startService(AudioService.class);
    }

    @After
    public void tearDown() {
        app.unregisterReceiver(receiver);
        // The create listener is static, so it is cleared here to stop later tests from adding to
        // this test's list.
        ShadowMediaPlayer.setCreateListener(null);
    }

    /**
     * Replaces controller and service on each call; callers that switch service type destroy the
     * old controller first.
     */
    private void startService(Class<? extends AudioService> type) {
        controller = Robolectric.buildService(type);
        service = controller.create().get();
        service.setPlaylist(playlist);
    }

    /**
     * A track index also adds PLAYER_TYPE 3; actions without an index carry no extras. The intent
     * targets the service's runtime class, so it fits both AudioService and SoundboardService.
     */
    private void send(String action, Integer trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex != null) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
            intent.putExtra(P + "extra.PLAYER_TYPE", 3);
        }
        // Calls onStartCommand directly with startId 1, bypassing the app's started-service queue.
        service.onStartCommand(intent, 0, 1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the latest broadcast with that action suffix, or null if none came; after two ERROR
     * broadcasts, last("ERROR") gives the second.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + broadcast).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Indexes the last element, so it throws IndexOutOfBoundsException when no player has been
     * created yet.
     */
    private ShadowMediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    @Test
    public void playingKeepsANotificationAndStopReleasesThePlayer() {
        send(service.getPlayAction(), 1);
        idle();
        // Playing index 1 puts the service in the foreground with a notification whose content
        // text is that item's title, Beta.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Beta", shadowOf(notification).getContentText().toString());

        send(service.getStopAction(), null);
        assertTrue(service.isStopped());
        // After stop, the player is in END, the foreground notification is dropped and the service
        // has stopped itself.
        assertEquals(ShadowMediaPlayer.State.END, lastPlayer().getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void pauseWhilePreparingHoldsThePlayerOnceReady() {
        send(service.getPlayAction(), 0);
        // Pause arrives before the looper has run the prepare, so once prepared the player stays
        // PREPARED and does not start.
        send(service.getPauseAction(), null);
        idle();
        assertTrue(service.isPaused());
        assertEquals(ShadowMediaPlayer.State.PREPARED, lastPlayer().getState());
    }

    @Test
    public void trackEndAdvancesAndStopsAfterTheLastItem() {
        send(service.getPlayAction(), 1);
        idle();
        // Completing item 1 advances to index 2 and keeps playing. Completing index 2, the last
        // item, stops the service and leaves the index at 2.
        lastPlayer().invokeCompletionListener();
        idle();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        lastPlayer().invokeCompletionListener();
        idle();
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void playerErrorWhilePlayingBroadcastsError() {
        send(service.getPlayAction(), 0);
        idle();
        // An error callback during playback stops the service and sends an ERROR broadcast.
        lastPlayer().invokeErrorListener(1, -1004);
        idle();

        assertTrue(service.isStopped());
        assertNotNull(last("ERROR"));
    }

    @Test
    public void playWithoutPlaylistBroadcastsError() {
        // With no playlist, play broadcasts the error_no_playlist string and no MediaPlayer is
        // ever created.
        service.setPlaylist(null);
        send(service.getPlayAction(), 0);
        idle();

        assertEquals(app.getString(R.string.error_no_playlist),
                last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(players.isEmpty());
    }

    @Test
    public void assetItemPlaysFromTheAudioFolder() {
        // An ASSET item given by a bare file name plays with no ERROR broadcast.
        Playlist assets = new Playlist("assets", "Assets", Arrays.asList(
                new AudioItem("Bell", "bell.wav", "", AudioItem.SourceType.ASSET)));
        service.setPlaylist(assets);
        send(service.getPlayAction(), 0);
        idle();

        assertNull(last("ERROR"));
        assertTrue(service.isPlaying());
    }

    @Test
    public void soundboardPlayRestartsAPlayingClipFromZero() {
        // The AudioService controller is destroyed before a SoundboardService replaces it on the
        // same playlist.
        controller.destroy();
        startService(SoundboardService.class);
        send(service.getPlayAction(), 0);
        idle();
        // 2000 ms of play puts the position past 1000. A second play of the same index brings it
        // back under 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(service.getCurrentPosition() >= 1000);

        send(service.getPlayAction(), 0);
        idle();
        assertTrue(service.getCurrentPosition() < 1000);
        assertTrue(service.isPlaying());
        // A single player exists, so the restart reused it rather than creating another.
        assertEquals(1, players.size());

        // Stop here uses the soundboard's own STOP action string, not getStopAction().
        send(P + "soundboard.action.STOP", null);
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardAnswersSkipRewindPauseAndUrlActions() {
        controller.destroy();
        startService(SoundboardService.class);
        send(P + "soundboard.action.PLAY", 0);
        idle();

        // SKIP moves the current item from A to B.
        send(P + "soundboard.action.SKIP", null);
        idle();
        assertEquals(URI_B, service.getCurrentItem().uri);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // 1500 ms into B, REWIND brings the position back under 1000 and stays on B.
        send(P + "soundboard.action.REWIND", null);
        idle();
        assertTrue(service.getCurrentPosition() < 1000);
        assertEquals(URI_B, service.getCurrentItem().uri);

        // Each conditional action finds the service in the state it names, so pause and play both
        // take effect; plain PAUSE then pauses again.
        send(P + "soundboard.action.PAUSE_IF_PLAYING", null);
        assertTrue(service.isPaused());
        send(P + "soundboard.action.PLAY_IF_PAUSED", null);
        assertTrue(service.isPlaying());
        send(P + "soundboard.action.PAUSE", null);
        assertTrue(service.isPaused());

        // A URL of the playlist plays that entry; any other one plays on its own.
        Intent url = new Intent(P + "soundboard.action.URL", android.net.Uri.parse(URI_C), app,
                SoundboardService.class);
        // URI_C is the playlist's third entry, so the current index becomes 2.
        service.onStartCommand(url, 0, 1);
        idle();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        String other = "http://127.0.0.1:8765/files/other.wav";
        url.setData(android.net.Uri.parse(other));
        service.onStartCommand(url, 0, 1);
        idle();
        assertTrue(service.isPlaying());
        // A URI outside the playlist goes straight to the player as its data source, and the
        // now-playing text is its last path segment, other.wav.
        assertEquals(DataSource.toDataSource(other), lastPlayer().getDataSource());
        assertEquals("other.wav", service.getNowPlayingText());
    }
}
