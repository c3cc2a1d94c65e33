/*
 * getItemOffsets leaves a gap the height of the header above each group's first row. onDrawOver
 * walks the visible rows in layout order and draws a header into each gap; the header of the
 * topmost row is clamped to the list top and pushed up by the next group through pushedTop.
 * getHeader builds and measures holders for both passes from mHeaderCache.
 */
package com.misalia.messefrankfurt.ui.decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws a header above the first row of each group of a StickyHeaderAdapter and keeps the
 * header of the topmost group stuck to the top of the list until the next header pushes it out.
 * One header holder is created and bound per header id and cached until clearHeaderCache.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    private static final long NO_HEADER_ID = -1L;

    private final StickyHeaderAdapter mAdapter;
    // Keyed by header id. A holder is bound only once, with the position that first asked for it,
    // so after the header data changes clearHeaderCache must be called to rebind.
    private final Map<Long, RecyclerView.ViewHolder> mHeaderCache = new HashMap<>();

    public StickyHeaderDecoration(StickyHeaderAdapter adapter) {
        mAdapter = adapter;
    }

    public void clearHeaderCache() {
        mHeaderCache.clear();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Only a group's first row gets the gap, and its header is drawn into that gap.
        if (position != RecyclerView.NO_POSITION && hasHeader(position) && isFirstOfGroup(position)) {
            outRect.set(0, getHeader(parent, position).itemView.getHeight(), 0, 0);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Compared with the last drawn id only, so consecutive visible rows of one group draw
        // their header once per frame.
        long previousId = NO_HEADER_ID;
        for (int layoutPos = 0; layoutPos < parent.getChildCount(); layoutPos++) {
            View child = parent.getChildAt(layoutPos);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || !hasHeader(position)) {
                continue;
            }
            long headerId = mAdapter.getHeaderId(position);
            if (headerId == previousId) {
                continue;
            }
            previousId = headerId;
            View header = getHeader(parent, position).itemView;
            // getY includes translation, so headers follow rows during item animations.
            int top = (int) child.getY() - header.getHeight();
            if (layoutPos == 0) {
                // For the topmost row, the header sticks at 0 until pushed. For example, a row at
                // y -30 with a 60 px header gives -90, raised to 0. If the next group's first row
                // is at y 100 under its own 60 px header, pushedTop returns 100 - 60 - 60 = -20,
                // and min gives -20, so the stuck header slides up 20 px.
                top = Math.min(Math.max(0, top), pushedTop(parent, headerId, header.getHeight()));
            }
            canvas.save();
            canvas.translate(parent.getPaddingLeft(), top);
            header.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * The stuck header moves up when the next group's header reaches its bottom edge.
     */
    private int pushedTop(RecyclerView parent, long currentId, int headerHeight) {
        // Starts at the second visible child and stops at the first row with a different header
        // id. With none found it returns Integer.MAX_VALUE, so the min above keeps the clamped
        // top.
        for (int i = 1; i < parent.getChildCount(); i++) {
            View next = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(next);
            if (position != RecyclerView.NO_POSITION && hasHeader(position) && mAdapter.getHeaderId(position) != currentId) {
                int nextHeaderTop = (int) next.getY() - getHeader(parent, position).itemView.getHeight();
                return nextHeaderTop - headerHeight;
            }
        }
        return Integer.MAX_VALUE;
    }

    private boolean hasHeader(int position) {
        // When hasHeaders is false, no row has a header, so no gaps and no drawing result.
        return mAdapter.hasHeaders() && mAdapter.getHeaderId(position) != NO_HEADER_ID;
    }

    private boolean isFirstOfGroup(int position) {
        // Position 0 always starts a group; any other row starts one when its id differs from the
        // row before it.
        return position == 0 || mAdapter.getHeaderId(position - 1) != mAdapter.getHeaderId(position);
    }

    private RecyclerView.ViewHolder getHeader(RecyclerView parent, int position) {
        long key = mAdapter.getHeaderId(position);
        RecyclerView.ViewHolder holder = mHeaderCache.get(key);
        if (holder == null) {
            holder = mAdapter.onCreateHeaderViewHolder(parent);
            mAdapter.onBindHeaderViewHolder(holder, position);
            mHeaderCache.put(key, holder);
        }
        View header = holder.itemView;
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        if (header.getWidth() != width || header.isLayoutRequested()) {
            // Measured again whenever the list width changes (it is 0 before the first layout).
            header.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Laid out at the origin; onDrawOver translates the canvas instead of moving the view.
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        }
        return holder;
    }
}
