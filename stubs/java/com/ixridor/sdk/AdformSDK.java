// Stand-in for the ad SDK (com.ixridor.sdk, not available here): keeps the GDPR flag and consent it is given.
package com.ixridor.sdk;

public class AdformSDK {
    private static boolean gdpr;
    private static String gdprConsent;

    public static void setGdpr(boolean value) {
        gdpr = value;
    }

    public static void setGdprConsent(String consent) {
        gdprConsent = consent;
    }

    public static boolean isGdpr() {
        return gdpr;
    }

    public static String getGdprConsent() {
        return gdprConsent;
    }
}
