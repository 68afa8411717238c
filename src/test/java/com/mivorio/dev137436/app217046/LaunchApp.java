/*
 * Launches one screen of the app under Robolectric, lets it settle, prints what it shows and saves
 * a PNG of it. The launcher activity is found by matching the package name plus the "screen"
 * property, and AudioService's binder is wired in before the activity starts. settle then drives
 * the main looper and hands started intents to instances kept in the services map. service()
 * creates at most one instance per class, so a service bound at launch and one started later are
 * the same object. Once the screen is stable, launch reads the toolbar, list rows, music controls
 * and options menu through the recursive texts and collectControls walkers, then draws the decor
 * view to a file under the build directory.
 */
package com.mivorio.dev137436.app217046;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start command (not a test: its name does not end in Test). Launches the launcher entry named
 * by the system property "screen" (default Radio10948) as the launcher does, lets it settle, prints
 * what the screen shows and saves a PNG of it.
 * Run: mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false [-Dscreen=NAME]
 * (see start.sh).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    /**
     * The Robolectric application for this run; its shadow records started services and holds the
     * answers to bind requests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** The services the screen started or bound, standing in for the system's. */
    private final Map<String, Service> services = new HashMap<>();

    @Test
    public void launch() throws Exception {
        // The intent matches only launcher entries of this package. It is later narrowed to one
        // component and reused to start the activity, so the activity receives a launcher-style
        // intent.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        String screen = System.getProperty("screen", "Radio10948");
        ComponentName name = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            // The whole class name must match: "Radio10948" selects only the package name plus
            // ".Radio10948". If several entries matched, the last one would win.
            if (info.activityInfo.name.equals(app.getPackageName() + "." + screen)) {
                name = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        // An unknown screen name fails at once instead of launching nothing.
        if (name == null) {
            throw new IllegalArgumentException("No launcher entry named " + screen);
        }
        // FLAG_ACTIVITY_NEW_TASK matches how a launcher starts an activity from outside any task.
        main.setComponent(name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Binding AudioService hands the screen the real service's binder, as the system would.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class.getName()).onBind(new Intent()));
        // setup() runs create, start, postCreate, resume and makes the activity visible, so the
        // views exist and are attached before settling begins.
        Activity activity = Robolectric.buildActivity(
                Class.forName(name.getClassName()).asSubclass(Activity.class), main).setup().get();
        // Must run before any view is read, because rows, services and thumbnails arrive
        // asynchronously.
        settle(activity);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Screen: " + name.getClassName());
        System.out.println("Toolbar title: " + toolbar.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The count comes from the adapter, but the loop below prints only the children that are
        // laid out, so the count can be larger than the number of lines printed.
        System.out.println("List rows (" + list.getAdapter().getItemCount() + "):");
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + String.join(" | ", texts(list.getChildAt(i))));
        }
        List<String> controls = new ArrayList<>();
        // On a screen without music_controls, findViewById gives null. collectControls then
        // returns at once, the list stays empty and nothing is printed.
        collectControls(activity.findViewById(R.id.music_controls), controls);
        if (!controls.isEmpty()) {
            System.out.println("Controls: " + String.join(", ", controls));
        }
        Menu menu = toolbar.getMenu();
        System.out.println("Options menu:");
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items are skipped. The MenuItemImpl cast gives access to isActionButton,
            // which tells whether the toolbar placed the item as an action or in the overflow.
            if (menu.getItem(i).isVisible()) {
                System.out.println("  " + menu.getItem(i).getTitle()
                        + (((MenuItemImpl) menu.getItem(i)).isActionButton() ? " (in toolbar)" : " (overflow)"));
            }
        }

        View decor = activity.getWindow().getDecorView();
        // An ARGB_8888 bitmap the size of the decor view, so the whole window, toolbar included,
        // is captured.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // test-classes/com/android/tools/test_config.properties lies under the build dir.
        File buildDir = new File(getClass().getClassLoader()
                .getResource("com/android/tools/test_config.properties").toURI())
                .getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
        // The name comes from the activity's simple class name, e.g. screen-Radio10948.png, so
        // each screen overwrites only its own earlier shot.
        File png = new File(buildDir, "screen-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Creates the service through Robolectric only on first request (onCreate runs once) and
     * caches it by class name, so later start commands reach the same instance. Class.forName
     * throws if a started intent names a class that is not on the classpath.
     */
    private Service service(String className) throws Exception {
        Service s = services.get(className);
        if (s == null) {
            s = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            services.put(className, s);
        }
        return s;
    }

    /**
     * Hands the services the intents the screen starts and runs the main looper, until the screen
     * has rows, loads nothing more and stopped changing, for at most 10 s of real time (background
     * tasks run on threads).
     */
    private void settle(Activity activity) throws Exception {
        // The screen counts as settled only when two passes 200 ms apart produce the same joined
        // text.
        String last = "";
        // Real time is used because background tasks run on threads that advance by wall clock,
        // not by Robolectric's looper clock. If the deadline passes, the method simply returns and
        // launch reports whatever is showing.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Intent intent;
            // Drains every start request recorded since the last pass. Intents without an explicit
            // component are dropped, since no service class can be chosen. Every call passes flags
            // 0 and startId 1.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent() != null) {
                    service(intent.getComponent().getClassName()).onStartCommand(intent, 0, 1);
                }
            }
            // Runs all main-looper tasks due now, including results that service threads posted
            // back.
            shadowOf(Looper.getMainLooper()).idle();
            View decor = activity.getWindow().getDecorView();
            String now = String.join("|", texts(decor));
            RecyclerView list = activity.findViewById(R.id.recycler);
            // Three conditions must hold at once: text unchanged since the last pass, at least one
            // laid-out row, and no visible spinner or empty image. A screen whose list stays empty
            // never settles early and runs until the 10 s limit.
            if (now.equals(last) && list.getChildCount() > 0 && !loading(decor)) {
                return;
            }
            last = now;
            Thread.sleep(200);
        }
    }

    /** Whether the view shows a spinner, or an image not there yet (a thumbnail Glide loads). */
    private static boolean loading(View view) {
        // An invisible or gone view ends the walk for its whole subtree, so a hidden spinner does
        // not keep settle waiting.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // && binds tighter than ||, so the test reads: an ImageView with no drawable, or an
        // indeterminate ProgressBar. A determinate ProgressBar counts as loaded.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() == null
                || view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate()) {
            return true;
        }
        // Depth-first search that stops at the first loading descendant.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (loading(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects the non-empty text of every visible TextView in depth-first order, parent before
     * children. Button extends TextView, so button labels are included. The same list prints the
     * rows and serves as settle's change fingerprint.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * Adds one label per visible view and then recurses, so a labelled clickable container and its
     * labelled children are all listed.
     */
    private static void collectControls(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The clickable check comes first, so a clickable TextView with a content description is
        // listed by its description, not its text.
        if (view.isClickable() && view.getContentDescription() != null) {
            out.add(view.getContentDescription().toString());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add("\"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof android.widget.SeekBar) {
            out.add("seekbar");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectControls(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
