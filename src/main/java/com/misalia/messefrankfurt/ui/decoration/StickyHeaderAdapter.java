package com.misalia.messefrankfurt.ui.decoration;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An adapter whose rows are grouped under headers drawn by StickyHeaderDecoration.
 */
public interface StickyHeaderAdapter<T extends RecyclerView.ViewHolder> {

    /**
     * @return the id of the header above the row at position; rows with the same id share one
     * header, -1 means the row has no header.
     */
    long getHeaderId(int position);

    T onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(T holder, int position);

    /**
     * @return false to draw no headers at all.
     */
    boolean hasHeaders();
}
