/*
 * ItemTouchHelper callback that turns long-press drags and swipes on RecyclerView rows into calls
 * on an adapter interface. The allowed drag and swipe directions are fixed at construction and
 * apply to every row. While a row is being swiped, it is drawn moving sideways and fading out.
 */
package com.misalia.messefrankfurt.helper;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {

    /**
     * Aliases for the ItemTouchHelper direction flags, to be combined with | in the constructor,
     * e.g. MOVE_LEFT | MOVE_RIGHT for horizontal swipes; LEFT and RIGHT map to START and END, so
     * they swap in right-to-left layouts.
     */
    public static int MOVE_UP = ItemTouchHelper.UP;
    public static int MOVE_DOWN = ItemTouchHelper.DOWN;
    public static int MOVE_LEFT = ItemTouchHelper.START;
    public static int MOVE_RIGHT = ItemTouchHelper.END;

    private final ItemTouchHelperAdapter mAdapter;

    private final int dragFlags;
    private final int swipeFlags;

    /**
     * Takes swipe flags before drag flags, the reverse of the order makeMovementFlags expects.
     */
    public ItemTouchHelperCallback(ItemTouchHelperAdapter adapter, int allowedSwipeFlags, int allowedDragFlags) {
        mAdapter = adapter;
        swipeFlags = allowedSwipeFlags;
        dragFlags = allowedDragFlags;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // The adapter moves its data and returns whether the move happened, which tells
        // ItemTouchHelper whether to go on with the drag.
        return mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The swipe direction is ignored; any allowed swipe dismisses the item at its current
        // adapter position.
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fade out the view as it is swiped out of the parent's bounds
            final float alpha = 1 - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            // The translation is set here because the default drawing is skipped while swiping.
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    /**
     * Implemented by the list's adapter, which owns the data and must update it and notify the
     * RecyclerView.
     */
    public interface ItemTouchHelperAdapter {

        /**
         * Called when an item is dismissed.
         */
        void onItemDismiss(int position);

        /**
         * Called when two items are swapped with a drag and drop operation.
         */
        boolean onItemMove(int fromPosition, int toPosition);
    }
}
