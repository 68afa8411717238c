package com.mivorio.dev137436.app217046;

/**
 * The styleable arrays the custom views read (declared in res/values/attrs_views.xml). Each holds
 * one attribute, at index 0.
 */
public final class Styleables {
    private Styleables() {
    }

    public static final class StyleableAttrs {
        /** index 0: animationDuration (integer, milliseconds). */
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        /** index 0: tint (color or color state list). */
        public static final int[] TintableImageView = R.styleable.TintableImageView;
        /** index 0: insetForeground (drawable or color); shared by the three ScrimInsets layouts. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private StyleableAttrs() {
        }
    }
}
