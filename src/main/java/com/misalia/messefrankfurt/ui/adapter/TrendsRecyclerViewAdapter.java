/*
 * Shows trend categories as cards with a title and a title image, the image fetched by URL through
 * the TrendLoader with the hosting Activity. Tapping a card passes its Trends.Category to the
 * IListContent click listener. Both the loader and the listener are optional: without a loader
 * cards show no image, and without a listener taps do nothing.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.manager.TrendLoader;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Trends;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display trend categories.
 */
public class TrendsRecyclerViewAdapter extends RecyclerView.Adapter<TrendsRecyclerViewAdapter.ViewHolder> {

    /**
     * Held as passed, so changes the owner makes appear only after a notify call on this adapter.
     */
    private final List<Trends.Category> mValues;
    private final IListContent.OnClickListener mListener;
    private final TrendLoader mImageLoader;
    private final Activity mContext;

    public TrendsRecyclerViewAdapter(Activity context, List<Trends.Category> items,
                                     TrendLoader imageLoader, IListContent.OnClickListener listener) {
        mValues = items;
        mListener = listener;
        mContext = context;
        mImageLoader = imageLoader;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_trends_card_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Trends.Category item = mValues.get(position);
        // Null categories skip all binding, including the click handler.
        if (item != null) {
            String title = item.getDisplayTitle();
            // A missing or empty title leaves the TextView's existing text unchanged rather than
            // clearing it.
            if (title!=null && !title.isEmpty()) {
                holder.mTitleView.setText(item.getDisplayTitle());
            }

            String url = item.getTitleImage();
            if (url!=null && !url.isEmpty()) {
                // Loading an image needs both a non-empty URL and a loader.
                if (mImageLoader != null) {
                    mImageLoader.loadImageInto(mContext, url, holder.mImage);
                }
            }

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onListContentClick(item);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up the card root, image and title views once per holder, so binding reuses them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImage;
        public final TextView mTitleView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImage = (ImageView) view.findViewById(R.id.titleImage);
            mTitleView = (TextView) view.findViewById(R.id.title);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTitleView.getText() + "'";
        }
    }
}
