/*
 * A fullscreen dialog that pages through trend images in a ViewPager. It has a toolbar with a page
 * counter and a back button, and a description line. The caller must hand over the images, start
 * index, loader and app through setImages before the fragment resumes. onResume then installs the
 * adapter once and jumps to that index. A single tap on the pager slides the toolbar and
 * description out together, or back in together. The animation callbacks set the views to VISIBLE
 * when a slide-in starts and to GONE when a slide-out ends.
 */
package com.misalia.messefrankfurt.widget;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.TrendLoader;
import com.misalia.messefrankfurt.model.Trends;

import java.util.List;

public class SlideShowDialogFragment extends DialogFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, Animation.AnimationListener {

    /**
     * Returns the host activity, which is null while the fragment is detached.
     */
    public final FragmentActivity getLifecycleActivity() { return getActivity(); }

    private ViewPager mViewPager;
    private List<Trends.Image> mImages;
    private int mPosition;
    private SlideShowAdapter mAdapter;
    private TrendLoader mTrendLoader;
    private MesseFrankfurtApp mApp;
    private LinearLayout mToolbar;
    private Animation mToolbarSlideUp;
    private Animation mToolbarSlideDown;
    private Animation mDescriptionSlideDown;
    private Animation mDescriptionSlideUp;
    private TextView mTitle;
    private TextView mDescription;
    private ImageView mBackButton;
    private GestureDetectorCompat mTapGestureDetector;

    public SlideShowDialogFragment() {
        // Required empty public constructor
    }


    /**
     * Sets no arguments. All data comes from setImages, held only in fields, so a recreated
     * instance finds them null and dismisses itself in onResume.
     */
    public static SlideShowDialogFragment newInstace() {
        return new SlideShowDialogFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_image_slide_show, container, false);
        mViewPager = (ViewPager) v.findViewById(R.id.imageSlider);
        mTapGestureDetector = new GestureDetectorCompat(getLifecycleActivity(), new TapGestureListener());

        // The tap detector sees every pager touch first, so a tap toggles the overlays while
        // swipes still page.
        mViewPager.setOnTouchListener((view, event) -> {
            mTapGestureDetector.onTouchEvent(event);
            // Return false so that the ViewPager still handles the touch events itself
            return false;
        });

        // All four animations report back to this fragment. onAnimationStart and onAnimationEnd
        // tell them apart by identity.
        mToolbarSlideUp = AnimationUtils.loadAnimation(getLifecycleActivity(), R.anim.slide_up_to_top);
        mToolbarSlideUp.setAnimationListener(this);

        mToolbarSlideDown = AnimationUtils.loadAnimation(getLifecycleActivity(), R.anim.slide_down_from_top);
        mToolbarSlideDown.setAnimationListener(this);

        mDescriptionSlideUp = AnimationUtils.loadAnimation(getLifecycleActivity(), R.anim.slide_up);
        mDescriptionSlideUp.setAnimationListener(this);

        mDescriptionSlideDown = AnimationUtils.loadAnimation(getLifecycleActivity(), R.anim.slide_down);
        mDescriptionSlideDown.setAnimationListener(this);

        mToolbar = (LinearLayout) v.findViewById(R.id.toolbar);
        mBackButton = (ImageView) v.findViewById(R.id.backButton);
        mBackButton.setOnClickListener(this);
        mTitle = (TextView) v.findViewById(R.id.title_text);
        mDescription = (TextView) v.findViewById(R.id.description);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Dismisses if setImages was never called or if it was given a negative position.
        if (mApp == null || mImages == null || mPosition < 0) {
            dismiss();
        } else if (mViewPager.getAdapter() == null) {
            mAdapter = new SlideShowAdapter(mApp, mImages);
            mViewPager.setAdapter(mAdapter);
            mViewPager.addOnPageChangeListener(this);
            setCurrentItem(mPosition);
            //Update title and description
            updateInfoData(mPosition);
        }
    }

    private void setCurrentItem(int position) {
        // Passing false jumps straight to the page without the smooth-scroll animation.
        mViewPager.setCurrentItem(position, false);
    }

    public void setImages(final List<Trends.Image> images, final int position, final TrendLoader trendLoader, final MesseFrankfurtApp app) {
        mApp = app;
        mImages = images;
        mPosition = position;
        mTrendLoader = trendLoader;
    }

    //	page change listener
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void updateInfoData(int position) {
        // The counter is one-based: position 0 of 5 images reads "1", then the picture_count
        // string, then "5".
        mTitle.setText((position + 1) + " " + getString(R.string.picture_count) + " " + mImages.size());
        mDescription.setText(mImages.get(position).getDescription());
    }

    @Override
    public void onPageSelected(int position) {
        updateInfoData(position);
    }

    @Override
    public void onClick(View view) {
        if (view == mBackButton) {
            SlideShowDialogFragment.this.dismiss();
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // The view is shown before a slide-in so that the movement is visible. It is hidden only
        // after a slide-out ends, in onAnimationEnd.
        if (animation == mToolbarSlideDown) {
            mToolbar.setVisibility(View.VISIBLE);
        } else if (animation == mDescriptionSlideUp) {
            mDescription.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == mToolbarSlideUp) {
            mToolbar.setVisibility(View.GONE);
        } else if (animation == mDescriptionSlideDown) {
            mDescription.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * An inner class, so pages can use the fragment's mTrendLoader and host activity. The pager
     * creates and drops pages on demand. Each page is a freshly inflated ImageView.
     */
    public class SlideShowAdapter extends PagerAdapter {
        private final MesseFrankfurtApp mApp;
        private final List<Trends.Image> mImages;

        public SlideShowAdapter(MesseFrankfurtApp app, List<Trends.Image> images) {
            mApp = app;
            mImages = images;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ImageView imgDisplay = (ImageView) LayoutInflater.from(mApp).inflate(R.layout.fragment_trends_image_fullscreen, container, false);
            final Trends.Image image = mImages.get(position);
            String url = image.getFile();
            // Pages with no file URL are returned without being attached to the container, so they
            // show nothing.
            if (url != null && !url.isEmpty()) {
                mTrendLoader.loadImageInto(getLifecycleActivity(), url, imgDisplay);
                container.addView(imgDisplay);
            }

            return imgDisplay;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mImages.get(position).getDescription();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity is the whole
            // check.
            return view == object;
        }
    }

    /**
     * The toolbar's visibility decides the direction of the toggle. The description always moves
     * with it, so the two stay in step.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mToolbar.getVisibility() == View.VISIBLE) {
                mToolbar.startAnimation(mToolbarSlideUp);
                mDescription.startAnimation(mDescriptionSlideDown);
            } else {
                mToolbar.startAnimation(mToolbarSlideDown);
                mDescription.startAnimation(mDescriptionSlideUp);
            }
            return true;
        }
    }
}
