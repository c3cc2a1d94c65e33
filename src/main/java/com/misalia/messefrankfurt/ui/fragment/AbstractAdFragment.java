/*
 * Shows an inline ad banner in a fragment by loading two ad views, one sized for portrait and one
 * for landscape, and showing only the container that matches the current orientation. A subclass
 * calls initAdView with the ad container; it does nothing unless the consent flag is on. Load
 * results come back through the listener callbacks, which tell the two views apart by their tag,
 * resize the view from its served banner size and toggle its container. Orientation changes and
 * visibility callbacks re-run the same toggle, lifecycle calls are passed on to both views, and
 * subclasses supply the master tag id and may react in onAdLoaded.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixridor.sdk.interfaces.AdListener;
import com.ixridor.sdk.interfaces.AdStateListener;
import com.ixridor.sdk.network.entities.BannerSizeEntity;
import com.ixridor.sdk.pub.views.AdInline;
import com.ixridor.sdk.utils.AdSize;
import com.ixridor.sdk.utils.SmartAdSize;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.widget.AdView;

public abstract class AbstractAdFragment extends AbstractBaseFragment implements AdListener, AdStateListener {

    /**
     * The callbacks compare the view's tag against these two values to tell which view they refer
     * to.
     */
    private static final String LANDSCAPE_TAG = "landscape";

    private static final String PORTRAIT_TAG = "portrait";

    private LinearLayout mPortraitContainer;
    private LinearLayout mLandscapeContainer;

    private AdView mPortraitAd;
    private AdView mLandscapeAd;

    private FrameLayout mAdContainer;

    public static final String TAG = "AdUpdate";

    /**
     * A value of zero or less hides the whole ad container instead of loading either view.
     */
    protected abstract int getMasterTagId();

    /**
     * Returns early with all fields still null when consent is off or the container is null, so
     * every later callback and lifecycle method must null-check them; if either ad view is
     * missing, the containers are kept but nothing loads.
     */
    void initAdView(FrameLayout adContainer) {
        if (!isEnabled() || adContainer == null) {
            return;
        }

        Log.d(TAG, "init");

        this.mAdContainer = adContainer;

        mPortraitContainer = adContainer.findViewById(R.id.portraitContainer);
        mLandscapeContainer = adContainer.findViewById(R.id.landscapeContainer);

        mPortraitAd = adContainer.findViewById(R.id.adPortrait);
        mLandscapeAd = adContainer.findViewById(R.id.adLandscape);

        if (mPortraitAd == null || mLandscapeAd == null) {
            return;
        }

        // Both sizes come from the current configuration, e.g. a phone 411 dp wide in portrait
        // gets 360 x 50 for the portrait view.
        mPortraitAd.setAdSize(new AdSize(getMostFittingWidth(true), getHeight()));
        mLandscapeAd.setAdSize(new AdSize(getMostFittingWidth(false), getHeight()));

        // The tags must be set before loadAd, since the load callbacks identify the view only by
        // its tag.
        mPortraitAd.setTag(PORTRAIT_TAG);
        mLandscapeAd.setTag(LANDSCAPE_TAG);

        mPortraitAd.addKeyValue("language", getString(R.string.lang));
        mLandscapeAd.addKeyValue("language", getString(R.string.lang));

        mPortraitAd.setListener(this);
        mPortraitAd.setStateListener(this);
        mLandscapeAd.setListener(this);
        mLandscapeAd.setStateListener(this);

        loadAd(mPortraitAd);
        loadAd(mLandscapeAd);
    }

    /**
     * Reads the consent flag from the app's tracking manager; nothing about ads is set up when it
     * is false.
     */
    private boolean isEnabled() {
        if (MesseFrankfurtApp.getTrackingManager(getLifecycleActivity()).getUsercentrics().isAdformEnabled()) {
            return true;
        }

        return false;
    }

    /**
     * Snaps a dp width to a fixed banner width: tablets get 640 for 640 to 719 and 720 from 720
     * up, and otherwise 300 below 360, 360 below 480, else 480. E.g. a 1280 dp tablet landscape
     * gives 720, a 600 dp tablet falls through to 480.
     */
    private int getMostFittingWidth(boolean isPortrait) {
        int width;
        if (isPortrait) {
            width = getAdWidthPortrait();
        } else {
            width = getAdWidthLandscape();
        }
        if (isTablet()) {
            if (width >= 640 && width < 720) {
                return 640;
            }
            if (width >= 720) {
                return 720;
            }
        }
        if (width < 360) {
            return 300;
        } else if (width < 480) {
            return 360;
        } else {
            return 480;
        }
    }

    private int getHeight() {
        if (isTablet()) {
            return 100;
        } else {
            return 50;
        }
    }

    /**
     * Hook run after every load success or failure, whichever view it was for.
     */
    protected void onAdLoaded() {
    }

    @Override
    public void onAdLoadSuccess(AdInline adInline) {
        Log.d(TAG, "Success");

        if (adInline != null) {
            if (PORTRAIT_TAG.equals(adInline.getTag())) {
                if (mPortraitContainer != null) {
                    // The container follows the current orientation, so a portrait banner that
                    // loads while in landscape stays hidden until the orientation changes.
                    mPortraitContainer.setVisibility(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? View.VISIBLE : View.GONE);
                }
                if (mPortraitAd != null) {
                    setAdSize(mPortraitAd, true);
                }
            } else if (LANDSCAPE_TAG.equals(adInline.getTag())) {
                if (mLandscapeContainer != null) {
                    mLandscapeContainer.setVisibility(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? View.GONE : View.VISIBLE);
                }
                if (mLandscapeAd != null) {
                    setAdSize(mLandscapeAd, false);
                }
            }
        }

        onAdLoaded();
    }

    @Override
    public void onAdLoadFail(AdInline adInline, String failReason) {
        Log.d(TAG, "Fail");

        // A failed view's container is hidden until changeVisibility next runs for a matching
        // orientation.
        if (PORTRAIT_TAG.equals(adInline.getTag())) {
            if (mPortraitContainer != null) {
                mPortraitContainer.setVisibility(View.GONE);
            }
        } else if (LANDSCAPE_TAG.equals(adInline.getTag())) {
            if (mLandscapeContainer != null) {
                mLandscapeContainer.setVisibility(View.GONE);
            }
        }

        onAdLoaded();
    }

    @Override
    public void onAdOpen(AdInline adInline) {
    }

    @Override
    public void onAdClose(AdInline adInline) {
    }

    /**
     * Uses the served contract size, or the default SmartAdSize when none is known. A 380 x 50
     * contract on a 411 dp portrait phone becomes 411 x 50; on a tablet the height becomes 100.
     */
    private void setAdSize(AdView ad, boolean isPortrait) {
        int width = -1;
        int height = -1;
        BannerSizeEntity info = ad.getContractBannerSize();
        if (info != null) {
            width = info.getWidth();
            height = info.getHeight();
        }
        // A 380x50 banner is stretched to the screen width when that width is known
        if (width == 380 && height == 50) {
            int screenWidth;
            if (isPortrait) {
                screenWidth = getAdWidthPortrait();
            } else {
                screenWidth = getAdWidthLandscape();
            }
            if (screenWidth > 0) {
                height = getHeight();
                width = screenWidth;
            }
        }
        if (width != -1 && height != -1) {
            ad.setAdSize(new SmartAdSize(width, height));
        } else {
            ad.setAdSize(new SmartAdSize());
        }
    }

    /**
     * Each call reads the master tag id again, so the subclass value is checked once per view.
     */
    private void loadAd(AdView ad) {
        int masterTagId = getMasterTagId();
        if (masterTagId > 0) {
            Log.d(TAG, "loadAd");
            ad.setMasterTagId(masterTagId);
            ad.loadAd();
        } else if (mAdContainer != null) {
            mAdContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Returns the portrait width in dp even while in landscape by taking heightPixels then. E.g.
     * 1080 px at density 2.625 gives 411.43, truncated to 411.
     */
    private int getAdWidthPortrait() {
        int orientation = getResources().getConfiguration().orientation;
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int width = (orientation == Configuration.ORIENTATION_PORTRAIT ? displaymetrics.widthPixels : displaymetrics.heightPixels);
        return (int) (width / displaymetrics.density);
    }

    /**
     * Mirror of getAdWidthPortrait: the longer side is used while in portrait.
     */
    private int getAdWidthLandscape() {
        int orientation = getResources().getConfiguration().orientation;
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int width = (orientation == Configuration.ORIENTATION_PORTRAIT ? displaymetrics.heightPixels : displaymetrics.widthPixels);
        return (int) (width / displaymetrics.density);
    }

    /**
     * Shows the container for the given orientation and hides the other; does nothing until both
     * containers have been found.
     */
    private void changeVisibility(int orientation) {
        if (mLandscapeContainer == null || mPortraitContainer == null) {
            return;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mLandscapeContainer.setVisibility(View.GONE);
            mPortraitContainer.setVisibility(View.VISIBLE);
        } else {
            mPortraitContainer.setVisibility(View.GONE);
            mLandscapeContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Swaps the visible container without reloading either ad, since both were loaded up
        // front.
        changeVisibility(newConfig.orientation);
    }

    /**
     * Large and xlarge screen size classes count as tablets.
     */
    private boolean isTablet() {
        return ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Null checks cover the case where initAdView returned early or was never called.
        if (mPortraitAd != null) {
            mPortraitAd.onResume();
        }
        if (mLandscapeAd != null) {
            mLandscapeAd.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mPortraitAd != null) {
            mPortraitAd.onPause();
        }
        if (mLandscapeAd != null) {
            mLandscapeAd.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mPortraitAd != null) {
            mPortraitAd.destroy();
        }
        if (mLandscapeAd != null) {
            mLandscapeAd.destroy();
        }
    }

    @Override
    public void onAdVisibilityChange(AdInline adInline, boolean isVisible) {
        // Re-applies the orientation rule whenever the SDK reports a visibility change, whatever
        // the reported value.
        changeVisibility(getResources().getConfiguration().orientation);
    }
}
