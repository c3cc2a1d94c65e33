/*
 * Shows the chosen filters as tags, each with a delete button. A delete click is only passed on to
 * the registered OnDeleteFilterListener; the list itself changes only when removeItem or clear is
 * called. The adapter keeps the caller's list and changes it in place, so removals also show up in
 * that list.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.FilterItem;

import java.util.List;

public class FilterRecyclerAdapter extends RecyclerView.Adapter {

    private final List<FilterItem> mValues;

    private class ViewHolder extends RecyclerView.ViewHolder {
        public TextView filterName;
        public ImageView deleteButton;

        public ViewHolder(final View v) {
            super(v);
            filterName = v.findViewById(R.id.filter_name);
            deleteButton = v.findViewById(R.id.delete_button);
        }
    }

    public FilterRecyclerAdapter(final List<FilterItem> items) {
        this.mValues = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View v = (LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.list_item_filter_tag, parent, false));
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        final FilterItem item = mValues.get(position);

        ViewHolder castedHolder = (ViewHolder) holder;

        castedHolder.filterName.setText(item.getDisplayName());
        // The lambda captures the bound item, so deleting targets that item rather than a position
        // that may shift after other removals.
        castedHolder.deleteButton.setOnClickListener(v -> onDeleteFilter(item));
    }

    private void onDeleteFilter(final FilterItem item) {
        // With no listener set, delete clicks do nothing.
        if (this.listener != null) {
            listener.onDeleteFilter(item);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public void removeItem(final FilterItem item) {
        if (item != null) {
            // indexOf uses equality, so the first matching entry is removed; notifying with that
            // index lets RecyclerView animate just that row.
            int pos = mValues.indexOf(item);

            if (pos >= 0) {
                mValues.remove(pos);
                notifyItemRemoved(pos);
            }
        }
    }

    public void clear() {
        // Empties the caller's list as well; a full refresh is signalled because every row is
        // gone.
        mValues.clear();
        notifyDataSetChanged();
    }

    private FilterRecyclerAdapter.OnDeleteFilterListener listener;

    public interface OnDeleteFilterListener {
        void onDeleteFilter(final FilterItem item);
    }

    public void setOnDeleteFilterListener(FilterRecyclerAdapter.OnDeleteFilterListener listener) {
        this.listener = listener;
    }
}
