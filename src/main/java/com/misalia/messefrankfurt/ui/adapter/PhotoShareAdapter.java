/*
 * Shows the user's photos as a list they can tap to select or deselect for sharing. The selection
 * flag lives on each SharePhotoItem in the list passed in. Binding loads each image file through
 * the application's loader and, once the image is ready, shrinks selected photos so the checkbox
 * area stays clear. A tap flips the item's flag, recolours the checkbox, animates the size change
 * and notifies the listener. getSpaceX, getSpaceY and getScale turn the checkbox's margins and
 * size into the scale factor used both in the load callback and in the tap animation.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.SharePhotoItem;
import com.misalia.messefrankfurt.utils.FileUtils;
import com.misalia.messefrankfurt.widget.SharePhotoLayout;

import java.io.File;
import java.util.ArrayList;

public class PhotoShareAdapter extends RecyclerView.Adapter<PhotoShareAdapter.ViewHolder> {

    private final MesseFrankfurtApp mApplication;
    /**
     * Held by reference rather than copied, so selection flags set here are visible to whoever
     * passed the list in.
     */
    private final ArrayList<SharePhotoItem> mPhotos;
    private final int mHighlightColor;
    /**
     * The highlight colour is used twice: raw as the row background, and wrapped in a SRC_ATOP
     * filter that tints the checkbox icon only where it has pixels.
     */
    private final ColorFilter mHighlightColorFilter;
    private final SharePhotoSelectionListener mListener;

    public PhotoShareAdapter(MesseFrankfurtApp application,
                             ArrayList<SharePhotoItem> photos,
                             int highlightColor,
                             SharePhotoSelectionListener listener) {
        mApplication = application;
        mPhotos = photos;
        mHighlightColor = highlightColor;
        mHighlightColorFilter =
                new PorterDuffColorFilter(mHighlightColor, PorterDuff.Mode.SRC_ATOP);
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout layout = (FrameLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_share_photo, parent, false);
        return new ViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final SharePhotoItem sharePhoto = mPhotos.get(position);
        String photo = sharePhoto.getPhoto();
        // Items whose photo name is empty get no image, checkbox state or click handler.
        if (position < getItemCount() && !TextUtils.isEmpty(photo)) {
            File imageFile = FileUtils.getImageFile(mApplication.getApplicationContext(), photo);
            mApplication.loadFileImageInto(imageFile, holder.photo, new RequestListener() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                    // Returning false lets Glide carry on with its normal failure handling.
                    return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                    // The background gets the highlight colour at alpha 100 out of 255, so it
                    // shows faintly around the photo.
                    holder.itemView.setBackgroundColor(mHighlightColor);
                    holder.itemView.getBackground().setAlpha(100);

                    // Selected photos are scaled from the bitmap's pixel size, not the view size.
                    // For example, a 400 px wide bitmap with 60 px of checkbox space gives 340/400
                    // = 0.85. Resources that are not BitmapDrawables keep their current scale.
                    if (sharePhoto.isSelected()) {
                        if (resource instanceof BitmapDrawable) {
                            holder.photo.setScaleX(getScale(((BitmapDrawable) resource).getBitmap().getWidth(), getSpaceX(holder.checkbox), true));
                            holder.photo.setScaleY(getScale(((BitmapDrawable) resource).getBitmap().getHeight(), getSpaceY(holder.checkbox), true));
                        }
                    } else {
                        // Unselected photos go back to full size, which clears a scale left from
                        // an earlier selection in a recycled holder.
                        holder.photo.setScaleX(1);
                        holder.photo.setScaleY(1);
                    }

                    // Returning false lets Glide still put the resource into the view.
                    return false;
                }
            });
            holder.checkbox.setImageResource(R.drawable.ic_list_radio);

            holder.checkbox.setActivated(sharePhoto.isSelected());
            holder.checkbox.setColorFilter(sharePhoto.isSelected()?mHighlightColorFilter:null);

            // The model item is toggled first, so the checkbox, the animation and the listener all
            // read the new state.
            holder.itemView.setOnClickListener(view -> {
                sharePhoto.setSelected(!sharePhoto.isSelected());
                holder.checkbox.setActivated(sharePhoto.isSelected());
                holder.checkbox.setColorFilter(sharePhoto.isSelected()?mHighlightColorFilter:null);
                animateSelectionChange(sharePhoto, holder.photo, holder.checkbox);
                if (mListener != null) {
                    // onPhotoSelectionChanged fires on every toggle. onPhotoSelected fires only
                    // when the item became selected, and receives the position captured when the
                    // row was bound.
                    mListener.onPhotoSelectionChanged();
                    if (sharePhoto.isSelected()) {
                        mListener.onPhotoSelected(position);
                    }
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return mPhotos != null ? mPhotos.size() : 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        SharePhotoLayout photo;
        ImageView checkbox;

        ViewHolder(FrameLayout view) {
            super(view);
            photo = view.findViewById(R.id.photo);
            checkbox = view.findViewById(R.id.checkbox);
        }
    }

    /**
     * Plays a 100 ms scale animation pivoted at half the parent's size, then writes the end scale
     * into the view's scale properties. This is needed because the animation's transform is not
     * kept after it finishes.
     */
    private void animateSelectionChange(SharePhotoItem sharePhotoItem, final View target, View checkbox) {
        // When selecting, the photo shrinks from 1 to the down-scale and stays there. For example,
        // a width of 200 with 40 of space gives 0.8.
        if (sharePhotoItem.isSelected()) {
            float xScale = getScale(target.getWidth(), getSpaceX(checkbox), true);
            float yScale = getScale(target.getHeight(), getSpaceY(checkbox), true);
            Log.i("Scaling", "Down: x: "+xScale+", y:"+yScale);
            Animation anim = new ScaleAnimation(1.0f, xScale, 1.0f, yScale, Animation.RELATIVE_TO_PARENT, (float) 0.5, Animation.RELATIVE_TO_PARENT, (float) 0.5);
            anim.setDuration(100);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setFillEnabled(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    target.setScaleX(xScale);
                    target.setScaleY(yScale);
                }
            });
            target.startAnimation(anim);
        } else {
            float xScale = getScale(target.getWidth(), getSpaceX(checkbox), false);
            float yScale = getScale(target.getHeight(), getSpaceY(checkbox), false);
            Log.i("Scaling", "Up: x: "+xScale+", y:"+yScale);
            Animation anim = new ScaleAnimation(1.0f, xScale, 1.0f, yScale, Animation.RELATIVE_TO_PARENT, (float) 0.5, Animation.RELATIVE_TO_PARENT, (float) 0.5);
            anim.setDuration(100);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setFillEnabled(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    target.setScaleX(1);
                    target.setScaleY(1);
                }
            });
            target.startAnimation(anim);
        }
    }

    /**
     * Returns the horizontal room the checkbox takes: its left margin plus its layout width, or 0
     * when the view or its params are null. The cast needs FrameLayout params and throws
     * ClassCastException for any other type.
     */
    private int getSpaceX(View v) {
        if (v != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
            if (params != null) {
                return params.leftMargin + params.width;
            }
        }
        return 0;
    }

    /**
     * Vertical counterpart: top margin plus layout height, or 0 when these are unavailable.
     */
    private int getSpaceY(View v) {
        if (v != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
            if (params != null) {
                return params.topMargin + params.height;
            }
        }
        return 0;
    }

    /**
     * Returns the fraction of size left after removing space, for example (200 − 40) / 200 = 0.8.
     * For scaling up it mirrors that around 1, giving 1.2.
     */
    private float getScale(int size, int space, boolean forScaleDown) {
        float scale = ((float) (size - space))/size;
        return forScaleDown? scale:2-scale;
    }

    /**
     * Both callbacks are invoked only from the click handler, never during binding.
     */
    public interface SharePhotoSelectionListener {
        void onPhotoSelectionChanged();
        void onPhotoSelected(int index);
    }
}
