// Stand-in for the ad SDK (com.ixridor.sdk, not available here): the app-wide ad service, one per process.
package com.ixridor.sdk.utils;

public class AdApplicationService {
    private static AdApplicationService instance;

    public interface ServiceListener {
        AdApplicationService getAdService();
    }

    public static AdApplicationService init() {
        if (instance == null) {
            instance = new AdApplicationService();
        }
        return instance;
    }
}
