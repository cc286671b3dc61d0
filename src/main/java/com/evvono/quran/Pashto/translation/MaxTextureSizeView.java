/*
 * Probes the largest bitmap a hardware-accelerated canvas accepts during its first draw and saves
 * the width and height into BitmapLimits. It then removes itself from its parent, which must be a
 * ViewGroup, and stops drawing. Software canvases leave the stored limits untouched.
 */
package com.evvono.quran.Pashto.translation;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MaxTextureSizeView extends View {

	public MaxTextureSizeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MaxTextureSizeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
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
        ((ViewGroup)getParent()).removeView(this);
        setWillNotDraw(true);
    }
}
