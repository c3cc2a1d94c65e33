// Stand-in for the Usercentrics consent SDK (com.usercentrics.sdk, not available here): what a successful initialize reports.
package com.usercentrics.sdk.models.common;

public class InitialUIValues {
    private final InitialView initialLayer;

    public InitialUIValues(InitialView initialLayer) {
        this.initialLayer = initialLayer;
    }

    public InitialView getInitialLayer() {
        return initialLayer;
    }
}
