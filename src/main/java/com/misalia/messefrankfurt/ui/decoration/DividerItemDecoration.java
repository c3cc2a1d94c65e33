package com.misalia.messefrankfurt.ui.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid lines in one colour: orientation 0 draws a vertical line at the right edge of each item,
 * 1 a horizontal line at its bottom edge. The lines are drawn over the items and take no space.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final int mOrientation;
    private final int mWidth;
    private final Paint mPaint = new Paint();

    public DividerItemDecoration(Context context, int orientation, int color) {
        mOrientation = orientation;
        mWidth = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        mPaint.setColor(color);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (mOrientation == 0) {
                canvas.drawRect(child.getRight() - mWidth, child.getTop(), child.getRight(), child.getBottom(), mPaint);
            } else {
                canvas.drawRect(child.getLeft(), child.getBottom() - mWidth, child.getRight(), child.getBottom(), mPaint);
            }
        }
    }
}
