/*
 * Draws dividers and spacing between the items of a RecyclerView laid out in one direction, and
 * lets each item decide whether a divider comes before it. The constructor loads the theme's list
 * divider and a padding size. getItemOffsets reserves room for the divider, the padding and extra
 * spacing at the list ends, and onDraw paints the divider into the space just before each
 * qualifying child. Both paths ask shouldDrawDivider, so the offsets and the painting agree on
 * which items get a divider.
 */
package com.mivorio.dev137436.app217046;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;
    /**
     * When true, the leading spacing goes to adapter position 1 instead of 0; the constructor
     * always sets it to true.
     */
    private boolean skipFirstItem;
    private int itemSpacing;
    private int dividerPadding;
    /**
     * Used for view holders that do not implement DividerToggle; it starts false, so such items
     * get no divider.
     */
    private boolean drawAllDividers;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Index 0 in the returned array is the only attribute asked for, the theme's
        // android:listDivider.
        final TypedArray a = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        // Only the two LinearLayoutManager orientations are accepted, because both getItemOffsets
        // and onDraw branch on exactly these.
        if (orientation != LinearLayoutManager.VERTICAL &&
            orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        skipFirstItem = true;
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        itemSpacing = dividerPadding;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        final RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
        if (vh instanceof DividerToggle) {
            return ((DividerToggle) vh).isDividerEnabled();
        }
        // A holder implementing DividerToggle decides for itself, and anything else gets this
        // shared default.
        return drawAllDividers;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        final int childPosition = parent.getChildLayoutPosition(view);
        final int itemCount = parent.getAdapter().getItemCount();
        // With skipFirstItem true, position 1 gets the leading spacing and position 0 gets none.
        final int firstItemIndex = skipFirstItem ? 1 : 0;
        // Default to no spacing top or bottom
        int top = 0;
        int bottom = 0;

        // Because of else-if, an item that is both first and last gets only leading spacing. For
        // example, with skipFirstItem and two items, position 1 gets top spacing but no bottom
        // spacing.
        if (childPosition == firstItemIndex) {
            top = itemSpacing;
        } else if (childPosition == itemCount - 1) {
            bottom = itemSpacing;
        }

        // Position 0 never gets a divider, which matches onDraw starting at child index 1. For
        // example, with padding and spacing of 16 and a 2px divider, position 1 gets a leading
        // offset of 16 + 16 + 2 = 34.
        if(childPosition > 0 && shouldDrawDivider(view, parent)) {
            top += dividerPadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // The leading edge holds spacing, padding and divider height, and the trailing
                // edge holds only the end spacing.
                outRect.set(0, top + divider.getIntrinsicHeight(), 0, bottom);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                // In horizontal lists the same values go to the left and right edges.
                outRect.set(top + divider.getIntrinsicWidth(), 0, bottom, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, top, 0, bottom);
            } else { // horizontal
                outRect.set(top, 0, bottom, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();

            // The index counts attached child views, not adapter positions, so the first visible
            // child never gets a divider drawn.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params =
                            (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before truncating rounds the translation, so the divider moves
                    // with an animating item; 3.6 becomes 4.
                    final int translationY = (int) (child.getTranslationY() + 0.5f);
                    // The divider's bottom edge sits on the child's top, outside its margin, and
                    // it extends upward by its height into the offset that getItemOffsets
                    // reserved.
                    final int bottom = child.getTop() - params.topMargin + translationY;
                    final int top = bottom - divider.getIntrinsicHeight();
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            // In horizontal lists each divider spans the parent's height inside its padding and is
            // drawn just left of each child.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();

            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params =
                            (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int translationX = (int) (child.getTranslationX() + 0.5f);
                    final int right = child.getLeft() - params.leftMargin + translationX;
                    final int left = right - divider.getIntrinsicWidth();
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    public interface DividerToggle {
        boolean isDividerEnabled();
    }
}
