/*
 * Fits a bitmap into the box given by left, top, right and bottom. The constructor works out a
 * destination RectF that keeps the bitmap's aspect ratio, shrinks it to fit inside the box less
 * one unit of padding on each side, and centers it.
 */
package com.misalia.messefrankfurt.model;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class BoothLogo {

    private static final int LOGO_PADDING = 1;
    private final Bitmap bitmap;
    private final float left;
    private final float right;
    private final float bottom;
    private final float top;
    private RectF rect;

    public BoothLogo(Bitmap bitmap, float left, float top, float right, float bottom) {
        this.bitmap = bitmap;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        calcRect();
    }

    /**
     * Example: box 0,0 to 22,12 and a 40x10 bitmap give w=20, h=10; the width needs scale 0.5 and
     * the height fits, so the result is 20x5 centered on (11,6), that is left 1, top 3.5, right
     * 21, bottom 8.5.
     */
    private void calcRect() {
        // adjust bounds with padding
        float w = right - left - LOGO_PADDING * 2;
        float h = bottom - top - LOGO_PADDING * 2;
        // calculate scale factor
        float scale = 1f;
        // A bitmap smaller than the padded box keeps scale 1, so it is never enlarged.
        if (bitmap.getWidth() > w) {
            scale = w / bitmap.getWidth();
        }
        if (bitmap.getHeight() > h) {
            scale = Math.min(scale, h / bitmap.getHeight());
        }
        // center destination rectangle
        float left = (this.left + this.right) / 2f - bitmap.getWidth() * scale / 2f;
        float right = left + bitmap.getWidth() * scale;
        float top = (this.top + this.bottom) / 2f - bitmap.getHeight() * scale / 2f;
        float bottom =  top + bitmap.getHeight() * scale;

        rect = new RectF(left, top, right, bottom);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }

    /**
     * The constructor already sets rect, so this normally returns the stored value.
     */
    public RectF getRect() {
        if (rect == null) {
            calcRect();
        }
        return rect;
    }
}
