// Stand-in for the Usercentrics consent SDK (com.usercentrics.sdk, not available here): one service's consent as returned by the consent screen.
package com.usercentrics.sdk;

import java.io.Serializable;

public class UCServiceConsentStatus implements Serializable {
    private final String id;
    private final boolean consentStatus;

    public UCServiceConsentStatus(String id, boolean consentStatus) {
        this.id = id;
        this.consentStatus = consentStatus;
    }

    public String getId() {
        return id;
    }

    public boolean getConsentStatus() {
        return consentStatus;
    }
}
