/*
 * Image view that measures itself with the width constraint in both directions, so its height
 * follows whatever width the parent allows.
 */
package com.misalia.messefrankfurt.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageSquareLayout extends AppCompatImageView {

    public ImageSquareLayout(Context context) {
        super(context);
    }

    public ImageSquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageSquareLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Passing widthMeasureSpec twice means the parent's height constraint has no effect on the
     * measured size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Force the image to become a square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
