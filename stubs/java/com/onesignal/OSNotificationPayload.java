// Stand-in for the OneSignal push SDK 3.x (com.onesignal, not available here): the content of a push.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public JSONObject additionalData;
}
