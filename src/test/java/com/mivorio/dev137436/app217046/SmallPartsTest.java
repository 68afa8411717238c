/*
 * Exercises the app's small UI pieces outside any activity. Views are built from AttributeSets the
 * way inflation supplies them, sized with exact measure specs by lay, and drawn onto Canvas
 * subclasses that record the rectangles painted. The divider tests share list(), which builds a
 * RecyclerView of fixed 50 px rows. Row 2 uses a plain holder and every other row a ToggleHolder
 * that disables only row 4. The market test registers fake store and browser activities in the
 * shadow package manager, and the interstitial test records the order of show, run, fail and close
 * in a string.
 */
package com.mivorio.dev137436.app217046;

import static android.support.v7.widget.LinearLayoutManager.HORIZONTAL;
import static android.support.v7.widget.LinearLayoutManager.VERTICAL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.databinding.ObservableInt;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/** The custom views, the store links and InterstitialHelperBase; views are built from attributes as inflation does. */
@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private static AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    private static void lay(View view, int size) {
        // OR-ing EXACTLY into the size gives the same value as makeMeasureSpec(size, EXACTLY) for
        // any size that fits the spec's size bits. For example, 100 fixes both dimensions at
        // exactly 100 px.
        int spec = size | View.MeasureSpec.EXACTLY;
        view.measure(spec, spec);
        view.layout(0, 0, size, size);
    }

    @Test
    public void tintAttributeAndBinding() {
        TintableImageView view = new TintableImageView(context, attrs(R.attr.tint, "@color/colorAccent"));
        int accent = context.getColor(R.color.colorAccent);
        // PorterDuffColorFilter equality compares color and mode. This shows the tint attribute
        // became an SRC_IN filter in the accent color.
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // The binding adapter replaces the filter with the observable's current color.
        TintableImageView.bindTint(view, new ObservableInt(Color.BLUE));
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    /** {leading, trailing} per row; row 2 has a plain holder, row 4 a toggle saying no. */
    @Test
    public void dividerDecorationOffsetsAndDrawing() {
        int pad = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        int d = a.getDrawable(0).getIntrinsicHeight();
        // Pairs of {leading, trailing} for rows 0 to 4. Row 1 expects 2*pad+d before it, row 3
        // expects pad+d, row 4 expects pad after it, and rows 0 and 2 expect nothing. For example,
        // with pad 16 and d 2, row 1's leading offset would be 34.
        int[] five = {0, 0, 2 * pad + d, 0, 0, 0, pad + d, 0, 0, pad};
        assertArrayEquals(five, offsets(VERTICAL, 5));
        // The horizontal list expects the same numbers, with left and right taking the place of
        // top and bottom.
        assertArrayEquals(five, offsets(HORIZONTAL, 5));

        // Rows 1 and 3 get their divider drawn in the gap before them.
        for (int orientation : new int[]{VERTICAL, HORIZONTAL}) {
            RecyclerView list = list(orientation, 5);
            List<RectF> drawn = new ArrayList<>();
            // Only the drawRect(RectF, Paint) overload is recorded, and each rectangle is copied
            // because the caller may reuse it.
            list.draw(new Canvas() {
                public void drawRect(RectF r, Paint paint) {
                    drawn.add(new RectF(r));
                }
            });
            List<RectF> gaps = new ArrayList<>();
            for (int row : new int[]{1, 3}) {
                View child = list.getLayoutManager().findViewByPosition(row);
                // Expected strip for a row: d px thick, ending at the row's leading edge and
                // spanning the list's full 1000 px cross size.
                gaps.add(orientation == VERTICAL ? new RectF(0, child.getTop() - d, 1000, child.getTop())
                        : new RectF(child.getLeft() - d, 0, child.getLeft(), 1000));
            }
            assertEquals(gaps, drawn);
        }
    }

    /**
     * Returns two numbers per row, read from LinearLayoutManager's decoration insets after layout:
     * top and bottom for a vertical list, left and right for a horizontal one.
     */
    private int[] offsets(int orientation, int count) {
        RecyclerView list = list(orientation, count);
        LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
        int[] out = new int[2 * count];
        boolean v = orientation == VERTICAL;
        for (int i = 0; i < count; i++) {
            View row = lm.findViewByPosition(i);
            out[2 * i] = v ? lm.getTopDecorationHeight(row) : lm.getLeftDecorationWidth(row);
            out[2 * i + 1] = v ? lm.getBottomDecorationHeight(row) : lm.getRightDecorationWidth(row);
        }
        return out;
    }

    private RecyclerView list(int orientation, int count) {
        RecyclerView list = new RecyclerView(context);
        LinearLayoutManager lm = new LinearLayoutManager(context, orientation, false);
        list.setLayoutManager(lm);
        list.addItemDecoration(new SelectiveDividerItemDecoration(context, null, orientation));
        list.setAdapter(new RecyclerView.Adapter<ViewHolder>() {
            public int getItemCount() { return count; }
            // Position 2 gets view type 1, which creates a plain ViewHolder without DividerToggle.
            public int getItemViewType(int position) { return position == 2 ? 1 : 0; }
            public void onBindViewHolder(ViewHolder holder, int position) { }
            public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View row = new View(context);
                // Fixed 50 by 50 rows, so every difference in position comes from the decoration
                // offsets.
                row.setLayoutParams(new RecyclerView.LayoutParams(50, 50));
                return type == 1 ? new ViewHolder(row) { } : new ToggleHolder(row);
            }
        });
        // Laying out at 1000 px puts all five rows on screen, which findViewByPosition and the
        // decoration lookups need.
        lay(list, 1000);
        return list;
    }

    /** A drag down at the top scrolls nothing: the parent is told 0 consumed, 25 not. */
    @Test
    public void webViewDragTellsTheParentWhatItScrolled() {
        int[] told = new int[2];
        FrameLayout parent = new FrameLayout(context) {
            // Accepting nested scroll on every axis lets the web view report its scroll amounts to
            // this parent.
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                told[0] = dyConsumed;
                told[1] = dyUnconsumed;
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(context, null);
        parent.addView(web);
        lay(parent, 100);
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // A 25 px drag downward, from y 50 to 75. The expected -25 carries the sign of a scroll
        // toward the top; the view is already there, so nothing is consumed.
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 75, 0));
        assertArrayEquals(new int[]{0, -25}, told);
    }

    static class ToggleHolder extends ViewHolder implements SelectiveDividerItemDecoration.DividerToggle {
        ToggleHolder(View row) { super(row); }
        /**
         * Returns false only for row 4, so only that row's toggle disables its divider.
         */
        public boolean isDividerEnabled() { return getAdapterPosition() != 4; }
    }

    /** Each ScrimInsets layout paints its four inset strips once insets arrive. */
    @Test
    public void scrimDrawnOnceInsetsArrive() {
        List<Rect> drawn = new ArrayList<>();
        Canvas canvas = new Canvas() {
            public void drawRect(Rect r, Paint paint) {
                // Only red paints are recorded, so the background and other drawing do not count
                // as scrim strips.
                if (paint.getColor() == Color.RED) {
                    drawn.add(new Rect(r));
                }
            }
        };
        AttributeSet set = attrs(R.attr.insetForeground, "#ffff0000");
        for (ViewGroup scrim : new ViewGroup[]{new ScrimInsetsFrameLayout(context, set),
                new ScrimInsetsLinearLayout(context, set), new ScrimInsetsRelativeLayout(context, set)}) {
            FrameLayout parent = new FrameLayout(context);
            parent.addView(scrim);
            lay(parent, 100);
            // With insets of left 5, top 10, right 3 and bottom 20 on a 100 px view, the expected
            // strips are: top 0 to 10 across the full width, bottom 80 to 100, left 0 to 5 and
            // right 97 to 100, both between y 10 and 80.
            scrim.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(5, 10, 3, 20)).build());
            parent.draw(canvas);
            assertEquals(Arrays.asList(new Rect(0, 0, 100, 10), new Rect(0, 80, 100, 100),
                    new Rect(0, 10, 5, 80), new Rect(97, 10, 100, 80)), drawn);
            // Cleared for each class, so all three layouts must each paint all four strips.
            drawn.clear();
        }
    }

    /** Both Market classes open market://<sublink> if a store app answers, else the web page. */
    @Test
    public void marketRunIntentOpensStoreAppElseWebPage() {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        // With activity checks on, a start that resolves to no activity throws instead of being
        // recorded, so each expected link must have a handler.
        shadowOf(context).checkActivities(true);
        ComponentName browser = new ComponentName("browser", "browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        // The browser answers http and https VIEW intents throughout; the store exists only for
        // the first call of each round.
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, web);
        ComponentName store = new ComponentName("store", "store.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        List<Consumer<Context>> markets = Arrays.asList(new Consumer<Context>() {
            @Override
            public void accept(Context c) {
                new Market42074().runIntent(c);
            }
        }, new Consumer<Context>() {
            @Override
            public void accept(Context c) {
                new Market209459().runIntent(c);
            }
        });
        // Each entry is {sublink, web prefix}: the first market class uses an http prefix and the
        // second an https one.
        String[][] links = {{"details?id=" + context.getPackageName(), "http://play.google.com/store/apps/"},
                {"dev?id=137436", "https://play.google.com/store/apps/"}};
        for (int i = 0; i < 2; i++) {
            pm.addActivityIfNotPresent(store);
            pm.addIntentFilterForActivity(store, filter);
            markets.get(i).accept(context);
            assertEquals("market://" + links[i][0], shadowOf(context).getNextStartedActivity().getDataString());
            pm.removeActivity(store);
            markets.get(i).accept(context);
            assertEquals(links[i][1] + links[i][0], shadowOf(context).getNextStartedActivity().getDataString());
        }
    }

    /** show, fail, close: the action runs once, as its RunTiming says (at once without ad). */
    @Test
    public void interstitialRunsPendingActionOnceAtItsTiming() {
        // Each trace calls show, then onFailed, then onClosed, and places "run" where the action
        // ran. ON_CLOSED_OR_FAILED runs it on failure and not again on close. When showAd returns
        // false, ON_CLOSED runs it right after show.
        assertEquals("run show fail close", trace(RunTiming.RUN_BEFORE_SHOWING, true));
        assertEquals("show run fail close", trace(RunTiming.RUN_AFTER_SHOWING, true));
        assertEquals("show fail close run", trace(RunTiming.RUN_ON_CLOSED, true));
        assertEquals("show fail run close", trace(RunTiming.RUN_ON_CLOSED_OR_FAILED, true));
        assertEquals("show run fail close", trace(RunTiming.RUN_ON_CLOSED, false));
    }

    private static String trace(RunTiming timing, boolean shown) {
        StringBuilder log = new StringBuilder();
        // Always loaded and always eligible, so show reaches showAd, which logs the call and
        // returns the chosen outcome.
        InterstitialHelperBase helper = new InterstitialHelperBase() {
            protected void load() { }
            protected boolean isLoaded() { return true; }
            protected RunTiming getRunTiming() { return timing; }
            protected boolean isEligible(Activity activity) { return true; }
            protected boolean showAd(Activity activity) { log.append("show "); return shown; }
        };
        // A null activity is passed, and every override ignores its argument.
        helper.show(null, new Runnable() {
            @Override
            public void run() {
                log.append("run ");
            }
        });
        log.append("fail ");
        helper.onFailed();
        log.append("close ");
        helper.onClosed();
        return log.toString().trim();
    }
}
