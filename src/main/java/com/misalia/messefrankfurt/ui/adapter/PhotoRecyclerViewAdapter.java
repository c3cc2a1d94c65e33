/*
 * Shows photos named by string as square tiles loaded from local image files, with an optional
 * trailing add-photo tile. Clicks report the photo name, or null for the add tile. The list given
 * to the constructor is kept and changed in place by removeItem and clear.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.utils.FileUtils;
import com.misalia.messefrankfurt.widget.ImageSquareLayout;

import java.io.File;
import java.util.List;

public class PhotoRecyclerViewAdapter extends RecyclerView.Adapter {

    private final List<String> mValues;
    private final OnPhotoClickedListener mListener;

    private final MesseFrankfurtApp mApplication;
    /**
     * Adds one extra position for the add tile; setShowAddPhoto does not notify, so the caller
     * must refresh the list after changing it.
     */
    private boolean showAddPhoto = false;

    public PhotoRecyclerViewAdapter(MesseFrankfurtApp application, List<String> items, OnPhotoClickedListener listener) {
        mApplication = application;
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ImageSquareLayout view = (ImageSquareLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_photo, parent, false);
        return new ViewHolder(view);
}

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ImageView image = ((PhotoRecyclerViewAdapter.ViewHolder)holder).image;

        final String item;

        // Positions past the list are the add tile, e.g. three photos with the add tile shown give
        // a count of 4 and position 3 is the tile.
        if(position < mValues.size()) {
            item = mValues.get(position);
            // Restores the layout's scale type, because a recycled add tile would otherwise keep
            // CENTER for a photo.
            image.setScaleType(((PhotoRecyclerViewAdapter.ViewHolder)holder).defaultScaleType);
            File file = FileUtils.getImageFile(mApplication.getApplicationContext(), item);
            mApplication.loadFileImageInto(file, image);
        } else {
            item = null;

            // trailing "add photo" slot
            image.setImageResource(R.drawable.ic_exhibitor_addphoto);
            image.setScaleType(ImageView.ScaleType.CENTER);
        }

        // item is null for the add tile, which is how the listener tells it from a photo.
        image.setOnClickListener(v -> {
            if(null != mListener) {
                mListener.onPhotoClicked(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size() + (showAddPhoto ? 1 : 0);
    }

    public void setShowAddPhoto(boolean showAddPhoto) {
        this.showAddPhoto = showAddPhoto;
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        public ImageSquareLayout image;
        public final ImageView.ScaleType defaultScaleType;

        public ViewHolder(ImageSquareLayout view) {
            super(view);

            image = view;
            // Taken straight from the inflated layout, before any binding changes it.
            defaultScaleType = view.getScaleType();
        }
    }

    public interface OnPhotoClickedListener {
        void onPhotoClicked(String photo);
    }

    public void removeItem(String item) {
        if(item != null) {
            // Removes the first equal entry and notifies that same position so the view animates
            // the right tile; a null or absent name changes nothing.
            int pos = mValues.indexOf(item);
            if(pos >= 0) {
                mValues.remove(pos);
                notifyItemRemoved(pos);
            }
        }
    }

    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }
}
