/*
 * Opens the two radio screens and the preferences screen under Robolectric with a bound
 * AudioService. It checks the toolbar title, the controls and the menu items. It also checks that
 * the preferences item launches PodcastPreferences and that a picked play mode is stored, shown
 * and read back.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The radio screens' shell (toolbar, controls, options menu) and the preferences screen. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so a bindService call for AudioService gets the binder of a real
     * AudioService created here.
     */
    @Before
    public void bindAudioService() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(new Intent()));
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Idling the main looper runs work posted during setup, such as connection callbacks,
        // before the test inspects the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void radioScreensShowTitleControlsAndOptionsMenu() {
        // Parallel arrays: titles[i] is the expected toolbar title of screens[i].
        Class<?>[] screens = {Radio10948.class, Radio92185.class};
        int[] titles = {R.string.Radio10948_activity_title, R.string.Radio92185_activity_title};
        for (int i = 0; i < screens.length; i++) {
            Activity activity = open(screens[i].asSubclass(Activity.class), null);
            assertEquals(app.getString(titles[i]),
                    String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()));
            assertTrue(activity.findViewById(R.id.music_controls) instanceof LinearLayout);
            for (int id : new int[] {R.id.play, R.id.stop, R.id.prev, R.id.next, R.id.seekbar,
                    R.id.indicator_shuffle, R.id.indicator_repeat, R.id.time_current}) {
                // isShown requires the view and all its ancestors to be visible, so a hidden
                // controls bar fails too. The simple class name tells which screen failed.
                assertTrue(screens[i].getSimpleName(), activity.findViewById(id).isShown());
            }
            assertNotNull(menu(activity).findItem(R.id.stop));
            assertTrue(menu(activity).findItem(R.id.preferences).isVisible());
        }
    }

    @Test
    public void choosingPreferencesOpensPodcastPreferences() {
        Radio10948 activity = open(Radio10948.class, null);
        // performIdentifierAction returns true only when the item was found and handled. The
        // started intent is then resolved through the package manager, so an implicit intent also
        // maps to an activity class.
        assertTrue(menu(activity).performIdentifierAction(R.id.preferences, 0));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(),
                app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
    }

    @Test
    public void pickedPlayModeIsStoredShownAndRead() {
        // With nothing stored yet, the default play mode reads as STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(app));
        PodcastPreferences activity = open(PodcastPreferences.class, null);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        assertEquals(app.getString(R.string.play_mode_stream),
                String.valueOf(fragment.findPreference("DEFAULT_PLAY_MODE").getSummary()));

        // Tap the row, then "Download first" in the list dialog it opens.
        fragment.getListView().findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is the list entry the assertions below expect to be DOWNLOAD.
        dialog.getListView().performItemClick(null, 1, 1);
        // Idled again so the effects the click posted finish before the values are read back.
        shadowOf(Looper.getMainLooper()).idle();

        // The stored raw value is the enum's name; the summary and getDefaultPlayMode are then
        // checked against the same choice.
        assertEquals(PlayMode.DOWNLOAD.name(),
                PreferenceManager.getDefaultSharedPreferences(app).getString("DEFAULT_PLAY_MODE", null));
        assertEquals(app.getString(R.string.play_mode_download),
                String.valueOf(fragment.findPreference("DEFAULT_PLAY_MODE").getSummary()));
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));
    }
}
