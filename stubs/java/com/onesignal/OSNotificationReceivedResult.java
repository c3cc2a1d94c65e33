// Stand-in for the OneSignal push SDK 3.x (com.onesignal, not available here): a push handed to NotificationExtenderService before it is shown.
package com.onesignal;

public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;
}
