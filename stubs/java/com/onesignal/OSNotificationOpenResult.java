// Stand-in for the OneSignal push SDK 3.x (com.onesignal, not available here): the result of opening a push.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
}
