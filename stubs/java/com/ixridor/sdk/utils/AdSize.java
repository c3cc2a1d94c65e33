// Stand-in for the ad SDK (com.ixridor.sdk, not available here): a requested banner size.
package com.ixridor.sdk.utils;

public class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
