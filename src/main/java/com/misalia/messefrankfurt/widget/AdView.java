/*
 * Exposes an AdInline ad view under this package's own class, forwarding each constructor
 * unchanged to the superclass and adding a public getter for the contractBannerSize field it
 * inherits.
 */
package com.misalia.messefrankfurt.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.ixridor.sdk.network.entities.BannerSizeEntity;
import com.ixridor.sdk.pub.views.AdInline;

import java.util.HashMap;

/**
 * Adds no state and overrides nothing, so layout and ad behaviour come entirely from AdInline.
 */
public class AdView extends AdInline {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr, int style) {
        super(context, attrs, defStyleAttr, style);
    }

    public AdView(Context context, HashMap<String, String> masterTag) {
        super(context, masterTag);
    }

    // Public access to the contractBannerSize value inherited from AdInline
    public BannerSizeEntity getContractBannerSize() {
        return contractBannerSize;
    }
}
