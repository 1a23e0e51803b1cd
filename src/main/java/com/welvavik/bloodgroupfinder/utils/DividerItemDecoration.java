/*
 * Reads the theme's listDivider once. getItemOffsets reserves the divider's height below every
 * row, and onDraw paints the divider into that gap between consecutive visible rows. When the
 * theme has no divider, both do nothing.
 */
package com.welvavik.bloodgroupfinder.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider between the rows of a vertical RecyclerView.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;

    public DividerItemDecoration(Context context) {
        // The attribute array holds just listDivider, so index 0 is that drawable; the TypedArray
        // is recycled once read.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null)
            return;
        // The divider spans the list's width inside its left and right padding.
        int left = parent.getPaddingLeft(), right = parent.getWidth() - parent.getPaddingRight();
        // Stops one short, so 5 visible children get 4 dividers; the last child still has its
        // offset reserved but no divider drawn.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            // Starts just below the child's bottom margin, which is where getItemOffsets left
            // room.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (divider != null)
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    }
}
