/*
 * Consumes taps and touch-downs that land strictly inside the vertical band between the
 * decoration's getTop() and getBottom(), for example a footer spanning y 900 to 1000. The three
 * callbacks use the same test: inside the band they return true, and outside it they defer to the
 * default listener, which returns false. Points exactly on either edge count as outside. With a
 * null decoration, nothing is consumed.
 */
package com.misalia.messefrankfurt.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.misalia.messefrankfurt.ui.decoration.StickyFooterDecoration;

public class RecyclerViewGestureDetector extends GestureDetector.SimpleOnGestureListener {

    private final StickyFooterDecoration mDecor;

    public RecyclerViewGestureDetector(StickyFooterDecoration decor) {
        mDecor = decor;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        float y = event.getY();
        if (mDecor != null) {
            int top = mDecor.getTop();
            if (y < mDecor.getBottom() && y > top)
                return true;
        }
        return super.onSingleTapConfirmed(event);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        float y = event.getY();
        if (mDecor != null) {
            int top = mDecor.getTop();
            if (y < mDecor.getBottom() && y > top) {
                return true;
            }
        }
        return super.onDown(event);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        float y = event.getY();
        if (mDecor != null) {
            int top = mDecor.getTop();
            if (y < mDecor.getBottom() && y > top) {
                return true;
            }
        }
        return super.onSingleTapUp(event);

    }
}
