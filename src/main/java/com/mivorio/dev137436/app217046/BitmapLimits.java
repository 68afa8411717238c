/*
 * Holds the canvas bitmap limit in two static fields that one view writes and any code may read,
 * with no instances.
 */
package com.mivorio.dev137436.app217046;

/**
 * The largest bitmap a hardware-accelerated canvas accepts, recorded by
 * MaxTextureSizeLinearLayout on its first draw; 0 until then.
 */
public final class BitmapLimits {
    public static int maxWidth;
    public static int maxHeight;

    private BitmapLimits() {
    }
}
