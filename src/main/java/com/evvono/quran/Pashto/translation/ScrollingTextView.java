package com.evvono.quran.Pashto.translation;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/*
 * A TextView that always reports itself as focused and ignores
 * focus loss, so it keeps behaving as a focused view.
 */

public class ScrollingTextView extends TextView
{
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Focus loss never reaches TextView, so the view keeps acting as focused, for example for a
     * marquee.
     */
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
            if (focused){
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }
    
    public void onWindowFocusChanged(boolean focused){
            if (focused){
            super.onWindowFocusChanged(focused);
        }
    }
    /**
     * Always true, whether or not the view actually holds focus.
     */
    public boolean isFocused(){
            return true; 
    }

}
