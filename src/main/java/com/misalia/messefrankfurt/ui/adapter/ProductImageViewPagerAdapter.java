/*
 * Feeds a ViewPager one ImageView page per image string, loading each through the application's
 * loadImageInto. instantiateItem inflates the page, starts the load, adds the page to the
 * container and returns the view itself as the page key. Because of that, isViewFromObject is a
 * plain identity check and destroyItem can cast the key back to a View to remove it.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;

import java.util.List;

public class ProductImageViewPagerAdapter extends PagerAdapter {

    private final Context mContext;
    private final MesseFrankfurtApp mApplication;
    private final List<String> mImages;

    public ProductImageViewPagerAdapter(Context context, MesseFrankfurtApp application, List<String> images) {
        mContext = context;
        mApplication = application;
        mImages = images;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.image_view_product, container, false);
        ImageView photo = (ImageView)view;
        mApplication.loadImageInto(mImages.get(position), photo);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        // The page count follows the list passed in, which is held by reference rather than
        // copied.
        return mImages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object image) {
        return view == image;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // The page title is the image string itself.
        return mImages.get(position);
    }
}
