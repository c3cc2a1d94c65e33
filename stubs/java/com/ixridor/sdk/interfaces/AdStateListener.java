// Stand-in for the ad SDK (com.ixridor.sdk, not available here): state callbacks of a banner.
package com.ixridor.sdk.interfaces;

import com.ixridor.sdk.pub.views.AdInline;

public interface AdStateListener {
    void onAdVisibilityChange(AdInline adInline, boolean isVisible);

    void onAdOpen(AdInline adInline);

    void onAdClose(AdInline adInline);
}
