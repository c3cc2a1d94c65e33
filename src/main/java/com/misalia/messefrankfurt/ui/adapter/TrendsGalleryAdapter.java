/*
 * Shows trend images as square tiles, each loaded from its file URL through the TrendLoader with
 * the hosting Activity. A tap passes the tapped Trends.Image to the IListContent click listener.
 * getItemPosition lets callers find where a given item sits in the held list.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.manager.TrendLoader;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Trends;
import com.misalia.messefrankfurt.widget.ImageSquareLayout;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display trend images.
 */
public class TrendsGalleryAdapter extends RecyclerView.Adapter<TrendsGalleryAdapter.ViewHolder> {

    private final List<Trends.Image> mValues;
    private final IListContent.OnClickListener mListener;
    private final Activity mContext;
    private final TrendLoader mTrendLoader;

    public TrendsGalleryAdapter(Activity context, List<Trends.Image> values, TrendLoader imageLoader, IListContent.OnClickListener listener) {
        mValues = values;
        mTrendLoader = imageLoader;
        mListener = listener;
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ImageSquareLayout view = (ImageSquareLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_photo, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Trends.Image item = mValues.get(position);
        // Null entries get neither an image load nor a click handler.
        if (item != null) {

            String url = item.getFile();
            // A missing or empty file URL skips loading.
            if (url != null && !url.isEmpty()) {
                mTrendLoader.loadImageInto(mContext, url, holder.mView);
            }

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is optional; without one, taps do nothing.
                    if (mListener != null) {
                        mListener.onListContentClick(item);
                    }
                }
            });
        }
    }

    /**
     * Uses the list's equals-based indexOf, so it returns the index of the first equal entry, or
     * -1 if there is none.
     */
    public int getItemPosition(IListContent item) {
        return mValues.indexOf(item);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * The square tile is both the whole item view and the image load target.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageSquareLayout mView;

        public ViewHolder(ImageSquareLayout view) {
            super(view);
            mView = view;
        }
    }
}
