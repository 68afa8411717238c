/*
 * Static helpers that resolve a toolbar style from the theme, read its text colors once into a
 * Styles value and derive further colors. getStyles and getToolbarColor take the style id that
 * resolveThemeAttr returns. The text color getters read Styles, while getContrastColor and
 * getAccentColor work on plain ARGB ints.
 */
package com.mivorio.dev137436.app217046;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Theme look-ups for the toolbar theme (the theme attribute R.attr.toolbar_theme) and the colors
 * derived from it.
 */
public final class ThemeUtils {

    /**
     * The text colors a toolbar theme defines, read once by getStyles.
     */
    public static final class Styles {
        final int primaryTextColor;
        /**
         * Needed because an unset secondary color reads as the black default, which
         * getSecondaryTextColor must tell apart from a style that really sets black.
         */
        final boolean hasSecondaryTextColor;
        final int secondaryTextColor;

        Styles(int primaryTextColor, boolean hasSecondaryTextColor, int secondaryTextColor) {
            this.primaryTextColor = primaryTextColor;
            this.hasSecondaryTextColor = hasSecondaryTextColor;
            this.secondaryTextColor = secondaryTextColor;
        }
    }

    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points to (such as the style R.attr.toolbar_theme names),
     * or 0 when the context's theme does not set it.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so resourceId is the final style id the
        // attribute leads to.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * Reads the primary and secondary text colors of a style (falling back to the context's
     * theme for what the style does not set).
     */
    public static Styles getStyles(Context context, int styleResId) {
        // obtainStyledAttributes needs the attributes in ascending id order.
        TypedArray array = context.obtainStyledAttributes(styleResId,
                new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        try {
            // hasValue records whether index 1 was set at all, because getColor alone would return
            // black for both "unset" and "black".
            return new Styles(array.getColor(0, Color.BLACK),
                    array.hasValue(1), array.getColor(1, Color.BLACK));
        } finally {
            array.recycle();
        }
    }

    /**
     * The foreground color of the styles: their primary text color, black when none is set.
     */
    public static int getPrimaryTextColor(Styles styles) {
        return styles.primaryTextColor;
    }

    /**
     * The secondary text color of the styles, or fallbackColor when they set none.
     */
    public static int getSecondaryTextColor(Styles styles, int fallbackColor) {
        return styles.hasSecondaryTextColor ? styles.secondaryTextColor : fallbackColor;
    }

    /**
     * The toolbar (AppCompat colorPrimary) color as a style sets it, else as the context's theme
     * sets it; dark gray when neither does.
     */
    public static int getToolbarColor(Context context, int styleResId) {
        TypedArray array = context.obtainStyledAttributes(styleResId, new int[] {R.attr.colorPrimary});
        try {
            return array.getColor(0, Color.DKGRAY);
        } finally {
            array.recycle();
        }
    }

    /**
     * White or black, whichever contrasts more with the (opaque) color.
     */
    public static int getContrastColor(int color) {
        // Alpha is forced to 255 because calculateContrast requires an opaque background and
        // throws for a translucent one.
        int opaque = ColorUtils.setAlphaComponent(color, 255);
        double withWhite = ColorUtils.calculateContrast(Color.WHITE, opaque);
        double withBlack = ColorUtils.calculateContrast(Color.BLACK, opaque);
        // Ties go to white. Mid gray 0xFF808080 has a relative luminance of about 0.22, which
        // gives contrast 3.9 with white and 5.3 with black, so black is returned.
        return withWhite >= withBlack ? Color.WHITE : Color.BLACK;
    }

    /**
     * An accent for marks drawn on the toolbar color: the text color moved 30% towards the base
     * color, so it stays readable but stands apart from the text.
     */
    public static int getAccentColor(int baseColor, int textColor) {
        // Each channel, alpha included, is 70% textColor plus 30% baseColor. For example, white
        // text on a black base gives a light gray with channels of about 178.
        return ColorUtils.blendARGB(textColor, baseColor, 0.3f);
    }
}
