/*
 * A WebView that acts as a nested-scrolling child, so a scrolling parent can take part of each
 * vertical drag before and after the page scrolls. onTouchEvent turns each move into
 * dispatchNestedPreScroll and dispatchNestedScroll calls. It shifts the events it hands to WebView
 * by how far the view itself has moved in the window. The NestedScrollingChild methods delegate to
 * a NestedScrollingChildHelper.
 */
package com.evvono.quran.Pashto.translation;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Out-arrays that the helper fills on each dispatch, reused across events; index 1 holds the
     * vertical value.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    /**
     * Total distance the view has moved in the window during the current gesture, reset on DOWN.
     */
    private int nestedOffsetY;
    private NestedScrollingChildHelper childHelper;
    private int lastMotionY;

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initHelper();
    }

    private void initHelper() {
        childHelper = new NestedScrollingChildHelper(this);
        // Must follow the helper's creation, since this call delegates to childHelper.
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;

        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        // Read before the shift, so y and lastMotionY stay in the view's own coordinates.
        int y = (int) event.getY();
        // Adds the gesture's accumulated window movement so the coordinates WebView sees do not
        // jump as a parent moves the view.
        event.offsetLocation(0, nestedOffsetY);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = y;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // The copy carries the shift by nestedOffsetY, like the event passed on at DOWN.
                // Only this branch passes it on, and it recycles it.
                MotionEvent shiftedEvent = MotionEvent.obtain(event);
                // Positive dy means the finger moved up and the content should scroll down.
                int dy = lastMotionY - y;
                if (dispatchNestedPreScroll(0, dy, scrollConsumed, scrollOffset)) {
                    dy -= scrollConsumed[1];
                    shiftedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                int oldY = getScrollY();
                // Subtracting the view's own move keeps the next dy to finger travel alone. If a
                // parent moved the view up 15 px, y 480 gives lastMotionY 495.
                lastMotionY = y - scrollOffset[1];
                // Clamped at the top of the page. Example: at scrollY 0, a 30 px downward drag
                // gives dy -30 and newScrollY 0, so all -30 goes to the parent as unconsumed.
                int newScrollY = Math.max(0, oldY + dy);
                dy -= newScrollY - oldY;
                if (dispatchNestedScroll(0, newScrollY - oldY, 0, dy, scrollOffset)) {
                    lastMotionY -= scrollOffset[1];
                    shiftedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                returnValue = super.onTouchEvent(shiftedEvent);
                shiftedEvent.recycle();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;
            // Other actions are not passed to WebView and return false.
            default:
                break;
        }

        return returnValue;
    }

    // Nested Scroll implements

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        // TYPE_TOUCH marks these as touch-driven scrolls rather than fling scrolls.
        return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
            int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

}
