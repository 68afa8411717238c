/*
 * Starts every activity the manifest declares, with AudioService's binder registered beforehand,
 * and then pauses, stops and destroys it. The test fails if any lifecycle step throws or if an
 * activity finishes itself right after setup.
 */
package com.mivorio.dev137436.app217046;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ManifestActivitiesTest {
    /** Every activity the manifest declares goes through its whole lifecycle without an exception. */
    @Test
    public void everyDeclaredActivityStartsAndStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The radio screens bind AudioService; the system would hand them its binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(new Intent()));
        // GET_ACTIVITIES fills the activities array from the merged manifest. The check for at
        // least four entries keeps an empty or truncated array from letting the loop pass without
        // testing anything.
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        assertTrue(activities.length >= 4);
        for (ActivityInfo info : activities) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(info.name).asSubclass(Activity.class),
                    new Intent().setClassName(app, info.name)).setup();
            // Runs tasks posted during setup, so work they queue happens before the finishing
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            // The activity's class name is the failure message, which names the screen that
            // finished.
            assertFalse(info.name, controller.get().isFinishing());
            controller.pause().stop().destroy();
        }
    }
}
