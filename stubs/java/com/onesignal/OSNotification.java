// Stand-in for the OneSignal push SDK 3.x (com.onesignal, not available here): a received push.
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
}
