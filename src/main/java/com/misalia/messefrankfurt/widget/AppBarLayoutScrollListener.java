/*
 * Turns an AppBarLayout's collapse offset into two factors for an AppBarListener: an alpha rising
 * from 0 when fully expanded toward 1 as the bar scrolls away, and a text-size factor one fifth of
 * that. onOffsetChanged negates the offset, divides it by the bar height and forwards both values,
 * but only when a listener was supplied.
 */
package com.misalia.messefrankfurt.widget;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Used for AppBar transitions.
 */
public class AppBarLayoutScrollListener implements AppBarLayout.OnOffsetChangedListener  {

    private final AppBarListener mListener;

    public AppBarLayoutScrollListener(AppBarListener listener) {
        mListener = listener;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int height = appBarLayout.getHeight();
        int offset = verticalOffset * -1; // The reported offset is negative while collapsing
        if (null != mListener) {
            mListener.onAlphaChanged(getAlpha(height, offset));
            mListener.onTextSizeChanged(getTextSizeforActionBar(height, offset));
        }
    }

    private float getAlpha(int totalHeight, int currentHeight) {
        // Fraction of the bar height scrolled away; a height of 200 and an offset of 50 give 0.25.
        return (float) currentHeight / totalHeight;
    }

    private float getTextSizeforActionBar(int totalHeight, int currentHeight) {
        // Same ratio scaled by 0.2, so an offset of 50 out of 200 gives 0.05.
        return currentHeight * 0.2f / totalHeight; // Can go from 0.0 to 0.2f
    }

    public interface AppBarListener {
        void onAlphaChanged(float alpha);
        void onTextSizeChanged(float sizeFactor);
    }
}
