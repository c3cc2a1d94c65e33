/*
 * An image view that sizes itself from the height it is offered, at a 3:4 width-to-height ratio.
 */
package com.misalia.messefrankfurt.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SharePhotoLayout extends AppCompatImageView {
    public SharePhotoLayout(Context context) {
        super(context);
    }

    public SharePhotoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SharePhotoLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is derived from the height at a 3:4 ratio.
        super.onMeasure((int) (heightMeasureSpec * 0.75), heightMeasureSpec);
        final int size = MeasureSpec.getSize(heightMeasureSpec);

        // Only the height size is used: its mode and the width spec are ignored. For example, 400
        // px of height gives a 300×400 view, and fractions are truncated.
        setMeasuredDimension((int) (size * 0.75), size);
    }
}
