/*
 * A WebView that acts as a nested-scrolling child, so a parent can take part in vertical drags.
 * Each NestedScrollingChild method delegates to a NestedScrollingChildHelper created in both
 * constructors. onTouchEvent starts a nested scroll on down, offers each move to the parent first,
 * then reports its own estimated share and the leftover, and stops on up, cancel or pointer
 * changes. nestedOffsetY collects the view's window shifts so event coordinates stay consistent
 * during a gesture.
 */
package com.mivorio.dev137436.app217046;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Y of the previous touch, corrected for window shifts; each move's delta is measured from it.
     */
    private int lastMotionY;

    /**
     * The helper fills this with the view's shift in its window after a nested dispatch; index 1
     * is Y.
     */
    private final int[] scrollOffset = new int[2];
    /**
     * The parent fills this with the pixels it consumed in pre-scroll; index 1 is Y.
     */
    private final int[] scrollConsumed = new int[2];
    /**
     * Reset on ACTION_DOWN and added to every incoming event, so one gesture's coordinates stay
     * continuous.
     */
    private int nestedOffsetY;
    private NestedScrollingChildHelper childHelper;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHelper();
    }

    private void initHelper() {
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;

        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }

        // y is read before the offset is applied, so deltas use the raw event position.
        final int y = (int) event.getY();
        event.offsetLocation(0, nestedOffsetY);

        // Copied after the offset above is applied; only the MOVE case passes this copy on.
        MotionEvent motionEvent = MotionEvent.obtain(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN:

                lastMotionY = y;

                // start NestedScroll
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);

                returnValue = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:

                // end NestedScroll
                stopNestedScroll();

                returnValue = super.onTouchEvent(event);
                break;


            case MotionEvent.ACTION_MOVE:

                // Positive when the finger moves up; for example, lastMotionY 300 and y 280 give
                // 20.
                int deltaY = lastMotionY - y;

                // The parent's share of deltaY comes back in scrollConsumed, the window shift in
                // scrollOffset; deltaY keeps the rest.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    motionEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                int oldY = getScrollY();
                // Removing the window shift keeps the view's own movement from counting as finger
                // movement in the next delta.
                lastMotionY = y - scrollOffset[1];
                // Clamped at 0. For example, scrollY 10 and deltaY -30 give newScrollY 0, which
                // leaves -20 unconsumed for the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                deltaY -= newScrollY - oldY;

                if (dispatchNestedScroll(0, newScrollY - oldY, 0, deltaY, scrollOffset)) {
                    lastMotionY -= scrollOffset[1];
                    motionEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                // The copy carries the offsets, so WebView's own handling sees coordinates
                // corrected for the view's movement.
                returnValue = super.onTouchEvent(motionEvent);
                break;
            default:
                break;
        }

        // The obtained copy is recycled on every path, including actions that never used it.
        motionEvent.recycle();

        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }
}
