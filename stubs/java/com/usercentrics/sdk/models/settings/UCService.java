// Stand-in for the Usercentrics consent SDK (com.usercentrics.sdk, not available here): a service and its stored consent.
package com.usercentrics.sdk.models.settings;

public class UCService {
    private final String id;
    private final Consent consent;

    public UCService(String id, boolean status) {
        this.id = id;
        this.consent = new Consent(status);
    }

    public String getId() {
        return id;
    }

    public Consent getConsent() {
        return consent;
    }

    public static class Consent {
        private final boolean status;

        Consent(boolean status) {
            this.status = status;
        }

        public boolean getStatus() {
            return status;
        }
    }
}
