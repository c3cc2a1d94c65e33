/*
 * A single footer holder is created lazily through the adapter's onCreateHeaderViewHolder, given
 * the download label, and measured to the list's inner width. getItemOffsets adds the footer's
 * height below the last row, so that row can scroll clear of the footer. onDrawOver paints the
 * footer on top of the rows and records its bounds. getTop and getBottom return 0 until the first
 * draw.
 */
package com.misalia.messefrankfurt.ui.decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.ui.adapter.ListContentFooterViewAdapter;

/**
 * A footer pinned to the bottom of the list, its bottom edge at offset (the list's visible
 * height). getTop and getBottom give its bounds, so taps inside it can be told apart.
 */
public class StickyFooterDecoration extends RecyclerView.ItemDecoration {

    private final ListContentFooterViewAdapter mAdapter;
    private final int mOffset;
    private ListContentFooterViewAdapter.StickyFooterViewHolder mFooter;
    private int mTop;
    private int mBottom;

    public StickyFooterDecoration(ListContentFooterViewAdapter adapter, int offset) {
        mAdapter = adapter;
        mOffset = offset;
    }

    public int getTop() {
        return mTop;
    }

    public int getBottom() {
        return mBottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Views being removed report NO_POSITION and get no extra space.
        boolean last = position != RecyclerView.NO_POSITION && position == mAdapter.getItemCount() - 1;
        outRect.set(0, 0, 0, last ? getFooter(parent).itemView.getHeight() : 0);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // With no items nothing is drawn, and getTop and getBottom keep their previous values.
        if (mAdapter.getItemCount() == 0) {
            return;
        }
        View footer = getFooter(parent).itemView;
        // An offset of 0 or less falls back to the list's height. For example, offset 0, height
        // 1200 and bottom padding 40 give a bottom of 1160; with a footer 100 px tall, the top is
        // 1060.
        mBottom = (mOffset > 0 ? mOffset : parent.getHeight()) - parent.getPaddingBottom();
        mTop = mBottom - footer.getHeight();
        canvas.save();
        canvas.translate(parent.getPaddingLeft(), mTop);
        footer.draw(canvas);
        canvas.restore();
    }

    private ListContentFooterViewAdapter.StickyFooterViewHolder getFooter(RecyclerView parent) {
        if (mFooter == null) {
            mFooter = mAdapter.onCreateHeaderViewHolder(parent);
            mFooter.setButtonText(parent.getContext().getString(R.string.audio_guide_download));
            mFooter.setButtonAlpha(1);
        }
        View footer = mFooter.itemView;
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        // The footer is measured again only when the list width changes or it asks for layout; its
        // height is left unconstrained so it wraps its content.
        if (footer.getWidth() != width || footer.isLayoutRequested()) {
            footer.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Laid out at the origin; onDrawOver moves the canvas to the footer's place instead of
            // moving the view.
            footer.layout(0, 0, footer.getMeasuredWidth(), footer.getMeasuredHeight());
        }
        return mFooter;
    }
}
