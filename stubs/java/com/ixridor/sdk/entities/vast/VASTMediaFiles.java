// Stand-in for the ad SDK (com.ixridor.sdk, not available here): the VAST MediaFiles element.
package com.ixridor.sdk.entities.vast;

import java.io.Serializable;

public class VASTMediaFiles implements Serializable {

    public static class VASTMediaFile implements Serializable {
        String text;

        public String getText() {
            return text;
        }
    }
}
