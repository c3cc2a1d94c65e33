/*
 * Scrolls one oversized child in both directions: onInterceptTouchEvent decides when a gesture is
 * taken from the child, onTouchEvent turns finger moves into scrollBy steps and the release
 * velocity into an OverScroller fling, and computeScroll plays that fling frame by frame. Every
 * position passes through the clamped scrollTo, except the one set by scaleScrollPosition, which
 * is clamped at the next onLayout. Both touch methods feed the ScaleGestureDetector, whose
 * callbacks are passed on to the listener given to setOnScaleGestureListener. While a pinch is in
 * progress, no scroll or fling happens.
 */
package com.misalia.messefrankfurt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * A frame whose single child may be larger than itself in both directions; it scrolls and flings
 * horizontally and vertically. Pinch gestures go to the listener set by the child (ZoomView).
 */
public class TwoDScrollView extends FrameLayout {

    /**
     * Produces the fling positions; while it is unfinished, onInterceptTouchEvent knows that a
     * fling is running.
     */
    private OverScroller mScroller;
    private ScaleGestureDetector mScaleDetector;
    private ScaleGestureDetector.OnScaleGestureListener mScaleListener;
    /**
     * Obtained at the first touch event of a gesture and recycled on up or cancel, so each gesture
     * measures only its own movements.
     */
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private int mMinFlingVelocity;
    /**
     * Position in view pixels from which the next move is measured; both touch methods update it.
     */
    private float mLastX;
    private float mLastY;
    /**
     * True once the gesture belongs to this view rather than to the child; onInterceptTouchEvent
     * returns it.
     */
    private boolean mDragging;

    public TwoDScrollView(Context context) {
        super(context);
        init(context);
    }

    public TwoDScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TwoDScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mScroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        // Wraps the settable listener, so the detector is created once here while the listener may
        // be set, replaced or cleared later.
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Without a listener the pinch is still accepted, so isInProgress stays true and a
                // two-finger gesture neither scrolls nor flings.
                return mScaleListener == null || mScaleListener.onScaleBegin(detector);
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Returning false when no listener is set makes the detector keep measuring the
                // scale factor from the last accepted event.
                return mScaleListener != null && mScaleListener.onScale(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (mScaleListener != null) {
                    mScaleListener.onScaleEnd(detector);
                }
            }
        });
    }

    public void setOnScaleGestureListener(ScaleGestureDetector.OnScaleGestureListener listener) {
        mScaleListener = listener;
    }

    /**
     * After the child was scaled by zoomRatio, centres the view on the child point (x, y) of the
     * old scale, which now lies at (x * zoomRatio, y * zoomRatio). The child takes its new size
     * only at the next layout, so the position is not clamped here; onLayout clamps it.
     */
    public void scaleScrollPosition(int x, int y, float zoomRatio) {
        // Example: x = 100, y = 50, zoomRatio = 2 in a 400 by 300 view give (0, -50);
        // super.scrollTo skips the clamping override, so the negative y stays until onLayout sets
        // it to 0.
        super.scrollTo((int) (x * zoomRatio) - getWidth() / 2, (int) (y * zoomRatio) - getHeight() / 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The child reads this size while it is measured (ZoomView fits itself into it).
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void measureChildWithMargins(View child, int widthSpec, int widthUsed, int heightSpec, int heightUsed) {
        // UNSPECIFIED in both directions lets the child take its full size, however much larger
        // than this view; margins and used space are ignored.
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The child may have shrunk, or a scroll was set before it grew.
        scrollTo(getScrollX(), getScrollY());
    }

    /**
     * Farthest scroll is the child width minus this view's width, never below 0: a 1200 px child
     * in a 400 px view gives 800, and a narrower child gives 0.
     */
    private int maxScrollX() {
        return getChildCount() > 0 ? Math.max(0, getChildAt(0).getWidth() - getWidth()) : 0;
    }

    private int maxScrollY() {
        return getChildCount() > 0 ? Math.max(0, getChildAt(0).getHeight() - getHeight()) : 0;
    }

    @Override
    public void scrollTo(int x, int y) {
        // Keeps each axis within 0..max; scrollBy, the fling steps in computeScroll and onLayout
        // all end here.
        super.scrollTo(Math.max(0, Math.min(x, maxScrollX())), Math.max(0, Math.min(y, maxScrollY())));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Fed here as well as in onTouchEvent, so a pinch is tracked from its first event even
        // while the child still receives the touches.
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                // A touch during a running fling is taken at once and stops the fling, so the
                // child gets no tap from it.
                mDragging = !mScroller.isFinished();
                mScroller.abortAnimation();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger takes the gesture, so the pinch is handled here.
                mDragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Resetting the last position when the slop is passed makes the first scroll step
                // start from here, with no jump by the slop distance.
                if (Math.abs(event.getX() - mLastX) > mTouchSlop || Math.abs(event.getY() - mLastY) > mTouchSlop) {
                    mDragging = true;
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.abortAnimation();
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only whole pixels are scrolled; the rest of the move carries over to the next.
                int dx = (int) (mLastX - event.getX());
                int dy = (int) (mLastY - event.getY());
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    scrollBy(dx, dy);
                }
                // Example: last x 100.0 and event x 96.6 give dx = 3, so mLastX becomes 97.0 and
                // the 0.4 px left over counts at the next move; this update also runs during a
                // pinch, so scrolling after it starts without a jump.
                mLastX -= dx;
                mLastY -= dy;
                break;
            case MotionEvent.ACTION_UP:
                // Velocity in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);
                int vx = (int) mVelocityTracker.getXVelocity();
                int vy = (int) mVelocityTracker.getYVelocity();
                if (!mScaleDetector.isInProgress() && Math.max(Math.abs(vx), Math.abs(vy)) > mMinFlingVelocity) {
                    // Velocities are negated because the content moves with the finger while the
                    // scroll position moves the other way; the fling stays within 0..max.
                    mScroller.fling(getScrollX(), getScrollY(), -vx, -vy, 0, maxScrollX(), 0, maxScrollY());
                    // Schedules computeScroll for the next frame.
                    postInvalidateOnAnimation();
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger continues from its own position.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(remaining);
                mLastY = event.getY(remaining);
                break;
        }
        // Always true, so this view keeps receiving the rest of a gesture once it has it.
        return true;
    }

    @Override
    public void computeScroll() {
        // While the fling runs, each frame moves to its current point and requests another frame;
        // scrollTo keeps that point within range.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }
}
