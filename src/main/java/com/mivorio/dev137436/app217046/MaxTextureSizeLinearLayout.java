/*
 * Records the canvas's maximum bitmap width and height into the static BitmapLimits fields the
 * first time this layout draws on a hardware-accelerated canvas on API 14 or later, then turns its
 * own drawing back off.
 */
package com.mivorio.dev137436.app217046;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
  public MaxTextureSizeLinearLayout(Context context, AttributeSet attr) {
    super(context, attr);
    // LinearLayout skips onDraw by default, so clearing the flag lets the first draw reach onDraw.
    setWillNotDraw(false);
  }

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attr, int defStyle) {
    super(context, attr, defStyle);
    setWillNotDraw(false);
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    if (canvas.isHardwareAccelerated()) {
	      BitmapLimits.maxWidth = canvas.getMaximumBitmapWidth();
	      BitmapLimits.maxHeight = canvas.getMaximumBitmapHeight();
	    }
    }

    // Setting the flag again stops later onDraw calls. On a canvas that is not
    // hardware-accelerated, the limits are never recorded.
    setWillNotDraw(true);
  }
}
