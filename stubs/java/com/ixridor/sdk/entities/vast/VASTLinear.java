// Stand-in for the ad SDK (com.ixridor.sdk, not available here): the VAST Linear element (only its click-through link).
package com.ixridor.sdk.entities.vast;

import java.io.Serializable;

public class VASTLinear implements Serializable {
    VideoClicks videoClicks;

    public VideoClicks getVideoClicks() {
        return videoClicks;
    }

    public static class VideoClicks implements Serializable {
        ClickThrough clickThrough;

        public ClickThrough getClickThrough() {
            return clickThrough;
        }
    }

    public static class ClickThrough implements Serializable {
        String text;

        public String getText() {
            return text;
        }
    }
}
