/*
 * Lists trend category links as text rows showing each link's display title. Tapping a row hands
 * that Trends.Links object to the IListContent click listener, so the hosting screen decides what
 * to open.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Trends;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display the trend category links
 */
public class TrendsLinksAdapter extends RecyclerView.Adapter<TrendsLinksAdapter.ViewHolder> {

    /**
     * Held as passed, so changes the owner makes to the list appear only after a notify call on
     * this adapter.
     */
    private final List<Trends.Links> mLinks;
    private final IListContent.OnClickListener mListener;

    /**
     *
     * @param links - Trend category links to display
     * @param listener - the list click listener
     */
    public TrendsLinksAdapter(List<Trends.Links> links, IListContent.OnClickListener listener) {
        mLinks = links;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_trends_link, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Trends.Links link = mLinks.get(position);
        // Null entries get no title and no click handler.
        if (link != null) {
            String name = link.getDisplayTitle();
            holder.mName.setText(name);

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps do nothing when no listener was given.
                    if (mListener != null) {
                        mListener.onListContentClick(link);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mLinks.size();
    }

    /**
     * Keeps the whole row for the click handler and the title TextView found by id.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        private final TextView mName;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mName = (TextView) view.findViewById(R.id.trends_link_name);
        }
    }
}
