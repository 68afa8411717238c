/*
 * Runs the same control checks once for each radio screen class, with a real AudioService wired
 * under the screen in place of one Android would start. setUp builds the service and registers its
 * binder, so the screen's bindService connects to that instance. It then builds the screen, lets
 * PlaylistScreenTest's managers finish, and delivers any intents the screen started. Every tap and
 * click ends by delivering the intents it caused and idling the main looper, so the service and
 * the views are settled before each assertion. Main-looper time is advanced by hand to reach the
 * prepared state, the elapsed-time display and each blink period.
 */
package com.mivorio.dev137436.app217046;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * Each radio screen's controls against a real AudioService: Robolectric hands the service's binder to
 * the screen's bindService, and the test delivers the intents the screen starts to the service.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioPlaybackScreenTest {
    /**
     * Each Object[] holds one run's constructor arguments, and the name pattern "{0}" labels the
     * run with the screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return List.of(new Object[] {Radio10948.class}, new Object[] {Radio92185.class});
    }

    /**
     * The screen class under test for this run, set once by the runner through the constructor.
     */
    private final Class<? extends Activity> screen;
    /** Its server on 8765 serves the playlists Radio92185 expands; its runManagers runs the expand. */
    private final PlaylistScreenTest lists = new PlaylistScreenTest();
    private Application app;
    private AudioService service;
    private Activity activity;

    public AudioPlaybackScreenTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // lists is set up before the screen is built, so its server is already up when the screen
        // asks for playlists.
        lists.setUp();
        app = RuntimeEnvironment.getApplication();
        // Every data source reports a 60000 ms duration with a 100 ms preparation delay. A tap
        // therefore leaves the service Preparing until the looper is advanced 100 ms, and the
        // later 2100 ms step still falls well inside the track.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60000, 100);
            }
        });
        // Created once and kept: every intent is handed to this same instance, so its state is
        // what the assertions read.
        service = Robolectric.buildService(AudioService.class).create().get();
        // Without this, the screen's bindService finds no binder; with it, the screen's connection
        // receives this service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        // setup() runs the activity through create, start and resume, where the screen binds and
        // may start the service.
        activity = Robolectric.buildActivity(screen).setup().get();
        // Runs the playlist load the screen triggered, then delivers the intents that followed
        // from it, so the service holds the playlist before any test taps.
        lists.runManagers();
        deliverStartedIntents();
    }

    @After
    public void tearDown() throws Exception {
        lists.tearDown();
    }

    /**
     * Calls the screen's track-click callback directly, as a row tap would. The cast requires the
     * screen class to implement PlaylistAdapter.OnTrackClickListener.
     */
    private void tap(int row) {
        ((PlaylistAdapter.OnTrackClickListener) activity).onTrackClicked(row);
        deliverStartedIntents();
    }

    /** Hands every intent the screen started to AudioService, then runs the main looper. */
    private void deliverStartedIntents() {
        Intent intent;
        // getNextStartedService removes each intent as it returns it, so each intent is handled
        // once and the loop ends when the queue is empty; intents for other components are
        // dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                // Every intent is delivered with flags 0 and startId 1.
                service.onStartCommand(intent, 0, 1);
            }
        }
        // Idling afterwards lets the broadcasts and posts the service made reach the screen's
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        deliverStartedIntents();
        // The 100 ms matches the preparation delay, so after next, prev or play the new track has
        // prepared before the test checks isPlaying.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // prepared
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tapPauseStopNextAndPreviousDriveTheService() {
        tap(0);
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        assertTrue(shown(R.id.pause));
        // Until preparation ends, the clock still reads 0:00 while the pause button is already
        // shown.
        assertEquals("0:00", text(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(service.isPlaying());
        assertEquals(service.getCurrentItem().title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));

        // Playback began once the 100 ms preparation elapsed, so 2100 ms more is 2.1 s of play,
        // which shows as 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        // Paused, the time blinks: each blink period flips its visibility.
        for (boolean visible : new boolean[] {false, true, false}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS));
            assertEquals(visible, shown(R.id.time_current));
        }

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause));
        for (int i = 0; i < 3; i++) { // playing again, the time stays shown
            assertTrue(shown(R.id.time_current));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS));
        }

        click(R.id.next);
        // Next moves from index 0 to 1 and prev returns to 0; both keep the service playing.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(service.getPlaylist().getItem(1).title, text(R.id.track_title));

        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        click(R.id.stop);
        assertTrue(service.isStopped());
        // Stop resets the clock to 0:00 and brings back the play button.
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void unplayableRowShowsTheErrorMessage() {
        // Once connected, the screen handed its playlist to the service.
        Playlist playlist = service.getPlaylist();
        assertNotNull(playlist);
        // Skips asset rows to reach the first item played from its uri, since the exception below
        // is keyed on that uri's data source.
        int row = 0;
        while (playlist.getItem(row).isAsset()) {
            row++;
        }
        AudioItem item = playlist.getItem(row);
        // With an IOException registered for this data source, the service stops and the screen
        // writes the formatted error, naming the item's title, into the title view.
        ShadowMediaPlayer.addException(DataSource.toDataSource(item.uri), new IOException("gone"));

        tap(row);

        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.playback_error_unable_to_play, item.title),
                text(R.id.track_title));
    }
}
