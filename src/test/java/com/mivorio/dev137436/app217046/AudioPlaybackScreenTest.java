package com.mivorio.dev137436.app217046;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * Radio10948's controls against a real AudioService: Robolectric hands the service's binder to
 * the screen's bindService, and the test delivers the intents the screen starts to the service.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackScreenTest {
    private Application app;
    private AudioService service;
    private Radio10948 activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        activity = Robolectric.buildActivity(Radio10948.class).setup().get();
        deliverStartedIntents();
    }

    /** Hands every intent the screen started to AudioService, then runs the main looper. */
    private void deliverStartedIntents() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        deliverStartedIntents();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tapPauseStopNextAndPreviousDriveTheService() {
        activity.onTrackClicked(0);
        deliverStartedIntents();
        assertTrue(service.isPlaying());
        assertEquals(service.getCurrentItem().title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause));

        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(service.getPlaylist().getItem(1).title, text(R.id.track_title));

        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void unplayableRowShowsTheErrorMessage() {
        // Once connected, the screen handed its playlist to the service.
        Playlist playlist = service.getPlaylist();
        assertNotNull(playlist);
        int row = 0;
        while (playlist.getItem(row).isAsset()) {
            row++;
        }
        AudioItem item = playlist.getItem(row);
        ShadowMediaPlayer.addException(DataSource.toDataSource(item.uri), new IOException("gone"));

        activity.onTrackClicked(row);
        deliverStartedIntents();

        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.playback_error_unable_to_play, item.title),
                text(R.id.track_title));
    }
}
