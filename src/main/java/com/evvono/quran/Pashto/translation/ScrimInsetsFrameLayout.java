/*
 * Paints a scrim drawable over the system window insets along the four edges of a FrameLayout, on
 * top of its children. The constructors read the drawable from the insetForeground attribute.
 * fitSystemWindows keeps a copy of the insets, turns drawing on when a drawable exists and
 * schedules a redraw. draw then paints four strips sized from those insets.
 */
package com.evvono.quran.Pashto.translation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout
{
    private Rect lastInsets;
    private Drawable scrimDrawable;
    private Rect scrimBounds;
    private OnInsetsCallback insetsCallback;


    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // One Rect is reused for all four strips on every draw.
        this.scrimBounds = new Rect();
        this.readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.scrimBounds = new Rect();
        this.readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray typedArray;
        // insetForeground is the scrim drawable. Drawing stays off until insets arrive, and
        // fitSystemWindows turns it on only when a drawable exists.
        if ((typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0)) != null) {
            this.scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            typedArray.recycle();
            this.setWillNotDraw(true);
        }
    }

    protected boolean fitSystemWindows(final Rect insets) {
        // Keeps its own copy, so later changes to the passed Rect do not move the scrim. Returning
        // true marks the insets as consumed.
        this.lastInsets = new Rect(insets);
        this.setWillNotDraw(this.scrimDrawable == null);
        // Schedules the redraw for the next animation frame, so the strips follow the new insets.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    public void draw(final Canvas canvas) {
        // super.draw runs first, so the children are painted and the scrim lies over them.
        super.draw(canvas);
        final int width = this.getWidth();
        final int height = this.getHeight();
        if (this.lastInsets != null && this.scrimDrawable != null) {
            final int save = canvas.save();
            // Translating by the scroll offset keeps the strips at the visible edges while content
            // scrolls.
            canvas.translate(this.getScrollX(), this.getScrollY());

            // Example for a 1080x1920 view with insets top 63, bottom 126 and sides 0: the top
            // strip covers rows 0 to 63, the bottom strip covers rows 1794 to 1920, and both side
            // strips have zero width.
            this.scrimBounds.set(0, 0, width, this.lastInsets.top);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);

            this.scrimBounds.set(0, height - this.lastInsets.bottom,
                                 width, height);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);

            // The side strips run only between the top and bottom strips, so the corners are not
            // painted twice.
            this.scrimBounds.set(0, this.lastInsets.top,
                                 this.lastInsets.left, height - this.lastInsets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);

            this.scrimBounds.set(width - this.lastInsets.right, this.lastInsets.top,
                                 width, height - this.lastInsets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);

            canvas.restoreToCount(save);
        }
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrimDrawable != null) {
            // With the view as callback, a drawable that changes or animates can invalidate it.
            // The callback is cleared again on detach.
            this.scrimDrawable.setCallback(this);
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(final OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
