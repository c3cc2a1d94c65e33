// Stand-in for the ad SDK (com.ixridor.sdk, not available here): the banner view. There is no ad service here, so loadAd always reports "no ad".
package com.ixridor.sdk.pub.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ixridor.sdk.interfaces.AdListener;
import com.ixridor.sdk.interfaces.AdStateListener;
import com.ixridor.sdk.network.entities.BannerSizeEntity;
import com.ixridor.sdk.utils.AdSize;

import java.util.HashMap;

public class AdInline extends FrameLayout {
    /** Size of the delivered banner; stays null as no banner is ever delivered. */
    protected BannerSizeEntity contractBannerSize;
    private AdListener listener;

    public AdInline(Context context) {
        super(context);
    }

    public AdInline(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdInline(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AdInline(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AdInline(Context context, HashMap<String, String> masterTag) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setMasterTagId(int masterTagId) {
    }

    public void addKeyValue(String key, String value) {
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void setStateListener(AdStateListener stateListener) {
    }

    public void loadAd() {
        if (listener != null) {
            listener.onAdLoadFail(this, "no ad (stand-in)");
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void destroy() {
    }
}
