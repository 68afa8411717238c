/*
 * An ImageView that tints its drawable with a color filter picked from a ColorStateList for the
 * current drawable state. The tint comes from an XML attribute, which may name a color resource or
 * give a plain color, or from setTint and the data-binding helper bindTint. Whenever the drawable
 * state changes and the list is stateful, the filter is recomputed, so pressed or selected states
 * get their own color.
 */
package com.mivorio.dev137436.app217046;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintColors;
    /**
     * SRC_IN keeps the drawable's alpha shape and replaces its color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context) {
        // Without attributes no tint is read, so the view stays untinted until setTint is called.
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initTint(context, attrs, defStyle);
    }

    private void applyTint() {
        if (this.tintColors != null) {
            // 0 is the fallback color when no state in the list matches.
            this.setColorFilter(this.tintColors.getColorForState(
                    this.getDrawableState(), 0), this.tintMode);
        }
    }

    private void initTint(final Context context, final AttributeSet attrs,
                          final int defStyleAttr) {
        try {
            if (context != null) {
                TintTypedArray tta = TintTypedArray.obtainStyledAttributes(context, attrs,
                        R.styleable.TintableImageView,
                        defStyleAttr, 0);
                int id = tta.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource id goes through AppCompatResources so that color selector resources
                // resolve on older platforms. Otherwise the attribute is read as a plain color.
                if (id != 0) {
                    this.tintColors = android.support.v7.content.res.AppCompatResources.getColorStateList(context, id);
                } else {
                    this.tintColors = tta.getColorStateList(R.styleable.TintableImageView_tint);
                }
                tta.recycle();
                this.applyTint();
            }
        } catch (Resources.NotFoundException nfe) {
            // A missing tint resource leaves the view untinted.
        }
    }

    public static void bindTint(TintableImageView view, ObservableInt tint) {
        // The int becomes a single-color list, so every drawable state gets the same tint in
        // SRC_IN mode.
        view.setTint(ColorStateList.valueOf(tint.get()), PorterDuff.Mode.SRC_IN);
    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode mode) {
        tintColors = tint;
        tintMode = mode;

        // A null tint removes the filter instead of applying one.
        if(tintColors != null) {
            super.setColorFilter(tintColors.getColorForState(getDrawableState(), 0), mode);
            // Calling invalidate redraws the view with the new filter.
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if(tintColors != null && tintColors.isStateful()) {
            this.applyTint();
        }
    }
}
