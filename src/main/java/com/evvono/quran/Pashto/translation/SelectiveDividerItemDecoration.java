/*
 * Adds spacing and dividers to a RecyclerView with a linear layout. getItemOffsets reserves a gap
 * for a divider before each selectable item after position 0, plus padding at the ends of the
 * list, and onDraw paints the divider into that gap for each visible child after the first. An
 * item counts as selectable according to its view holder when the holder implements
 * SelectableViewHolder; otherwise selectedByDefault decides. The orientation, fixed at
 * construction, chooses whether gaps and dividers run vertically or horizontally.
 */
package com.evvono.quran.Pashto.translation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Implementation of a {@link RecyclerView.ItemDecoration} that draws
 * a divider above each child whose view holder is selectable.
 *
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by view holders to choose, item by item, whether a divider gap and divider come
     * before the item.
     */
    public static interface SelectableViewHolder {

        boolean isSelectable();

    } // SelectableViewHolder

    /**
     * The theme's listDivider drawable. Its intrinsic height or width sets the divider thickness.
     */
    private Drawable divider;
    /**
     * The answer isChildSelectable gives for holders that do not implement SelectableViewHolder.
     * It is false unless assigned.
     */
    private boolean selectedByDefault;
    private int orientation;
    /**
     * When true, the leading padding goes to position 1 instead of position 0. The constructor
     * sets it to true.
     */
    private boolean skipFirstDivider;

    /**
     * The material_padding dimension in pixels. It is added to every divider gap and starts out as
     * the end padding too.
     */
    private int defaultPadding;
    private int padding;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Only listDivider is requested, so index 0 is that attribute.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{ android.R.attr.listDivider });
        divider = typedArray.getDrawable(0);
        typedArray.recycle();
        // Any value other than the two LinearLayoutManager constants is rejected before the
        // decoration is used.
        if (orientation != LinearLayoutManager.HORIZONTAL &&
                orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.skipFirstDivider = true;

        defaultPadding = context.getResources().getDimensionPixelOffset(
                R.dimen.material_padding);
        this.padding = defaultPadding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Leave some padding before the first item and after the last item.
        final int position = parent.getChildLayoutPosition(view);
        final int numItems = parent.getAdapter().getItemCount();
        final int first = skipFirstDivider ? 1 : 0;

        int lastPadding, firstPadding;
        firstPadding = lastPadding = 0;
        // Because this is an else-if, an item that is both first and last gets only the first
        // padding. With 2 items, for example, position 1 gets the leading padding and no trailing
        // padding.
        if (position == first) {
            firstPadding = padding;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            lastPadding = padding;
        }

        // Position 0 never gets a divider gap, even when it is selectable.
        if (position > 0 && isChildSelectable(view, parent)) {
            // If this item is selectable, leave room for the divider
            // drawn above it.
            final int aligner = firstPadding + defaultPadding;
            // The leading gap is the first padding plus the default padding plus the divider size.
            // Example: with a 2 px divider and 16 px padding, position 1 gets 34 and other
            // selectable items get 18.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, aligner + divider.getIntrinsicHeight(), 0, lastPadding);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(aligner + divider.getIntrinsicWidth(), 0, lastPadding, 0);
            }
        } else {
            // Apply the first or last padding if the view is the first or last.
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Items that are not selectable, and position 0, get only the end padding that
                // applies to them, which is often zero.
                outRect.set(0, firstPadding, 0, lastPadding);
            } else {
                outRect.set(firstPadding, 0, lastPadding, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // ItemDecoration.onDraw paints before the item views, so the dividers sit under the items.
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawDividersV(canvas, parent, state);
        } else {
            drawDividersH(canvas, parent, state);
        }
    }

    private void drawDividersV(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // The dividers span the parent's width inside its left and right padding.
        int dividerLeft = parent.getPaddingLeft();
        int dividerRight = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        final int dividerHeight = divider.getIntrinsicHeight();

        // The first item cannot have a divider above it.
        for (int i = 1; i < childCount; ++i) {
            final View child = parent.getChildAt(i);
            // isChildSelectable decides this, just as in getItemOffsets, so dividers are drawn
            // only where a gap was reserved.
            if (!isChildSelectable(child, parent)) {
                // These items are not selectable so they should have no dividers.
                continue;
            }

            final RecyclerView.LayoutParams coords =
                    (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adds 0.5 and truncates, so the divider follows an item being animated. For example,
            // a translation of 3.6 becomes 4.
            final int translationHeight = (int) (child.getTranslationY() + 0.5f);
            // Drawn in the gap that getItemOffsets leaves above the item, ending at its top.
            final int dividerBottom = child.getTop() - coords.topMargin + translationHeight;
            // Example: a child with top 100, no margin and no translation, with a 2 px divider,
            // gets a divider covering rows 98 to 100.
            final int dividerTop = dividerBottom - dividerHeight;
            divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);

            divider.draw(canvas);
        }
    }

    private void drawDividersH(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // In horizontal mode the dividers span the parent's height inside its top and bottom
        // padding.
        int dividerTop = parent.getPaddingTop();
        int dividerBottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        final int dividerWidth = divider.getIntrinsicWidth();

        // The first item cannot have a divider before it.
        for (int i = 1; i < childCount; ++i) {
            final View child = parent.getChildAt(i);

            if (!isChildSelectable(child, parent)) {
                // These items are not selectable so they should have no dividers.
                continue;
            }

            final RecyclerView.LayoutParams coords =
                    (RecyclerView.LayoutParams) child.getLayoutParams();
            final int translationWidth = (int) (child.getTranslationX() + 0.5f);
            // The divider ends at the child's left edge, less its margin, inside the gap
            // getItemOffsets leaves before it.
            final int dividerRight = child.getLeft() - coords.leftMargin + translationWidth;
            final int dividerLeft = dividerRight - dividerWidth;
            divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);

            divider.draw(canvas);
        }
    }

    private boolean isChildSelectable(View view, RecyclerView parent) {
        // Only holders that implement SelectableViewHolder are asked. All others get
        // selectedByDefault.
        final RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof SelectableViewHolder) {
            return ((SelectableViewHolder) holder).isSelectable();
        }
        return selectedByDefault;
    }

} // SelectiveDividerItemDecoration
