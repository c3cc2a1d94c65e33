// Stand-in for the ad SDK (com.ixridor.sdk, not available here): the size of a delivered banner.
package com.ixridor.sdk.network.entities;

public class BannerSizeEntity {
    private final int width;
    private final int height;

    public BannerSizeEntity(int width, int height) {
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
