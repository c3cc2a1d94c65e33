/*
 * Bridges OneSignal push events to the app and posts local notifications. The constructor starts
 * OneSignal with this object as both the opened and the received handler. An opened notification
 * whose extra data carries a message type or chat id is wrapped in AppNotification and passed to
 * the registered AppNotificationHandler, or held until one registers. The device record is kept as
 * JSON in default shared preferences and takes its tags from the favorites' watch-list event ids.
 * The static show methods build a notification, create its channel and post a group summary before
 * notifying.
 */
package com.misalia.messefrankfurt.manager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.BeaconListItemModel;
import com.misalia.messefrankfurt.model.Event;
import com.misalia.messefrankfurt.net.push.Device;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class PushManager
        implements OneSignal.NotificationOpenedHandler, OneSignal.NotificationReceivedHandler {

    /**
     * Shared-preferences key under which storeDevice saves the device JSON and loadDevice reads it
     * back.
     */
    private static final String PROPERTY_REG_DEVICE = "push_device";

    private final MesseFrankfurtApp app;
    private AppNotificationHandler appNotificationHandler;
    /**
     * Opened notification waiting for a handler: notificationOpened sets it when no handler is
     * registered, and setAppNotificationHandler clears it once delivered.
     */
    private AppNotification appNotification;
    private final String oneSignalAppId;

    /**
     * Interface implemented by app. It allows the interaction
     * between push manager and the app classes.
     */
    public interface AppNotificationHandler {
        /**
         * Consulted by shouldShowNotification for a payload; returning false reports that it
         * should not be displayed.
         */
        boolean shouldShowNotification(AppNotification appNotification);
        /**
         * Called with each opened notification that forConnect accepts, either at once or when a
         * handler is registered later.
         */
        void didReceiveNotification(AppNotification appNotification);
    }

    /**
     * Wraps a payload and reads messageType and chatId from its additional data; both stay null
     * when that data is absent.
     */
    public static class AppNotification {

        public final String TYPE_NEW_MESSAGE = "NEW_MESSAGE";
        public final String TYPE_NEW_CONTACT_REQUEST = "NEW_CONTACT_REQUEST";
        public final String TYPE_CONTACT_REQUEST_APPROVED = "CONTACT_REQUEST_APPROVED";
        public final String TYPE_CHAT_BLOCKED = "CHAT_BLOCKED";
        public final String TYPE_CHAT_UNBLOCKED = "CHAT_UNBLOCKED";

        OSNotificationPayload payload;
        String type;
        Integer chatId;

        public AppNotification(OSNotificationPayload payload) {
            this.payload = payload;
            JSONObject json = payload.additionalData;
            if (json != null) {
                // optString yields an empty string for a missing key, so type can be empty rather
                // than null; forConnect and isBlockingMessage treat both cases alike.
                type = json.optString("messageType");
                // chatId arrives as text; toInt turns "17" into 17 and a missing or non-numeric
                // value into null.
                chatId = toInt(json.optString("chatId"));
            }
        }

        public boolean forConnect() {
            // True when either field is set: a payload with only chatId "5" counts, while one with
            // neither is ignored by notificationOpened.
            return chatId != null || !TextUtils.isEmpty(type);
        }

        public Integer getChatId() {
            return chatId;
        }

        public String getType() {
            return type;
        }

        public boolean isBlockingMessage() {
            return TextUtils.equals(TYPE_CHAT_BLOCKED, type) ||
                    TextUtils.equals(TYPE_CHAT_UNBLOCKED,type);
        }

        public boolean isSameId(Integer id) {
            // A null argument never matches, even when chatId is also null.
            return id != null && Objects.equals(id, chatId);
        }
    }

    public void removeAppNotificationHandler(AppNotificationHandler handler) {
        // Clears only when the caller is the current handler, so a late removal cannot unregister
        // a handler set after it.
        if (appNotificationHandler == handler) {
            appNotificationHandler = null;
        }
    }

    public PushManager(MesseFrankfurtApp app) {
        this.app = app;
        oneSignalAppId = app.getString(R.string.store_one_signal_app_id);
        initialize();
    }

    public void setAppNotificationHandler(AppNotificationHandler handler) {
        appNotificationHandler = handler;
        // Delivers a notification opened before any handler existed, then drops it so it is handed
        // over at most once.
        if (appNotificationHandler != null && appNotification != null) {
            appNotificationHandler.didReceiveNotification(appNotification);
            appNotification = null;
        }
    }

    public AppNotification getAppNotification() {
        return appNotification;
    }

    public static void setExternalUserId(String userId) {
        // A null or empty id removes the external id instead of setting it.
        if (!TextUtils.isEmpty(userId)) {
            OneSignal.setExternalUserId(userId);
        } else {
            OneSignal.removeExternalUserId();
        }
    }

    public void updateTags() {
        Device device = getDevice();
        device.getTags();
        getTags();
    }

    public void initialize() {
        // Passing this twice registers it as both the opened and the received handler.
        OneSignal.init(app, "", oneSignalAppId, this, this);
        // Notifications arriving while the app is in the foreground are still shown as system
        // notifications.
        OneSignal.setInFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        OSNotificationPayload payload = result.notification.payload;
        AppNotification appNotification = new AppNotification(payload);
        // Payloads with neither message type nor chat id are neither forwarded nor stored.
        if (appNotification.forConnect()) {
            if (appNotificationHandler != null) {
                appNotificationHandler.didReceiveNotification(appNotification);
            } else {
                // Only the latest pending notification is kept; a second one before a handler
                // registers replaces the first.
                this.appNotification = appNotification;
            }
        }
    }

    @Override
    public void notificationReceived(OSNotification notification) {
        // do nothing
    }

    public boolean shouldShowNotification(OSNotificationPayload payload) {
        AppNotification appNotification = new AppNotification(payload);
        if (appNotificationHandler != null) {
            return appNotificationHandler.shouldShowNotification(appNotification);
        }
        // Without a handler every notification is shown.
        return true;
    }

    public Device getDevice() {
        // A stored device gets the current favorite tags. Otherwise a fresh Device with an empty
        // tag list is returned, and it is not saved here.
        Device device = loadDevice();
        if (device != null) {
            device.setTags(getTags());
        } else {
            device = new Device(app.getApplicationContext(), "");
            device.setTags(new ArrayList<>());
        }
        return device;
    }

    public Device loadDevice() {
        Context context = app.getApplicationContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The empty default means nothing is stored yet, in which case null is returned.
        String json = sharedPreferences.getString(PROPERTY_REG_DEVICE, "");
        if (!TextUtils.isEmpty(json)) {
            return Device.fromJSON(context, json);
        }
        return null;
    }

    public void storeDevice(Device device) {

        // Devices without a uuid, and those whose JSON comes out empty, are not saved, so any
        // earlier record stays in place.
        if (device == null || TextUtils.isEmpty(device.getUuid())) {
            return;
        }

        String json = device.toJson();
        if (TextUtils.isEmpty(json)) {
            return;
        }

        Context context = app.getApplicationContext();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(PROPERTY_REG_DEVICE, json);
        // apply writes to disk asynchronously, but the in-memory preferences hold the new value at
        // once, so a following loadDevice sees it.
        editor.apply();
    }

    public List<String> getTags() {

        MesseFrankfurtApp app = this.app;
        FavoriteManager favoriteManager = app != null ? app.getFavoriteManager() : null;
        // Returns null rather than an empty list when the app or its favorite manager is missing,
        // so getDevice can give a loaded device null tags.
        if (favoriteManager == null) {
            return null;
        }

        List<String> eventIds = Event.keysToIds(favoriteManager.getWatchListKeys("Event"));

        List<String> tags = new ArrayList<>();
        if (eventIds != null && eventIds.size() > 0) {
            for (String id : eventIds) {
                if (!TextUtils.isEmpty(id)) {
                    // Each non-empty id becomes a tag with an Event prefix; for example, id 42
                    // gives "Event_42".
                    tags.add(String.format("%s_%s", "Event", id));
                }
            }
        }
        return tags;
    }

    /**
     * Posts a text notification that opens MainActivity. id serves as both the pending-intent
     * request code and the notification id, so reusing an id replaces the earlier notification.
     */
    public static void showPushNotification(Context context, String body, int id) {

        final String chanelId = context.getString(R.string.app_name);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the intent fire only once, and the per-id request code keeps intents
        // for different ids apart.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, chanelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(largeIcon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setGroup(context.getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body));

        // From API 26 the channel supplies the sound, so the builder sound is set only on older
        // versions.
        if (Build.VERSION.SDK_INT < 26) {
            notificationBuilder.setSound(soundUri);
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelName = context.getString(R.string.notification_push);
        createNotificationChannel(manager, chanelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        // Runs before notify, so the group summary is posted when this becomes the first active
        // notification.
        groupNotifications(context, largeIcon, manager, chanelId);

        manager.notify(id, notificationBuilder.build());
    }

    public static void showBeaconNotification(Context context, BeaconListItemModel model, boolean withVibration) {
        Log.i("Sending","I´m sending the notification");
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        String chanelName = context.getString(R.string.settings_near);
        // A channel's vibration can't change once it is made: the vibrating variant has its own channel.
        String chanelId = withVibration ? chanelName + " vibration" : chanelName;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,chanelId)
                .setSmallIcon(R.drawable.ic_statusbar_nearby)
                .setLargeIcon(largeIcon)
                .setContentTitle(model.getDisplayTitle())
                .setContentText(model.getDisplaySubTitle())
                .setAutoCancel(true)
                .setGroup(context.getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(model.getDisplaySubTitle()));
        // Android reads the pattern as a 50 ms wait followed by 100 ms of vibration.
        long[] vibreationPattern = {50,100};
        if(withVibration) {
            builder.setVibrate(vibreationPattern);
        }

        Intent destination = new Intent(context, MainActivity.class);
        destination.putExtra("id", model.getId());
        destination.putExtra("fragment", "NearDetailsFragment");
        // SINGLE_TOP reuses a MainActivity already at the top, which then receives the id and
        // fragment extras as a new intent.
        destination.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Places MainActivity's declared parent activities beneath the destination intent in the
        // task stack.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(destination);
        // The hash of the model's id is both the request code and the notification id, so a repeat
        // for the same beacon replaces its notification, and FLAG_UPDATE_CURRENT refreshes the
        // intent extras.
        PendingIntent contentIntent = stackBuilder.getPendingIntent(model.getId().hashCode(), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel(manager, chanelId, chanelName, NotificationManager.IMPORTANCE_HIGH, withVibration ? vibreationPattern : null);
        groupNotifications(context, largeIcon, manager, chanelId);

        manager.notify(model.getId().hashCode(), builder.build());
    }

    /**
     * Overload for channels without vibration.
     */
    public static void createNotificationChannel(NotificationManager manager, String channelId, String channelName, int importance) {
        createNotificationChannel(manager, channelId, channelName, importance, null);
    }

    /** With a vibration pattern the channel vibrates; a channel's settings can't change once it is made. */
    public static void createNotificationChannel(NotificationManager manager, String channelId, String channelName, int importance, long[] vibrationPattern) {
        // Channels exist only from Android O; on earlier versions this does nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,channelName, importance);
            if (vibrationPattern != null) {
                channel.enableVibration(true);
                channel.setVibrationPattern(vibrationPattern);
            }
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * On API 24 and above, when the app has no active notifications, posts a group summary under
     * id 0 on the given channel and returns true; in every other case it returns false.
     */
    private static boolean groupNotifications(Context context, Bitmap bitmap, NotificationManager manager, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            StatusBarNotification[] notifications = manager.getActiveNotifications();
            if (notifications == null || notifications.length == 0) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context,channelId)
                        .setSmallIcon(R.drawable.ic_statusbar_nearby)
                        .setLargeIcon(bitmap)
                        .setGroup(context.getString(R.string.app_name))
                        .setGroupSummary(true)
                        .setAutoCancel(true);
                manager.notify(0, builder.build());
                return true;
            }
        }
        return false;
    }

    /**
     * Parses a decimal string. Null, empty or unparsable input such as "4x" gives null instead of
     * throwing.
     */
    private static Integer toInt(String str) {
        Integer integer = null;
        if (str != null && str.length() > 0) {
            try {
                integer = Integer.valueOf(str);
            } catch (NumberFormatException ignore) {
            }
        }
        return integer;
    }
}
