/*
 * Paints a scrim drawable over the system window insets along the four edges of a LinearLayout,
 * drawn after its children. fitSystemWindows stores a copy of the insets and enables drawing only
 * when a drawable was read. Each draw then paints a top strip, a bottom strip and two side strips
 * from the stored insets. The drawable is the view's callback only while it is attached to a
 * window.
 */
package com.evvono.quran.Pashto.translation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout
{
    private Rect lastInsets;
    private Drawable scrimDrawable;
    private Rect scrimBounds;
    private OnInsetsCallback insetsCallback;


    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A single Rect is shared by the four strips on each draw.
        this.scrimBounds = new Rect();
        this.readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.scrimBounds = new Rect();
        this.readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray typedArray;
        // Reads the ScrimInsetsFrameLayout styleable, so both layouts share one attribute set.
        // insetForeground is the scrim, and drawing stays off until insets arrive.
        if ((typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0)) != null) {
            this.scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            typedArray.recycle();
            this.setWillNotDraw(true);
        }
    }

    protected boolean fitSystemWindows(final Rect insets) {
        // Keeps a private copy of the insets, and returning true marks them as consumed. With no
        // drawable, willNotDraw stays true, so draw is not required for the scrim.
        this.lastInsets = new Rect(insets);
        this.setWillNotDraw(this.scrimDrawable == null);
        // The invalidate is posted for the next animation frame rather than done at once.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    public void draw(final Canvas canvas) {
        // The children are painted before the scrim, so the scrim covers them.
        super.draw(canvas);
        final int width = this.getWidth();
        final int height = this.getHeight();
        if (this.lastInsets != null && this.scrimDrawable != null) {
            final int save = canvas.save();
            // Shifts by the scroll offset so the strips stay at the visible edges while content
            // scrolls.
            canvas.translate(this.getScrollX(), this.getScrollY());

            // The top and bottom strips span the full width. Example: with height 1920 and a
            // bottom inset of 126, the bottom strip covers rows 1794 to 1920.
            this.scrimBounds.set(0, 0, width, this.lastInsets.top);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);

            this.scrimBounds.set(0, height - this.lastInsets.bottom,
                                 width, height);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);

            // The side strips lie between the top and bottom strips. A side inset of 0 gives an
            // empty strip.
            this.scrimBounds.set(0, this.lastInsets.top,
                                 this.lastInsets.left, height - this.lastInsets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);

            this.scrimBounds.set(width - this.lastInsets.right, this.lastInsets.top,
                                 width, height - this.lastInsets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);

            // Restores the canvas to the state saved before the translation.
            canvas.restoreToCount(save);
        }
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrimDrawable != null) {
            // Lets the drawable invalidate this view when it changes. The reference is removed
            // again in onDetachedFromWindow.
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
