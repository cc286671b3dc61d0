/*
 * Paints a scrim drawable over the system window insets along the four edges of a RelativeLayout,
 * over its children. The drawable comes from the insetForeground attribute, and the insets from
 * the last fitSystemWindows call, which also enables drawing if a drawable exists. draw lays out
 * four strips from those insets on each frame. The drawable holds the view as its callback only
 * while the view is attached.
 */
package com.evvono.quran.Pashto.translation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout
{
    private Rect lastInsets;
    private Drawable scrimDrawable;
    private Rect scrimBounds;
    private OnInsetsCallback insetsCallback;


    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This Rect is reset and reused for each strip rather than allocated on every draw.
        this.scrimBounds = new Rect();
        this.readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.scrimBounds = new Rect();
        this.readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray typedArray;
        // Shares the ScrimInsetsFrameLayout styleable, where insetForeground is the scrim
        // drawable. Drawing stays off until fitSystemWindows supplies insets.
        if ((typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0)) != null) {
            this.scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            typedArray.recycle();
            this.setWillNotDraw(true);
        }
    }

    protected boolean fitSystemWindows(final Rect insets) {
        // Copies the insets, turns drawing on only if there is a drawable and posts a redraw.
        // Returning true marks the insets as consumed.
        this.lastInsets = new Rect(insets);
        this.setWillNotDraw(this.scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    public void draw(final Canvas canvas) {
        // Calling super.draw first puts the scrim above the children.
        super.draw(canvas);
        final int width = this.getWidth();
        final int height = this.getHeight();
        if (this.lastInsets != null && this.scrimDrawable != null) {
            final int save = canvas.save();
            // The translation by the scroll offset pins the strips to the visible area while
            // content scrolls.
            canvas.translate(this.getScrollX(), this.getScrollY());

            // The top strip runs from 0 to the top inset, for example rows 0 to 63 when the top
            // inset is 63.
            this.scrimBounds.set(0, 0, width, this.lastInsets.top);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);

            this.scrimBounds.set(0, height - this.lastInsets.bottom,
                                 width, height);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);

            // The side strips fill the height between the top and bottom strips, so no area is
            // painted twice.
            this.scrimBounds.set(0, this.lastInsets.top,
                                 this.lastInsets.left, height - this.lastInsets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);

            // The right strip starts at width minus the right inset, for example column 1032 when
            // the width is 1080 and the right inset is 48.
            this.scrimBounds.set(width - this.lastInsets.right, this.lastInsets.top,
                                 width, height - this.lastInsets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);

            canvas.restoreToCount(save);
        }
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering the view as callback lets drawable changes invalidate it. It is undone on
        // detach.
        if (this.scrimDrawable != null) {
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
