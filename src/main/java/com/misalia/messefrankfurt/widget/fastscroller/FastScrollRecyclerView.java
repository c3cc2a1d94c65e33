/*
 * Draws the thumb over the list in draw and handles its touches in dispatchTouchEvent, before the
 * list or the pull-to-refresh handling sees them. thumbTop maps the list's scroll offset to the
 * thumb's top edge, and scrollToFraction maps a finger position back to an adapter position.
 * mDragging is set by a down on the thumb and cleared by up, cancel, a hidden thumb or reorder
 * mode; while it is set, the thumb is wider and the section bubble shows. Every size is a dp count
 * multiplied by the display density.
 */
package com.misalia.messefrankfurt.widget.fastscroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.misalia.messefrankfurt.widget.PullToRefreshRecyclerview;

/**
 * A pull-to-refresh list with a draggable scroll thumb at its right edge. While the thumb is
 * dragged, a bubble beside it shows the section name of the top row (when the adapter is a
 * SectionedAdapter). In reorder mode the thumb is neither drawn nor touchable, so it does not
 * fight the drag-and-drop of the rows.
 */
public class FastScrollRecyclerView extends PullToRefreshRecyclerview {

    public interface SectionedAdapter {
        String getSectionName(int position);
    }

    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPopupPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    /**
     * Pixels per dp, multiplied into each size below.
     */
    private float mDensity;
    private boolean mReorderMode;
    private boolean mDragging;

    public FastScrollRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
        mThumbPaint.setColor(Color.GRAY);
        mPopupPaint.setColor(Color.GRAY);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(28 * mDensity);
    }

    public void setPopupBgColor(int color) {
        mPopupPaint.setColor(color);
        invalidate();
    }

    public void setThumbColor(int color) {
        mThumbPaint.setColor(color);
        invalidate();
    }

    /**
     * Clears any thumb drag, so a drag begun before reorder mode cannot resume after it.
     */
    public void setReorderModeEnabled(boolean enabled) {
        mReorderMode = enabled;
        mDragging = false;
        invalidate();
    }

    private boolean isThumbShown() {
        // Shown only when the content is taller than the visible part, so the list can scroll.
        return !mReorderMode && getAdapter() != null && computeVerticalScrollRange() > computeVerticalScrollExtent();
    }

    private float thumbHeight() {
        return 48 * mDensity;
    }

    /**
     * Example: range 2000, extent 500 and offset 750 give a fraction of 0.5, and in a 500 px view
     * with a 48 px thumb the top is 0.5 × 452 = 226; clamping keeps the thumb on its track during
     * overscroll.
     */
    private float thumbTop() {
        int scrollable = computeVerticalScrollRange() - computeVerticalScrollExtent();
        float fraction = scrollable > 0 ? (float) computeVerticalScrollOffset() / scrollable : 0;
        return Math.min(1, Math.max(0, fraction)) * (getHeight() - thumbHeight());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A hidden thumb ends any drag, and the events go straight to the list.
        if (!isThumbShown()) {
            mDragging = false;
            return super.dispatchTouchEvent(event);
        }
        float top = thumbTop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The touch area is wider and a little taller than the drawn thumb.
                mDragging = event.getX() > getWidth() - 24 * mDensity
                        && event.getY() > top - 8 * mDensity && event.getY() < top + thumbHeight() + 8 * mDensity;
                if (mDragging) {
                    // Stops a running fling, so the list follows only the finger.
                    stopScroll();
                    invalidate();
                    // Consuming the down keeps the rows and pull-to-refresh from starting a
                    // gesture of their own.
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    // Subtracting half the thumb puts its centre under the finger: y = 250 in a
                    // 500 px view with a 48 px thumb gives 226 / 452 = 0.5.
                    scrollToFraction((event.getY() - thumbHeight() / 2) / (getHeight() - thumbHeight()));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    invalidate();
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    private void scrollToFraction(float fraction) {
        int count = getAdapter().getItemCount();
        // Example: 101 items and fraction 0.5 give position 50; clamping sends a finger above or
        // below the list to the first or last item.
        int position = Math.round(Math.min(1, Math.max(0, fraction)) * (count - 1));
        if (getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            scrollToPosition(position);
        }
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!isThumbShown()) {
            return;
        }
        float top = thumbTop();
        // The thumb doubles its width while dragged, and a corner radius of half the width rounds
        // its ends.
        float width = (mDragging ? 8 : 4) * mDensity;
        mRect.set(getWidth() - width, top, getWidth(), top + thumbHeight());
        canvas.drawRoundRect(mRect, width / 2, width / 2, mThumbPaint);

        if (mDragging && getAdapter() instanceof SectionedAdapter && getChildCount() > 0) {
            // The first child is the top row on screen, whose section the bubble shows.
            int position = getChildAdapterPosition(getChildAt(0));
            String section = position != NO_POSITION ? ((SectionedAdapter) getAdapter()).getSectionName(position) : null;
            if (!TextUtils.isEmpty(section)) {
                float size = 72 * mDensity;
                float textWidth = mTextPaint.measureText(section) + 24 * mDensity;
                // At least 72 dp wide, and wider when the text plus 24 dp of padding needs it.
                float popupWidth = Math.max(size, textWidth);
                float right = getWidth() - 16 * mDensity;
                // The bubble's bottom lines up with the thumb's bottom, but the bubble never rises
                // above the view's top edge.
                float popupTop = Math.max(0, top + thumbHeight() - size);
                mRect.set(right - popupWidth, popupTop, right, popupTop + size);
                canvas.drawRoundRect(mRect, size / 2, size / 2, mPopupPaint);
                // Subtracting half of ascent plus descent centres the glyphs vertically on the
                // bubble's middle.
                canvas.drawText(section, mRect.centerX(), mRect.centerY() - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
            }
        }
    }
}
