/*
 * Shared base for the app's screens. onCreate asks the subclass for its layout and sets up the
 * toolbar and the Up button. onPostCreate collects colors for onToolbarSwatchReady, and
 * onOptionsItemSelected handles Preferences and Up. The parent screen is looked up through one
 * static ParentResolver, which reads the subclass's class names from getParentClassNamesArray and
 * checks each one against the manifest. Subclasses change behavior by overriding small hooks such
 * as isToolbarEnabled, isDetailActivity and getHandleCustomWindowColor rather than the lifecycle
 * methods.
 */
package com.mivorio.dev137436.app217046;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens. onCreate sets the layout through the setContentView() hook, installs
 * R.id.toolbar as the action bar when isToolbarEnabled(), and shows Up when the parent screen
 * named in getParentClassNamesArray() is reachable. Once the subclass's onCreate has run, the
 * toolbar and window colors are handed to onToolbarSwatchReady.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Holds no state, so one instance serves every screen.
     */
    private static final ParentResolver parentResolver = new ParentResolver();

    /**
     * Null when the layout has no R.id.toolbar or the toolbar is disabled; onPostCreate then
     * reports -1 for its color.
     */
    private Toolbar toolbar;

    /**
     * Finds each screen's parent among the class names of getParentClassNamesArray(): the first
     * one, other than the screen itself, that the manifest declares as an activity of this app.
     */
    public static class ParentResolver {
        /**
         * True when the activity has a parent screen and an action bar to show Up in. Every caller
         * passes the style "material": the bar is the support (toolbar) action bar.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            // style is not read. Both conditions must hold, so a screen without an action bar
            // never gets Up, even when it has a parent.
            return getParentClassName(activity) != null && activity.getSupportActionBar() != null;
        }

        /**
         * The parent's class name, or null when none of the names is a declared activity.
         */
        public String getParentClassName(MivorioActivity activity) {
            PackageManager packageManager = activity.getPackageManager();
            for (String name : activity.getParentClassNamesArray()) {
                // Skipping the screen's own name lets one shared list serve every screen: with
                // names {A, B, C}, screen A gets B if B is declared, and C when B is not.
                if (name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // Succeeds only for a class the manifest declares under this package; any
                    // other name throws and the loop moves on.
                    packageManager.getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app: try the next name.
                }
            }
            return null;
        }
    }

    /**
     * Sets this screen's layout; it must hold R.id.toolbar when isToolbarEnabled() is true.
     */
    protected abstract void setContentView();

    /**
     * True when the subclass wants the window color in onToolbarSwatchReady; otherwise it gets -1.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called once the layout is complete (after onCreate and onStart) with the toolbar's color
     * and the window color; -1 stands for a color that was not produced.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int windowColor) {
        // Screens that color their own views after the toolbar override this.
    }

    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    /**
     * A detail screen's Up returns to the screen that opened it instead of the parent.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into "null" instead of throwing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    public String[] getParentClassNamesArray() {
        // Every screen reads the same array unless a subclass overrides this.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before findViewById, which can only find the toolbar once the layout is set.
        setContentView();

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
            } else {
                // Hidden and dropped, so onPostCreate reports no toolbar color.
                toolbar.setVisibility(View.GONE);
                toolbar = null;
            }
        }

        // Read after setSupportActionBar, so the toolbar's bar is the one seen; with no toolbar
        // this comes from the theme or is null.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && (isDetailActivity() || isParentReachable())) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The subclass's onCreate has inflated everything by now (the radios replace their
        // controls stub there), so the hook finds the final views.
        int toolbarColor = -1;
        // A toolbar whose background is not a plain color, such as a gradient, gives -1.
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            toolbarColor = ((ColorDrawable) toolbar.getBackground()).getColor();
        }

        int windowColor = -1;
        if (getHandleCustomWindowColor()) {
            TypedValue value = new TypedValue();
            // resolveAttribute follows references; the type range check keeps only color values,
            // so a drawable background leaves -1.
            if (getTheme().resolveAttribute(android.R.attr.colorBackground, value, true)
                    && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                windowColor = value.data;
            }
        }

        onToolbarSwatchReady(toolbarColor, windowColor);
    }

    /**
     * Sets the screen title, shown in the toolbar.
     */
    public void setToolbarTitle(int titleResId) {
        // Sets the activity title as well, so code that reads getTitle, such as
        // getActivityTitleForAnalytics, sees the new title.
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * Adds the options every screen shares (Preferences) to a menu the subclass has filled, and
     * returns true so that the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        // The shared menu is added on top of whatever the subclass inflated; handled does not
        // change the result.
        inflater.inflate(R.menu.mivorio_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        if (id == android.R.id.home) {
            // A detail screen just finishes, returning to whatever screen opened it.
            if (isDetailActivity()) {
                finish();
                return true;
            }
            if (isParentReachable()) {
                Intent intent = new Intent();
                // Non-null here, since isParentReachable has just found the name.
                intent.setClassName(this, parentResolver.getParentClassName(this));
                // CLEAR_TOP with SINGLE_TOP brings an existing parent instance in the task to the
                // front, closing the screens above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Reported after the framework's own onStop has run.
        ActivityTracker.onActivityStopped(this);
    }
}
