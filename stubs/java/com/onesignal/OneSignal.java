// Stand-in for the OneSignal push SDK 3.x (com.onesignal, not available here): keeps the opened handler and the external user id it is given; no push service is reached.
package com.onesignal;

import android.content.Context;

public class OneSignal {
    private static NotificationOpenedHandler openedHandler;
    private static String externalUserId;

    public enum OSInFocusDisplayOption {
        None, InAppAlert, Notification
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public static void init(Context context, String googleProjectNumber, String oneSignalAppId,
                            NotificationOpenedHandler notificationOpenedHandler,
                            NotificationReceivedHandler notificationReceivedHandler) {
        openedHandler = notificationOpenedHandler;
    }

    public static void setInFocusDisplaying(OSInFocusDisplayOption displayOption) {
    }

    public static void setExternalUserId(String userId) {
        externalUserId = userId;
    }

    public static void removeExternalUserId() {
        externalUserId = null;
    }

    public static String getExternalUserId() {
        return externalUserId;
    }

    /** Hands an opened notification to the handler given to init, as a tap on it would. */
    public static void notificationOpened(OSNotificationOpenResult result) {
        if (openedHandler != null) {
            openedHandler.notificationOpened(result);
        }
    }
}
