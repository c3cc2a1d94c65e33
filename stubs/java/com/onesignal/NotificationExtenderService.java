// Stand-in for the OneSignal push SDK 3.x (com.onesignal, not available here): the service that sees a push before it is shown.
package com.onesignal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotificationExtenderService extends Service {
    /** Intent extra holding the push's additional data as JSON text. */
    public static final String EXTRA_ADDITIONAL_DATA = "additionalData";

    /** Returns true when the app handled the push itself and it must not be shown. */
    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult notification);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String data = intent != null ? intent.getStringExtra(EXTRA_ADDITIONAL_DATA) : null;
            process(data != null ? new JSONObject(data) : null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Hands a received push to onNotificationProcessing; returns whether it would be shown. */
    public final boolean process(JSONObject additionalData) {
        OSNotificationReceivedResult result = new OSNotificationReceivedResult();
        result.payload = new OSNotificationPayload();
        result.payload.additionalData = additionalData;
        return !onNotificationProcessing(result);
    }
}
