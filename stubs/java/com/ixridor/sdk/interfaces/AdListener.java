// Stand-in for the ad SDK (com.ixridor.sdk, not available here): load callbacks of a banner.
package com.ixridor.sdk.interfaces;

import com.ixridor.sdk.pub.views.AdInline;

public interface AdListener {
    void onAdLoadSuccess(AdInline adInline);

    void onAdLoadFail(AdInline adInline, String failReason);
}
