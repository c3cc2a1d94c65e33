/*
 * Base adapter that can cap the number of rows shown, with 0 meaning no cap; the cap works only
 * where a subclass's getItemCount uses getMaxItemCount.
 */
package com.misalia.messefrankfurt.ui.adapter;

import androidx.recyclerview.widget.RecyclerView;

@SuppressWarnings("unused")
public abstract class AbstractRecyclerViewAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    public static final int SHOW_ALL_ITEMS = 0;

    private int mMaxItemCount = SHOW_ALL_ITEMS;

    public int getMaxItemCount(int itemCount) {
        int maxItemCount = itemCount;

        if (mMaxItemCount != SHOW_ALL_ITEMS) {
            maxItemCount = Math.min(itemCount, mMaxItemCount);
        }
        return maxItemCount;
    }

    public void setMaxItemCount(int maxItemCount) {
        int count = getItemCount();
        mMaxItemCount = maxItemCount;
        int updateCount = getItemCount();

        // Only the changed tail is notified: going from 10 rows to a cap of 3 removes 7 rows
        // starting at position 3.
        if (count > updateCount) {
            notifyItemRangeRemoved(updateCount, count - updateCount);
        } else if (updateCount > count) {
            notifyItemRangeInserted(count, updateCount - count);
        }
    }
}
