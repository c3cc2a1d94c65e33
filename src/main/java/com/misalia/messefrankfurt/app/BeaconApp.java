/*
 * Holds the application-wide beacon state for the fair. It sets up the AltBeacon scanner and
 * registers one monitoring region per beacon in the fair database. On region enter and exit it
 * keeps a map of detected beacons, reports changes to one listener and can post a notification.
 * The fair configuration is kept in memory and as JSON in settings, and the database and settings
 * managers are built lazily from it. A main-thread handler rechecks the fair dates every 30
 * seconds and stops monitoring once they no longer cover the current time.
 */
package com.misalia.messefrankfurt.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.helper.DialogCallback;
import com.misalia.messefrankfurt.manager.DatabaseManager;
import com.misalia.messefrankfurt.manager.PushManager;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.manager.TrackingManager;
import com.misalia.messefrankfurt.model.BeaconListItemModel;
import com.misalia.messefrankfurt.model.BeaconModel;
import com.misalia.messefrankfurt.model.Booth;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.ui.activity.SplashActivity;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class BeaconApp extends Application implements BootstrapNotifier {

    private BeaconManager mBeaconManager;
    private RegionBootstrap mRegionBootstrap;
    private BackgroundPowerSaver mPowerSaver;
    private DatabaseManager dbMgr;
    private SettingsManager settingsMgr;
    /**
     * Keyed by region unique id, which addRegionToBootsTrap sets to the stored beacon id.
     * Insertion order is kept so getDetectedBeacons can list the newest first.
     */
    private LinkedHashMap<String, BeaconListItemModel> mDetectedBeacons;
    private FairBeaconListener mBeaconListener;
    private BroadcastReceiver mReceiver;
    /**
     * Records whether the last initBeaconManager call chose the foreground service. The nearby
     * dialog reads it to decide whether a restart is needed.
     */
    private boolean mForegroundActive;

    private static final int BEACON_SERVICE_ID = 456;

    public static final String INTENT_TAG_BEACONS = "NearDetailsFragment";
    protected FairConfiguration fairConfiguration;

    /**
     * Delay between runs of mStatusChecker while the fair is in progress.
     */
    private static final long FAIR_TAKES_PLACE_TIME = 30*1000; // 30 seconds
    private boolean mIsFairToday;

    private static final int INTENT_RESTART_ID = 1212;
    private boolean mSendNotification = true;
    private boolean mBackgroundScanning = true;

    private static final int INTENT_LOCATION_ID = 3223;

    @Override
    public void onCreate() {
        super.onCreate();

        mDetectedBeacons = new LinkedHashMap<>();

        // Starts true only when the stored "nearby_disable_foreground" flag is true. Both dialogs
        // below write this flag together with this field.
        mBackgroundScanning = getSettingsManager() != null &&
                getSettingsManager().getBooleanValue("nearby_disable_foreground");
    }

    public boolean isFairToday() {
        return mIsFairToday;
    }

    /**
     * Cancels the date check first, so a pending run cannot keep monitoring alive, then drops
     * every region and callback from the shared beacon manager.
     */
    public void disableMonitoring() {
        stopDateCheckerTask();

        mBeaconManager = BeaconManager.getInstanceForApplication(this);
        if (mRegionBootstrap != null) {
            mRegionBootstrap.disable();
            mRegionBootstrap = null;
        }
        mBeaconManager.removeAllMonitorNotifiers();
        mBeaconManager.removeAllRangeNotifiers();
    }

    /**
     * Must run before any region is added, because addRegionToBootsTrap uses the bootstrap created
     * here. In foreground mode scanning runs in a foreground service with a persistent
     * notification, and scheduled scan jobs are turned off. Otherwise scan jobs scan for 5 s and
     * then pause for 30 s.
     */
    public void initBeaconManager(boolean isForeground) {
        mBeaconManager = BeaconManager.getInstanceForApplication(this);
        mForegroundActive = isForeground;
        if (isForeground) {
            mBeaconManager.enableForegroundServiceScanning(buildNotification(), BEACON_SERVICE_ID);
            mBeaconManager.setEnableScheduledScanJobs(false);
        } else {
            mBeaconManager.setEnableScheduledScanJobs(true);
                mBeaconManager.setBackgroundScanPeriod(5 * 1000);
                mBeaconManager.setBackgroundBetweenScanPeriod(30 * 1000);

        }
        mPowerSaver = new BackgroundPowerSaver(this);
        // All-null identifiers make this region match any beacon the parser accepts.
        Region region = new Region("messefrankfurt",
                null,
                null,
                null);
        mRegionBootstrap = new RegionBootstrap(this, region);

        mBeaconManager.setForegroundScanPeriod(5 * 1000);
        mBeaconManager.setForegroundBetweenScanPeriod(5 * 1000);

        // Layout: a match code at bytes 2-3, three identifiers at bytes 4-19, 20-21 and 22-23, and
        // a power byte at 24. The three identifiers line up with the uuid, major and minor used
        // for each stored region.
        mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        // A region counts as exited only after 15 s without a sighting. Short gaps in detection
        // therefore do not remove a beacon from the list.
        BeaconManager.setRegionExitPeriod(15 * 1000);

        // Starting with an empty map means beacons seen under an earlier setup must be reported
        // again.
        mDetectedBeacons = new LinkedHashMap<>();

        // The date check runs last, so a fair that is not in progress disables the monitoring just
        // set up.
        addRegionToBootsTrap();

        startDateCheckerTask();
    }

    public void enableNotifications() {
        mSendNotification = true;
    }

    public void disableNotifications() {
        mSendNotification = false;
    }

    public void setBackgroundScanning(boolean enabled) {
        mBackgroundScanning = enabled;
    }

    public boolean isBackgroundScanningEnabled() {
        return mBackgroundScanning;
    }

    public boolean isForegroundActive() {
        return mForegroundActive;
    }

    /**
     * Registers one region per stored beacon, using the beacon id as the region's unique id. The
     * enter, exit and state callbacks later pass this id to createBeaconListItem. Nothing is added
     * when there is no database or no beacons.
     */
    public void addRegionToBootsTrap(){

        ArrayList<BeaconModel> beaconList = null;
        if (getDatabaseManager() != null) {
            beaconList = new ArrayList<>(getDatabaseManager().selectBeacons());
        }

        if (beaconList != null && beaconList.size()>0){
            for (BeaconModel beacon:beaconList) {
                try{
                    Region region = new Region(beacon.getId(),
                            Identifier.parse(beacon.getUuid()),
                            Identifier.fromInt(beacon.getMajor()),
                            Identifier.fromInt(beacon.getMinor()));
                    mRegionBootstrap.addRegion(region);

                    Log.i("Beacon", "Added - UUID: " + beacon.getUuid() + ", Major: " + beacon.getMajor() + ", Minor: " + beacon.getMinor());;
                }catch(java.lang.IllegalArgumentException e){
                    Log.e("Beacon App Error: ", String.valueOf(e));
                }

            }
        }

    }

    private void addBeacon(BeaconListItemModel beacon) {
        String beaconId = beacon.getId();
        // Only the first sighting of an id is handled. Repeated enter or state callbacks for a
        // beacon already in the map do not reach the listener or tracking a second time.
        if (beacon != null && mDetectedBeacons != null && !mDetectedBeacons.containsKey(beaconId)) {
            mDetectedBeacons.put(beaconId, beacon);
            if (mBeaconListener != null) {
                Log.i("Beacon", "added Beacon: " + beaconId + " to mDetectedBeaconList");
                mBeaconListener.addBeacon(beacon);
            }
            trackBeacon(beacon);
            // Product tracking needs both an exhibitor and a tracking manager. Here
            // getTrackingManager returns null, so this step is skipped unless a subclass overrides
            // it.
            if (beacon.getExhibitor() != null && getTrackingManager() != null) {
                getTrackingManager().trackProduct(beacon.getExhibitor().getId(), "Beacon",
                        null, null, "view", beacon.getId());
            }
        }
    }

    private void removeBeacon(String beaconUid) {
        BeaconListItemModel beacon = null;
        // An id that is not in the map is ignored, so the listener hears only about beacons it was
        // told were added.
        if (mDetectedBeacons != null && mDetectedBeacons.containsKey(beaconUid)) {
            beacon = mDetectedBeacons.get(beaconUid);
            mDetectedBeacons.remove(beaconUid);
        }
        if (mBeaconListener != null && beacon != null) {
            mBeaconListener.removeBeacon(beacon);
        }
    }

    public ArrayList<BeaconListItemModel> getDetectedBeacons() {
        ArrayList<BeaconListItemModel> list = new ArrayList<>(mDetectedBeacons.values());

        // Values come in insertion order; reversing puts the most recently detected beacons first.
        Collections.reverse(list);

        return list;
    }

    @Override
    public void didEnterRegion(Region region) {
        Log.i("Beacon", "Enter Region:" + region.getId3());
        if (region != null && region.getUniqueId() != null) {
            BeaconListItemModel beacon = createBeaconListItem(region.getUniqueId(), getDatabaseManager());
            if (beacon != null) {
                // Notification is gated twice: by the flag set through enable/disableNotifications
                // and by the user's "nearby_notification" setting. The beacon is added to the list
                // either way.
                if (mSendNotification &&
                        getSettingsManager().getNearbyBooleanValue("nearby_notification")) {

                    PushManager.showBeaconNotification(this, beacon,
                            getSettingsManager().getNearbyBooleanValue(
                                    "nearby_vibration"));
                }
                addBeacon(beacon);
            }
        }
    }

    @Override
    public void didExitRegion(Region region) {
        Log.i("Beacon", "Exit Region:" + region.getId3());
        removeBeacon(region.getUniqueId());
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        // State 1 is the library's inside state. This adds beacons that are already in range when
        // monitoring starts, without posting a notification.
        if (state == 1 && region != null && region.getUniqueId() != null) {
            BeaconListItemModel beacon = createBeaconListItem(region.getUniqueId(), getDatabaseManager());
            if (beacon != null) {
                addBeacon(beacon);
            }
        }
    }


    /**
     * Returns null when there is no database or the id is unknown. A matching booth wins over an
     * exhibitor, because its item is built second and overwrites the first. Example: a beacon
     * whose exhibitor and special-show booth are both found yields the booth item. Only when
     * neither is found is a bare beacon item made.
     */
    public static BeaconListItemModel createBeaconListItem(String uid, DatabaseManager db) {
        BeaconListItemModel beaconListItem = null;
        if (db != null) {
            BeaconModel beacon = db.getBeacon(uid);
            if (beacon != null) {
                Exhibitor exhibitor = db.getExhibitor(beacon.getExhibitorId());
                if (exhibitor != null) {
                    beaconListItem = new BeaconListItemModel(beacon, exhibitor);
                }
                Booth booth = db.getBooth(beacon.getSpecialShowID());
                if (booth != null) {
                    beaconListItem = new BeaconListItemModel(beacon, booth);
                }
                if (booth == null && exhibitor == null) {
                    beaconListItem = new BeaconListItemModel(beacon);
                }
            }
        }
        return beaconListItem;
    }


    public void setBeaconListener(FairBeaconListener listener) {
        mBeaconListener = listener;
    }

    public void removeBeaconListener() {
        mBeaconListener = null;
    }

    public DatabaseManager getDatabaseManager() {
        // Stays null until a fair configuration exists. The file name joins the fair id and the
        // language string: id "42" with language "en" opens "42_en.sqlite".
        if (dbMgr == null && getFairConfiguration() != null) {
            String dbName = String.format("%s_%s.sqlite", getFairConfiguration().getId(), getString(R.string.lang));

            dbMgr = new DatabaseManager(this, dbName);
        }
        return dbMgr;
    }

    public BeaconManager getBeaconManager() {
        return mBeaconManager;
    }

    public SettingsManager getSettingsManager() {
        if (settingsMgr == null) {
            settingsMgr = new SettingsManager(this);
        }
        return settingsMgr;
    }

    public void setFairConfiguration(FairConfiguration configuration) {
        String previousMasterFairId = fairConfiguration != null ? fairConfiguration.getId() : null;
        String newMasterFairId = configuration != null ? configuration.getId() : null;
        // Nothing happens when the id is unchanged, including null to null. When one fair replaces
        // another, the managers are dropped first so the next getters open the new fair's
        // database.
        if (!TextUtils.equals(previousMasterFairId, newMasterFairId)) {
            if (previousMasterFairId != null) {
                resetManagers();
            }
            fairConfiguration = configuration;

            String configString = null;
            if (configuration != null) {
                GsonUtils gson = GsonUtils.getInstance();
                configString = gson.toJson(configuration);
            }
            // A null configuration stores null, so getFairConfiguration later finds no string and
            // returns null.
            getSettingsManager().storeStringValue("current_config", configString);
        }
    }

    protected void resetManagers() {
        dbMgr = null;
        settingsMgr = null;
    }

    public void resetApp() {
        if (dbMgr != null){
            // Deletes the file under the same name getDatabaseManager builds, so it must run while
            // fairConfiguration is still set.
            deleteDatabase(String.format("%s_%s.sqlite", fairConfiguration.getId(), getString(R.string.lang)));
            dbMgr = null;
        }
        // the next start chooses and stores the configuration anew
        fairConfiguration = null;
        if (mRegionBootstrap != null){
            mBeaconManager = null;
            mRegionBootstrap.disable();
        }
    }

    public FairConfiguration getFairConfiguration() {
        // Loaded lazily from the JSON string that setFairConfiguration stores. A missing or empty
        // string leaves the result null.
        if (fairConfiguration == null) {
            String configuration = getSettingsManager().getStringValue("current_config");
            if (!TextUtils.isEmpty(configuration)) {
                GsonUtils gson = GsonUtils.getInstance();
                fairConfiguration = gson.fromJson(configuration, FairConfiguration.class);
            }
        }
        return fairConfiguration;
    }



    public void setBluetooth(boolean enable) {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (enable) {
                bluetoothAdapter.enable();
            } else {
                bluetoothAdapter.disable();
            }
        }
    }

    public void setLocation(Activity activity) {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), INTENT_LOCATION_ID);
    }

    /**
     * Returns -1 when the device has no adapter, 1 when Bluetooth is on and 0 when it is off.
     */
    public int getBluetoothStatus() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return -1;
        } else {
            return (bluetoothAdapter.isEnabled() ? 1 : 0);
        }
    }

    public boolean deviceIsBleReady() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public void registerBluetoothChangeReceiver() {
        // Registers at most once. Only the final STATE_OFF and STATE_ON states reach the listener,
        // and the turning-on and turning-off states are ignored.
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                        if (state == BluetoothAdapter.STATE_OFF) {
                           if (mBeaconListener != null) {
                               mBeaconListener.onBluetoothStatusChange(false);
                           }
                        } else if (state == BluetoothAdapter.STATE_ON) {
                            if (mBeaconListener != null) {
                                mBeaconListener.onBluetoothStatusChange(true);
                            }
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(mReceiver, filter);
        }
    }

    public void unregisterBluetoothChangeReceiver() {
        if (mReceiver != null) {
            // Unregistering a receiver the system no longer knows throws IllegalArgumentException.
            // The field is cleared either way, so a later register call works again.
            try {
                unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException exception) {
                exception.printStackTrace();
            }
            mReceiver = null;
        }
    }

    public interface FairBeaconListener {
        void addBeacon(BeaconListItemModel beacon);
        void removeBeacon(BeaconListItemModel beacon);
        void onBluetoothStatusChange(boolean isConnected);
    }

    private static final String CHANNEL_ID = "bluetooth_service";
    private static final String CHANNEL_NAME = "Bluetooth Service";

    private Notification buildNotification() {
        PendingIntent pendingIntent;
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Clearing the package and adding these flags makes the tap bring the launcher task to the
        // front, or start it when no task exists.
        intent.setPackage(null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        pendingIntent = PendingIntent.getActivity(this, 0,
                intent, 0);

        NotificationCompat.Builder notification;
        // From Android O a notification must name a channel, so the channel is created first.
        // Older versions use the constructor without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = createNotificationChannel();
            notification = new NotificationCompat.Builder(this, channelId);
        } else {
            notification = new NotificationCompat.Builder(this);
        }

        notification.setContentTitle(getString(R.string.foreground_service_near_by));
        notification.setContentText(getString(R.string.foreground_service_notification_text));
        notification.setSmallIcon(R.drawable.ic_statusbar_nearby);
        notification.setOngoing(true);
        notification.setWhen(System.currentTimeMillis());
        notification.setContentIntent(pendingIntent);

        return notification.build();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        // Minimum importance keeps the persistent scanning notification as quiet as possible.
        NotificationChannel channel =
                new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);

        // Configure the notification channel.
        channel.setLightColor(Color.CYAN);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager service = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (service != null) {
            service.createNotificationChannel(channel);
        }

        return CHANNEL_ID;
    }

    /**
     * Uses the exhibition dates from the current database. When the fair is not in progress, both
     * the date check and monitoring are stopped.
     */
    public void checkFairStatus() {
        Date eventStartDate = getDatabaseManager().getExhibition().getParsedStartDate();
        Date eventEndDate = getDatabaseManager().getExhibition().getParsedEndDate();

        Date now = Calendar.getInstance().getTime();

        // Open interval: a time equal to the start or end date, or a missing date, counts as
        // outside the fair, and monitoring is then shut down.
        mIsFairToday = eventStartDate != null && eventEndDate != null && now.after(eventStartDate) && now.before(eventEndDate);

        if (!mIsFairToday) {
            stopDateCheckerTask();
            disableMonitoring();
        }
    }

    private final Handler mHandler = new Handler();
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            // If checkFairStatus throws, stopped stays false, so the check is still posted again
            // before the exception propagates. A run that finds the fair over does not repost.
            boolean stopped = false;
            try {
                checkFairStatus();
                stopped = !mIsFairToday;
            } finally {
                if (!stopped) {
                    mHandler.postDelayed(mStatusChecker, FAIR_TAKES_PLACE_TIME);
                }
            }
        }
    };

    void startDateCheckerTask() {
        // Runs the first check at once on the calling thread. Later checks are posted to mHandler
        // every 30 seconds.
        mStatusChecker.run();
    }

    void stopDateCheckerTask() {
        mHandler.removeCallbacks(mStatusChecker);
    }

    public void showNearbyDialog(FragmentActivity activity) {
        // The flag is set before the dialog is shown, so the dialog appears at most once, even if
        // it is dismissed by the process ending.
        if (!getSettingsManager().getBooleanValue("nearby_foreground")) {
            getSettingsManager().storeBooleanValue("nearby_foreground", true);
            new AlertDialog.Builder(activity)
                    .setTitle(getResources().getString(R.string.app_name) + " " +
                            getString(R.string.foreground_service_notification_title))
                    .setMessage(R.string.foreground_service_dialog_text)
                    .setCancelable(false)
                    .setNegativeButton(R.string.foreground_service_stop, (dialog, which) -> {
                        // Declining turns off background scanning. A foreground service that is
                        // already running keeps going until the app restarts, so the user is
                        // offered a restart.
                        getSettingsManager().storeBooleanValue("nearby_disable_foreground", false);
                        mBackgroundScanning = false;
                        if (isForegroundActive()) {
                            showRestartDialog(activity, null);
                        }
                        dialog.cancel();
                    })
                    .setPositiveButton(R.string.foreground_service_ok, (dialog, which) -> {
                        getSettingsManager().storeBooleanValue("nearby_disable_foreground", true);
                        mBackgroundScanning = true;
                        dialog.cancel();
                    })
                    .show();
        }
    }

    /**
     * Monitoring is stopped, SplashActivity is scheduled 100 ms ahead through AlarmManager, and
     * the process ends. FLAG_CANCEL_CURRENT replaces any restart intent still pending.
     */
    public void restartApplication() {
        disableMonitoring();
        Intent restartIntent = new Intent(getApplicationContext(), SplashActivity.class);
        int pendingIntentId = INTENT_RESTART_ID;
        PendingIntent pendingIntent = PendingIntent
                .getActivity(getApplicationContext(), pendingIntentId, restartIntent,
                                 PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);
        if (mgr != null) {
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        }
        System.exit(0);
    }

    public void showRestartDialog(Context activity, DialogCallback callback) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.foreground_service_restart_required)
                .setMessage(R.string.foreground_service_restart_required_text)
                .setCancelable(false)
                .setPositiveButton(R.string.foreground_service_ok, (dialog, which) -> {
                    dialog.cancel();
                    restartApplication();
                })
                .setNegativeButton(R.string.foreground_service_undone, (dialog, which) -> {
                    // Declining the restart first tells the callback, then switches the stored
                    // flag and the field back to background scanning.
                    if (callback != null) {
                        callback.onDeclineClicked();
                    }
                    getSettingsManager().storeBooleanValue("nearby_disable_foreground", true);
                    mBackgroundScanning = true;
                    dialog.cancel();
                })
                .show();
    }

    public boolean showOnboardingTutorial() {
        // True when any onboarding step is still open. The questions step counts as done when
        // either its shown flag or its answered flag is set.
        return !getSettingsManager().getBooleanValue("onboarding_new_features")
                || !getSettingsManager().getBooleanValue("onboarding_importain_data")
                || (!getSettingsManager().getBooleanValue("onboarding_questions") &&
                !getSettingsManager().getBooleanValue("onboarding_questions_answered"))
                || !getSettingsManager().getBooleanValue("myacount_loggedin");
    }

    public boolean isLocationServicesEnabled() {
        boolean locationServicesEnabled = false;
        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if(lm != null) {
            boolean gpsProvider =  lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkProvider =  lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Both the GPS and the network provider must be on. If either one is off, the method
            // returns false.
            if(gpsProvider && networkProvider) {
                locationServicesEnabled = true;
            }
        }
        return locationServicesEnabled;
    }

    protected TrackingManager getTrackingManager() {
        return null;
    }
    /**
     * Empty hook that addBeacon calls on each newly detected beacon.
     */
    protected void trackBeacon(BeaconListItemModel beacon) {}
}
