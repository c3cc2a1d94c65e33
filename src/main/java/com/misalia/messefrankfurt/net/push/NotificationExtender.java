package com.misalia.messefrankfurt.net.push;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.PushManager;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

/**
 * Notification Extender
 */
public class NotificationExtender extends NotificationExtenderService {
    /**
     * Returns true to suppress the notification display when the push manager decides
     * the notification should not be shown.
     *
     * @param notification Contains the data from the push notification
     */
    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult notification) {
        // getApplication() is cast directly, so the service must run under MesseFrankfurtApp.
        MesseFrankfurtApp app = (MesseFrankfurtApp) getApplication();
        PushManager pushManager = app != null ? app.getPushManager(false) : null;
        // Returning true suppresses the notification. If the app or push manager is missing, this
        // returns false and the notification is shown normally.
        return pushManager != null && !pushManager.shouldShowNotification(notification.payload);
    }
}
