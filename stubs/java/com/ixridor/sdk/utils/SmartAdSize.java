// Stand-in for the ad SDK (com.ixridor.sdk, not available here): a banner size that adapts; no arguments means "any size".
package com.ixridor.sdk.utils;

public class SmartAdSize extends AdSize {
    public SmartAdSize() {
        this(-1, -1);
    }

    public SmartAdSize(int width, int height) {
        super(width, height);
    }
}
