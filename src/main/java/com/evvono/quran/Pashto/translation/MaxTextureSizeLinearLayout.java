/*
 * Measures the largest bitmap a hardware-accelerated canvas accepts, once, at first draw, storing
 * width and height in BitmapLimits. Constructors enable drawing because a LinearLayout skips
 * onDraw by default. onDraw turns drawing off again, so later frames skip it.
 */
package com.evvono.quran.Pashto.translation;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Software canvases leave the BitmapLimits fields unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        if (canvas.isHardwareAccelerated()) {
	            BitmapLimits.maxWidth = canvas.getMaximumBitmapWidth();
	            BitmapLimits.maxHeight = canvas.getMaximumBitmapHeight();
	        }
        }
        setWillNotDraw(true);
    }
}
