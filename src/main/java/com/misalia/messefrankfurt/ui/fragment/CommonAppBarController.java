/*
 * Drives a collapsing app bar header: it finds the title, subtitle, logo and header image views
 * under a given view and listens for the app bar's scroll offset. On each new offset it blends
 * title paddings, title line count, subtitle text size and image alpha between expanded values
 * (suffix 1) and collapsed values (suffix 2). init supplies logo and image URLs, loads them
 * through the app, shows or hides the image layout and reloads dimensions, because the start
 * padding depends on whether a logo is present. Padding and subtitle setters should be called
 * after init, since init overwrites those values.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.appbar.AppBarLayout;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.ui.adapter.PhotoRecyclerViewAdapter;

public class CommonAppBarController implements AppBarLayout.OnOffsetChangedListener {

    private final AppBarLayout mAppBarLayout;

    private final View mTitleLayout;

    private final View mHeaderImageLayout;

    private final View mHeaderImageSpace;

    private final TextView mTitleView;

    private final ImageView mLogoImage;

    private final ImageView mHeaderImage;

    private final TextView mSubtitleView;

    /**
     * Together with the view being found, a non-empty URL decides whether the logo or header image
     * is shown and faded.
     */
    private String mLogoUrl;

    private String mImageUrl;

    private PhotoRecyclerViewAdapter mPhotoAdapter;

    /**
     * Fields ending in 1 hold the expanded value and fields ending in 2 the collapsed value.
     */
    private int titlePaddingEnd1, titlePaddingEnd2;
    private int titlePaddingStart1, titlePaddingStart2;

    private int titleLines1 = 2;
    private int titleLines2 = 1;

    private float subtitleSize1, subtitleSize2;

    /**
     * -1 can never equal verticalOffset plus the scroll range, so the first offset callback always
     * applies its values.
     */
    private int mAppBarOffset = -1;    

    /**
     * Any view may be missing from the layout; dimensions are loaded here with no logo URL yet, so
     * the start padding uses the no-logo value until init.
     */
    public CommonAppBarController(View v) {
        mAppBarLayout = v.findViewById(R.id.app_bar);

        if (mAppBarLayout != null) {
            mAppBarLayout.addOnOffsetChangedListener(this);
        }

        mTitleLayout = v.findViewById(R.id.toolbar_title_layout);

        mHeaderImageLayout = v.findViewById(R.id.toolbar_image_layout);
        mHeaderImageSpace = v.findViewById(R.id.toolbar_image_space);

        mTitleView = v.findViewById(R.id.toolbar_title);

        mLogoImage = v.findViewById(R.id.toolbar_logo);
        mHeaderImage = v.findViewById(R.id.toolbar_image);

        mSubtitleView = v.findViewById(R.id.toolbar_subtitle);

        loadDimensions(v.getContext());
    }

    public void setTitle(String title) {
        if (mTitleView != null) {
            mTitleView.setText(title);
            mTitleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
        }
    }

    public void setSubtitle(String subtitle) {
        if (mSubtitleView != null) {
            mSubtitleView.setText(subtitle);
            mSubtitleView.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Should run before the first offset callback so hasLogo and hasImage see the URLs when alpha
     * is applied.
     */
    public void init(MesseFrankfurtApp app, String logoUrl, String imageUrl) {
        mLogoUrl = logoUrl;
        mImageUrl = imageUrl;
        if (hasLogo()) {
            app.loadLogoInto(mLogoUrl, mLogoImage);
        }
        if (hasImage()) {
            app.loadImageInto(mImageUrl, mHeaderImage);
        }
        if (mHeaderImageLayout != null) {
            mHeaderImageLayout.setVisibility(hasImage() ? View.VISIBLE : View.GONE);
        }
        if (mHeaderImageSpace != null) {
            mHeaderImageSpace.setVisibility(hasImage() ? View.VISIBLE : View.GONE);
        }

        loadDimensions(app);
    }

    /**
     * Overwrites any padding or subtitle size set earlier through the setters; the title line
     * counts are not touched.
     */
    private void loadDimensions(Context context) {
        Resources res = context.getResources();
        titlePaddingStart1 = res.getDimensionPixelSize(hasLogo() ? R.dimen.toolbar_title_padding_start_1 : R.dimen.toolbar_title_padding_start_1_no_logo);
        titlePaddingEnd1 = res.getDimensionPixelSize(R.dimen.toolbar_title_padding_end_1);
        titlePaddingStart2 = res.getDimensionPixelSize(R.dimen.toolbar_title_padding_start_2);
        titlePaddingEnd2 = res.getDimensionPixelSize(R.dimen.toolbar_title_padding_end_2);

        subtitleSize1 = res.getDimension(R.dimen.second_title_text_size);
        subtitleSize2 = res.getDimension(R.dimen.subtitle_text_size);
    }

    private boolean hasLogo() {
        return mLogoImage != null && !TextUtils.isEmpty(mLogoUrl);
    }

    private boolean hasImage() {
        return mHeaderImage != null && !TextUtils.isEmpty(mImageUrl);
    }

    /**
     * Setters only store the value; it takes effect at the next offset change.
     */
    public void setTitlePaddingEnd1(int padding) {
        this.titlePaddingEnd1 = padding;
    }

    public int getTitlePaddingEnd1() {
        return titlePaddingEnd1;
    }

    public void setTitlePaddingEnd2(int padding) {
        this.titlePaddingEnd2 = padding;
    }

    public int getTitlePaddingEnd2() {
        return titlePaddingEnd2;
    }

    public void setTitlePaddingStart1(int padding) {
        this.titlePaddingStart1 = padding;
    }

    public int getTitlePaddingStart1() {
        return titlePaddingStart1;
    }

    public void setTitlePaddingStart2(int padding) {
        this.titlePaddingStart2 = padding;
    }

    public int getTitlePaddingStart2() {
        return titlePaddingStart2;
    }

    public void setTitleLines1(int lines) {
        this.titleLines1 = lines;
    }

    public void setTitleLines2(int lines) {
        this.titleLines2 = lines;
    }

    public void setSubtitleSize1(float size) {
        this.subtitleSize1 = size;
    }

    public float getSubtitleSize1() {
        return subtitleSize1;
    }

    public void setSubtitleSize2(float size) {
        this.subtitleSize2 = size;
    }

    public float getSubtitleSize2() {
        return subtitleSize2;
    }    

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Alpha is 1 when the app bar is fully expanded and 0 when it is (nearly) collapsed
        int totalScrollRange = appBarLayout.getTotalScrollRange();
        // appBarOffset is how many pixels of the bar remain open: 0 when fully collapsed, the full
        // scroll range when expanded.
        int appBarOffset = verticalOffset + totalScrollRange;
        if (mAppBarOffset != appBarOffset) {
            mAppBarOffset = appBarOffset;
            // E.g. range 200 and verticalOffset -50 give 150 and alpha 0.75; offset -195 gives 5,
            // which is under 10, so alpha is 0. A range of 0 yields 0 and alpha 0, so the division
            // is never reached.
            float alpha = (mAppBarOffset < 10 ? 0 : Math.min((float) mAppBarOffset / totalScrollRange, 1));

            onAlphaChanged(alpha);

            float inverseAlpha = 1 - alpha;

            // Linear blend: with alpha 0.75 the start padding is a quarter of the collapsed value
            // plus three quarters of the expanded one.
            int paddingStart = (int) (titlePaddingStart2 * inverseAlpha + titlePaddingStart1 * alpha);
            int paddingEnd = (int) (titlePaddingEnd2 * inverseAlpha + titlePaddingEnd1 * alpha);

            mTitleLayout.setPadding(paddingStart, 0, paddingEnd, 0);

            if (mTitleView != null) {
                // Switches line count at the same 10 px threshold as alpha, not gradually.
                mTitleView.setMaxLines(mAppBarOffset < 10 ? titleLines2 : titleLines1);
            }

            if (mSubtitleView != null) {
                mSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, inverseAlpha * subtitleSize2 + alpha * subtitleSize1);
            }
        }
    }

    /**
     * Only fades images that have a URL, so hidden or empty image views keep their alpha.
     */
    public void onAlphaChanged(float alpha) {
        if (hasLogo()) {
            mLogoImage.setAlpha(alpha);
        }
        if (hasImage()) {
            mHeaderImage.setAlpha(alpha);
        }
    }
}
