/*
 * Built through Builder, which turns dimension and colour resources into pixel and colour values.
 * getItemOffsets reserves mHeight pixels under each row, and onDraw paints the divider into that
 * gap, so the line never overlaps row content.
 */
package com.misalia.messefrankfurt.ui.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A thin line below each row, inset by the padding on the left and right.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final int mHeight;
    private final int mPadding;
    private final Paint mPaint = new Paint();

    private DividerDecoration(int height, int padding, int color) {
        mHeight = height;
        mPadding = padding;
        mPaint.setColor(color);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every row, including the last, gets the extra bottom space.
        outRect.set(0, 0, 0, mHeight);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Left and right exclude the list's own padding plus the inset from setPadding.
        int left = parent.getPaddingLeft() + mPadding;
        int right = parent.getWidth() - parent.getPaddingRight() - mPadding;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Adding translationY makes the line follow a row while it is being animated.
            int top = (int) (child.getBottom() + child.getTranslationY());
            canvas.drawRect(left, top, right, top + mHeight, mPaint);
        }
    }

    public static class Builder {
        private final Context mContext;
        private int mHeight;
        /**
         * Stays 0 unless setPadding is called, so the line then spans the list's inner width.
         */
        private int mPadding;
        /**
         * Stays 0 (fully transparent) unless setColorResource is called.
         */
        private int mColor;

        public Builder(Context context) {
            mContext = context;
            // The default is half the screen density, rounded, and at least 1 px. Density 3.0
            // gives round(1.5) = 2 px; density 0.75 gives round(0.375) = 0, which is raised to 1.
            mHeight = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density / 2));
        }

        public Builder setHeight(@DimenRes int height) {
            mHeight = mContext.getResources().getDimensionPixelSize(height);
            return this;
        }

        public Builder setPadding(@DimenRes int padding) {
            mPadding = mContext.getResources().getDimensionPixelSize(padding);
            return this;
        }

        public Builder setColorResource(@ColorRes int color) {
            mColor = ContextCompat.getColor(mContext, color);
            return this;
        }

        public DividerDecoration build() {
            return new DividerDecoration(mHeight, mPadding, mColor);
        }
    }
}
