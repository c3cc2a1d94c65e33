// Stand-in for the ad SDK (com.ixridor.sdk, not available here): the base of an MRAID request property.
package com.ixridor.sdk.network.mraid.properties;

public abstract class MraidBaseProperty {
    public abstract String toGet();

    public abstract String getKey();

    public abstract String toJson();
}
