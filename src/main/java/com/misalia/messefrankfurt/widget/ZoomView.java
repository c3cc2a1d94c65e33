/*
 * A frame layout that measures itself at exactly a frame size (from setSize) times a zoom factor.
 * Zoom therefore works by re-laying itself out larger or smaller. The first measure with known
 * sizes sets the limits: the minimum is the scale that fits the frame in the parent, and the
 * maximum is four times that. A TwoDScrollView parent feeds pinch gestures to onScale. A double
 * tap animates toward twice the current scale and asks that parent to shift its scroll position.
 * The scale survives instance-state saving.
 */
package com.misalia.messefrankfurt.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

public class ZoomView extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {
    private float mMinScaleFactor = 0.5f;
    private float mMaxScaleFactor = 2.0f;
    /**
     * The value -1 means no scale has been chosen yet. onMeasure applies the factor only when it
     * is positive, and initScaling replaces -1 with the fit scale.
     */
    private float mZoomScaleFactor = -1;
    /**
     * setSize and resetScale clear this, so the next measure recomputes the limits and
     * re-registers with the parent.
     */
    private boolean zoomInitialized;
    private int frameWidth;
    private int frameHeight;
    /**
     * Stays true while a double-tap zoom animation is stepping.
     */
    private boolean zooming;
    private GestureDetector mGestureDetector;

    public ZoomView(Context context) {
        super(context);
        init(context);
    }

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        mGestureDetector = new GestureDetector(context, new TouchGestureDetector());
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }


    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState ss = new SavedState(superState);
        ss.scale = mZoomScaleFactor;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        final SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());
        // setScale requests layout, so the restored scale takes effect on the next measure. If it
        // is below the fit minimum, initScaling can still raise it.
        setScale(ss.scale);
    }

    private static class SavedState extends BaseSavedState {
        float scale;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            scale = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeFloat(scale);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    public boolean setScale(float scale) {
        // Equal values trigger no layout pass. The return value reports whether anything changed.
        if (scale != mZoomScaleFactor) {
            mZoomScaleFactor = scale;
            requestLayout();
            return true;
        }
        return false;
    }

    public float getScale() {
        return mZoomScaleFactor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every touch goes through the detector. Because onDown returns true, the rest of each
        // gesture keeps arriving here.
        return mGestureDetector.onTouchEvent(ev);
    }

    private void initScaling(final int frameWidth, final int frameHeight, final int parentWith, final int parentHeight) {
        // If any size is still zero, for example because the parent is not yet measured,
        // zoomInitialized stays false and the next measure tries again.
        if (frameWidth > 0 && frameHeight > 0 && parentWith > 0 && parentHeight > 0) {
            zoomInitialized = true;
            mMinScaleFactor = 0.5f;
            // Fit scale example: with the parent at 1000×800 and the frame at 2000×1000, min(0.8,
            // 0.5) gives 0.5, which makes the maximum 2.0.
            mMinScaleFactor = Math.min(parentHeight / (float) frameHeight, parentWith / (float) frameWidth);
            // A previously set or restored scale is kept unless it is below the new minimum. The
            // initial -1 is always replaced.
            final float scale = Math.max(mZoomScaleFactor, mMinScaleFactor);
            mMaxScaleFactor = mMinScaleFactor * 4f;
            setScale(scale);
            setMeasuredDimension((int) (frameWidth * mZoomScaleFactor), (int) (frameHeight * mZoomScaleFactor));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = frameWidth;
        int height = frameHeight;

        // Without setSize, the view's ordinary measurement serves as the unscaled frame size.
        if (width == 0 || height == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            width = getMeasuredWidth();
            height = getMeasuredHeight();
        }
        if (!zoomInitialized) {
            final int parentWith = getParentWith();
            final int parentHeigt = getParentHeigt();

            if (getParent() instanceof TwoDScrollView) {
                ((TwoDScrollView) getParent()).setOnScaleGestureListener(this);
            }

            initScaling(width, height, parentWith, parentHeigt);
        }
        if (mZoomScaleFactor > 0) {
            width *= mZoomScaleFactor;
            height *= mZoomScaleFactor;
        }

        // EXACTLY forces the scaled size, for example 2000×1000 at scale 0.5 becomes 1000×500.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    private int getParentWith() {
        int width = 0;
        if( getParent() instanceof View ) {
            width = ((View)getParent()).getMeasuredWidth();
        }

        return width;
    }

    private int getParentHeigt() {
        int height= 0;
        if( getParent() instanceof View ) {
            height = ((View)getParent()).getMeasuredHeight();
        }

        return height;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Clamps the pinch product into the limits: 1.0 × 1.5 with a maximum of 2.0 gives 1.5,
        // while 1.8 × 1.5 is capped at 2.0.
        final float scale = Math.max(mMinScaleFactor, Math.min(mZoomScaleFactor * detector.getScaleFactor(), mMaxScaleFactor));
        return setScale(scale);
    }

    private boolean onDoubleScale(final float x, final float y) {
        float scale = mZoomScaleFactor;
        // The target is double the scale, clamped. If the view is already at the clamped value, no
        // animation runs and the tap is not consumed.
        float maxScale = Math.max(mMinScaleFactor, Math.min(scale * 2f, mMaxScaleFactor));

        if (scale != maxScale) {
            zooming = true;
            // The Handler binds to the calling thread's looper, here the thread delivering touch
            // events, so every step runs there too.
            zoomIn(new Handler(), 1, 200, x, y, scale, scale, maxScale);
            return true;
        }
        return false;
    }

    private void zoomIn(final Handler handler, final int step, final int duration, final float x, final float y, final float oldScale, final float start, final float end) {
        // The first step runs at once. Each later step waits duration/20, which is 10 ms for 200.
        // Step n sets start + (end - start) × 10n / 200, so going from 1.0 to 2.0, step 2 gives
        // 1.1 and step 20 gives 2.0.
        final int delay = step == 1 ? 0 : duration / 20;
        handler.postDelayed(() -> {
            float scale = (start + (end - start) * delay * step / duration);
            setScale(scale);
            if (getParent() instanceof TwoDScrollView) {
                // oldScale is the previous step's scale, so the ratio is the change for this step
                // alone. The parent's scroll is adjusted incrementally.
                float zoomRatio = scale / oldScale;
                ((TwoDScrollView) getParent()).scaleScrollPosition((int) (x / zoomRatio), (int) (y / zoomRatio), zoomRatio);
            }
            // The recursion ends once delay × step reaches the duration, at step 20 for 200 ms,
            // which clears zooming.
            if (delay * step < duration) {
                zoomIn(handler, step + 1, duration, x, y, scale, start, end);
            } else {
                zooming = false;
            }
        }, delay);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    public boolean isZooming() {
        return zooming;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setSize(int frameWidth, int frameHeight) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        zoomInitialized = false;
        requestLayout();
    }

    public void resetScale() {
        mZoomScaleFactor = -1;
        zoomInitialized = false;
    }

    private class TouchGestureDetector extends GestureDetector.SimpleOnGestureListener {

        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Converts the touch point to unscaled frame coordinates, truncated to whole units: at
            // scale 2, x 301 becomes 150.
            final float x = (int) (e.getX() / mZoomScaleFactor);
            final float y = (int) (e.getY() / mZoomScaleFactor);

            onSingleTap(x, y);

            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            final float x = e.getX();
            final float y = e.getY();
            return onDoubleScale(x, y);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    /**
     * A hook that subclasses can override. It receives the tap in unscaled frame coordinates, and
     * the default does nothing.
     */
    protected void onSingleTap(final float x, final float y) {

    }
}
