/*
 * Exercises the app's custom views and helpers under Robolectric. Each one is built with
 * attributes from an AttributeSetBuilder, driven through measure, layout, draw, touch or the main
 * looper, and then checked. Drawing is observed through small Canvas subclasses that either record
 * rectangles or report GPU acceleration and limits. The divider test swaps in a recording drawable
 * by reflection. Every test uses the Activity created with its test instance as context and, where
 * needed, as a window, and BitmapLimits is static state that the texture-size test presets before
 * drawing and reads afterwards.
 */
package com.evvono.quran.Pashto.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * JUnit creates a new instance for every test, so each test gets its own Activity; setup()
     * takes it through create, start and resume, so setContentView and findViewById work on it.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Each call returns a new, empty builder, so attributes added for one view never reach
     * another.
     */
    private AttributeSetBuilder attrs() {
        return Robolectric.buildAttributeSet();
    }

    /** Canvas that keeps the rectangles drawn with a paint of one colour. */
    private static final class RectCanvas extends Canvas {
        /**
         * Copies of the rectangles drawn in the chosen colour, in drawing order, so the scrim test
         * can compare both the strips and their order with a plain list.
         */
        final List<Rect> rects = new ArrayList<>();
        final int color;

        RectCanvas(int color) {
            this.color = color;
        }

        @Override
        public void drawRect(Rect r, Paint paint) {
            // Only an exact ARGB match is kept, so rectangles drawn with any other paint are
            // ignored.
            if (paint.getColor() == color) {
                rects.add(new Rect(r));
            }
        }
    }

    @Test
    public void scrimsPaintTheInsetStrips() throws Exception {
        // Red is the scrim colour here, which is why RectCanvas(Color.RED) picks out only the
        // scrim strips.
        AttributeSet set = attrs().addAttribute(R.attr.insetForeground, "#FFFF0000").build();
        // The three layouts are created by reflection through their (Context, AttributeSet)
        // constructor, so one set of checks runs on each.
        for (Class<?> type : Arrays.asList(ScrimInsetsFrameLayout.class,
                ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class)) {
            ViewGroup view = (ViewGroup) type.getConstructor(Context.class, AttributeSet.class)
                    .newInstance(activity, set);
            view.layout(0, 0, 100, 200);
            RectCanvas before = new RectCanvas(Color.RED);
            view.draw(before);
            // Before any insets arrive, nothing red is drawn.
            assertTrue(before.rects.isEmpty());

            // Insets of 5 left, 10 top, 6 right and 20 bottom must be consumed by the view, and
            // receiving them must turn its drawing on.
            assertTrue(view.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(5, 10, 6, 20)).build()).isConsumed());
            assertFalse(view.willNotDraw());
            RectCanvas canvas = new RectCanvas(Color.RED);
            view.draw(canvas);
            // In a 100 x 200 view the strips are: top 0..10, bottom 200 - 20 = 180..200, and
            // between them left 0..5 and right 100 - 6 = 94..100. They must be drawn in that
            // order: top, bottom, left, right.
            assertEquals(Arrays.asList(new Rect(0, 0, 100, 10), new Rect(0, 180, 100, 200),
                    new Rect(0, 10, 5, 180), new Rect(94, 10, 100, 180)), canvas.rects);
        }
    }

    @Test
    public void tintableImageViewTintsFromItsColorAttribute() {
        TintableImageView view = new TintableImageView(activity,
                attrs().addAttribute(R.attr.tintColor, "#FF00FF00").build());
        // A plain colour attribute becomes an SRC_IN colour filter as soon as the view is
        // constructed; PorterDuffColorFilter equality compares both colour and mode.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void tintableImageViewFollowsAStateListWhenItsStateChanges() {
        // This attribute names a colour state list resource rather than a single colour.
        TintableImageView view = new TintableImageView(activity, attrs()
                .addAttribute(R.attr.tintColor, "@android:color/primary_text_light").build());
        ColorStateList list = activity.getColorStateList(android.R.color.primary_text_light);
        // Disabling the view changes its drawable state, and the filter must follow that state
        // with no further call.
        view.setEnabled(false);
        int disabled = list.getColorForState(view.getDrawableState(), 0);
        // The disabled colour must differ from the default; otherwise the last check would pass
        // even if the state were ignored.
        assertNotEquals(list.getDefaultColor(), disabled);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    /**
     * A ShapeDrawable that has only an intrinsic size, giving AspectRatioImageView a known ratio.
     */
    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(width);
        d.setIntrinsicHeight(height);
        return d;
    }

    /**
     * An exact spec, which fixes the size the parent offers.
     */
    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawableRatio() {
        AspectRatioImageView both = new AspectRatioImageView(activity,
                attrs().addAttribute(R.attr.adjust, "width|height").build());
        both.setImageDrawable(drawable(100, 50));
        // The 100 x 50 drawable has a 2:1 ratio, so with 300 x 300 offered the width stays 300 and
        // the height becomes 300 / 2 = 150.
        both.measure(exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
        // in a vertical scroll view the height is unspecified and sets no limit
        both.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView width = new AspectRatioImageView(activity,
                attrs().addAttribute(R.attr.adjust, "width").build());
        width.setImageDrawable(drawable(100, 50));
        // With adjust set to width alone, the height follows the given width of 200: 200 / 2 =
        // 100.
        width.measure(exactly(200), exactly(300));
        assertEquals(100, width.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsLimitedByItsAncestorTimesRatio() {
        FrameLayout ancestor = new FrameLayout(activity);
        // This id matches the ratioParent attribute below, and this ancestor sits above middle
        // rather than being the view's direct parent.
        ancestor.setId(android.R.id.content);
        // The ancestor's 400 x 400 size comes only from these layout params; it is never measured
        // or laid out in this test.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(activity);
        ancestor.addView(middle);
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.ratioParent, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        middle.addView(view);
        view.setImageDrawable(drawable(100, 50));
        view.measure(exactly(300), exactly(300));
        // 400 x 0.5 = 200 caps the width below the 300 offered, and the 2:1 drawable then gives a
        // height of 100.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // shown in a window where no ancestor has the id: only the view's own limits apply
        middle.removeView(view);
        activity.setContentView(view);
        view.setId(View.NO_ID);
        ((FrameLayout) activity.findViewById(android.R.id.content)).setId(View.NO_ID);
        // With no ratio limit left, the full 300 of the exact spec is kept.
        view.measure(exactly(300), exactly(300));
        assertEquals(300, view.getMeasuredWidth());
    }

    @Test
    public void slidingPanelHidesWhenItsAnimationEnds() {
        SlidingPanel panel = new SlidingPanel(activity,
                attrs().addAttribute(R.attr.animationDuration, "100").build());
        // The listener is reached through its field and called with no animation object, so only
        // the end handling runs, and it must leave the panel GONE.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    /** Canvas of a GPU that can draw bitmaps up to 4096 x 8192. */
    private static final class GpuCanvas extends Canvas {
        @Override
        public boolean isHardwareAccelerated() {
            return true;
        }

        @Override
        public int getMaximumBitmapWidth() {
            return 4096;
        }

        @Override
        public int getMaximumBitmapHeight() {
            return 8192;
        }
    }

    @Test
    public void maxTextureSizeViewsReadTheLimitsOnTheirFirstAcceleratedDraw() {
        // Preset to 2048 so each draw below shows whether it left these static limits alone or
        // replaced them.
        BitmapLimits.maxWidth = BitmapLimits.maxHeight = 2048;
        FrameLayout parent = new FrameLayout(activity);
        MaxTextureSizeView view = new MaxTextureSizeView(activity, null);
        parent.addView(view);
        // A bitmap-backed canvas is not hardware accelerated, and this draw must leave the limits
        // at 2048.
        view.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(2048, BitmapLimits.maxWidth);
        // After that unaccelerated draw the view is no longer in its parent.
        assertNull(view.getParent());

        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // The layout starts with drawing enabled, so its draw work is not skipped.
        assertFalse(layout.willNotDraw());
        layout.draw(new GpuCanvas());
        assertEquals(4096, BitmapLimits.maxWidth);
        assertEquals(8192, BitmapLimits.maxHeight);
        // Once it has read the GPU limits, the layout turns its own drawing off again.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void nestedScrollWebViewOffersDragsToItsParentFirst() {
        // Records what the parent was offered: the total pre-scroll dy, then the consumed and
        // unconsumed dy of the last nested scroll.
        final int[] offered = new int[3];
        // Accepts every nested scroll; without that the web view would have no nested scrolling
        // parent.
        FrameLayout parent = new FrameLayout(activity) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                // takes upward drags only
                offered[0] += dy;
                // consumed[1] is the vertical share, so a downward drag with dy < 0 consumes 0 and
                // passes on to the page.
                consumed[1] = Math.max(dy, 0);
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                offered[1] = dyConsumed;
                offered[2] = dyUnconsumed;
            }
        };
        NestedScrollWebView view = new NestedScrollWebView(activity, null);
        parent.addView(view);
        assertTrue(view.isNestedScrollingEnabled());
        // The down event at y = 500 starts a nested scroll, linking the view to this parent.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 500, 0));
        assertTrue(view.hasNestedScrollingParent());
        view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 480, 0));
        // Moving from 500 to 480 is a dy of 500 - 480 = 20, and all of it is offered to the parent
        // before the page scrolls.
        assertEquals(20, offered[0]);
        // 30 px down from scroll position 10: the page takes 10 and the parent is told of the rest
        view.setScrollY(10);
        view.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 10, 510, 0));
        // From 480 to 510 the dy is -30. The parent's pre-scroll takes max(-30, 0) = 0, the page
        // can scroll back only 10 to reach 0, and -20 is left over.
        assertEquals(-10, offered[1]);
        assertEquals(-20, offered[2]);
        // Lifting the finger ends the nested scroll and drops the parent link.
        view.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 10, 510, 0));
        assertFalse(view.hasNestedScrollingParent());
    }

    @Test
    public void scrollingTextViewStaysFocused() {
        ScrollingTextView view = new ScrollingTextView(activity);
        // Even when its window loses focus, the view still reports itself as focused.
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }

    /**
     * Every holder is selectable, so the decoration has a gap to draw into before each item after
     * the first.
     */
    private static final class Holder extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.SelectableViewHolder {
        Holder(View view) {
            super(view);
        }

        @Override
        public boolean isSelectable() {
            return true;
        }
    }

    @Test
    public void dividersFillTheGapBeforeEachSelectableItemInBothOrientations() throws Exception {
        // Gaps are checked against this dimension resource rather than a fixed number.
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        for (int orientation : new int[] {LinearLayoutManager.HORIZONTAL, LinearLayoutManager.VERTICAL}) {
            boolean across = orientation == LinearLayoutManager.HORIZONTAL;
            final List<Rect> drawn = new ArrayList<>();
            ShapeDrawable divider = new ShapeDrawable() {
                @Override
                public void draw(Canvas canvas) {
                    drawn.add(new Rect(getBounds()));
                }
            };
            // The divider is 12 px thick along the scroll direction and 32 px across it; only the
            // 12 matters, because the drawn bounds span the whole list across.
            divider.setIntrinsicWidth(across ? 12 : 32);
            divider.setIntrinsicHeight(across ? 32 : 12);

            RecyclerView list = new RecyclerView(activity);
            list.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
            SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, orientation);
            // The decoration's private divider field is replaced by reflection with the recording
            // drawable, so the bounds it is drawn with can be read back.
            Field field = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
            field.setAccessible(true);
            field.set(decoration, divider);
            list.addItemDecoration(decoration);
            list.setAdapter(new RecyclerView.Adapter<Holder>() {
                @Override
                public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View view = new View(parent.getContext());
                    // 50 px items in a 400 px main axis leave room for all three children to be
                    // laid out as list children 0 to 2.
                    view.setLayoutParams(new RecyclerView.LayoutParams(50, 50));
                    return new Holder(view);
                }

                @Override
                public void onBindViewHolder(Holder holder, int position) {
                }

                @Override
                public int getItemCount() {
                    return 3;
                }
            });
            // The main axis is 400 px and the cross axis 100 px in both orientations.
            list.measure(exactly(across ? 400 : 100), exactly(across ? 100 : 400));
            list.layout(0, 0, across ? 400 : 100, across ? 100 : 400);
            // onDraw is called directly; the recording drawable never touches the canvas, so an
            // empty Canvas is enough.
            decoration.onDraw(new Canvas(), list, new RecyclerView.State());

            List<Rect> expected = new ArrayList<>();
            for (int i = 1; i < 3; i++) {
                View item = list.getChildAt(i);
                View before = list.getChildAt(i - 1);
                int start = across ? item.getLeft() : item.getTop();
                // The gap before item 1 holds two paddings plus the 12 px divider; the gap before
                // item 2 holds one padding plus the divider.
                assertEquals(i == 1 ? padding + padding + 12 : padding + 12, start - (across ? before.getRight() : before.getBottom()));
                // Each divider ends at the item's start edge, is 12 px deep and spans the whole
                // 100 px cross axis.
                expected.add(across ? new Rect(start - 12, 0, start, 100) : new Rect(0, start - 12, 100, start));
            }
            assertEquals(expected, drawn);
        }
    }

    @Test
    public void timedBannerSlidesOutAfterTwentySeconds() {
        FrameLayout container = new FrameLayout(activity);
        // The anonymous banner always shows, needs no setup and uses a platform list item layout,
        // so only its timing is under test.
        TimedBanner banner = new TimedBanner() {
            protected boolean shouldShow() {
                return true;
            }

            protected boolean setUpView(Activity context, View layout) {
                return true;
            }

            protected int getLayoutId() {
                return android.R.layout.simple_list_item_1;
            }
        };
        // show() must return true and put the inflated layout into the container as its first
        // child.
        assertTrue(banner.show(activity, container, DeviceHelper.SlideDirection.DOWN));
        View view = container.getChildAt(0);
        // Advancing the main looper's clock by 19 s runs every task due by then, and the banner is
        // still visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(View.VISIBLE, view.getVisibility());
        // Two more seconds bring the total to 21 s, past twenty seconds, and by then the banner's
        // view is GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, view.getVisibility());
    }
}
