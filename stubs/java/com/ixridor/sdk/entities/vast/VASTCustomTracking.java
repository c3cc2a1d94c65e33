// Stand-in for the ad SDK (com.ixridor.sdk, not available here): the VAST custom tracking element.
package com.ixridor.sdk.entities.vast;

import java.io.Serializable;

public class VASTCustomTracking implements Serializable {

    public static class VASTTracking implements Serializable {
        String text;
        String event;

        public String getText() {
            return text;
        }

        public String getEvent() {
            return event;
        }
    }
}
