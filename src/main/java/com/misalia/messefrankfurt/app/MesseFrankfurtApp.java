/*
 * Application object that builds each app-wide manager, the image loader, the Flutter helper and
 * the OkHttp client lazily on first use and keeps it for the life of the process. Activities reach
 * these objects through static helpers that resolve the Application from an Activity; every one of
 * those helpers returns null when the activity is null or its application is not this class. The
 * image helpers turn a stored path into a full URL through the fair configuration when one exists,
 * or use the path as given, and then hand it to the shared image loader. resetManagers stops audio
 * playback and drops most cached managers, so the next getter call builds fresh ones against the
 * current state. Small helpers create download, trends and audio folders under the app data
 * directory and check network, telephony and intent support.
 */
package com.misalia.messefrankfurt.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.ImageView;

import com.ixridor.sdk.utils.AdApplicationService;
import com.bumptech.glide.request.RequestListener;
import com.misalia.messefrankfurt.manager.AudioGuideManager;
import com.misalia.messefrankfurt.manager.DataDownloadManager;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.DataSyncManager;
import com.misalia.messefrankfurt.manager.DatabaseManager;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.manager.ImageLoader;
import com.misalia.messefrankfurt.manager.PushManager;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.manager.TrackingManager;
import com.misalia.messefrankfurt.model.BeaconListItemModel;
import com.misalia.messefrankfurt.tools.FlutterTools;
import com.misalia.messefrankfurt.utils.FileUtils;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class MesseFrankfurtApp extends BeaconApp implements AdApplicationService.ServiceListener {

    public static String LAYAR_PACKAGE_NAME = "com.layar";

    /**
     * Each of these is null until its getter first builds it; resetManagers sets all of them back
     * to null except flutterTools and mAdService.
     */
    private DataSyncManager syncMgr;
    private DataModelManager modelMgr;
    private FavoriteManager faveMgr;
    private DataDownloadManager downMgr;
    private AudioGuideManager audioMgr;
    private TrackingManager trackMgr;
    private OkHttpClient okHttpClient;
    private PushManager pushMgr;
    private ImageLoader imageLoader;
    private FlutterTools flutterTools;
    /**
     * Set once in onCreate and never cleared, so getAdService returns null only before onCreate
     * has run.
     */
    private AdApplicationService mAdService;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate so the base application is set up before the ad service
        // starts.
        mAdService = AdApplicationService.init();
    }

    @Override
    public void resetManagers() {
        // The base class resets its own state first; the fields below are then nulled so that each
        // getter builds a new instance on its next call.
        super.resetManagers();

        // get rid of everything that might have an own state

        // reset gson utilities
        GsonUtils.clearInstance();

        // models
        modelMgr = null;
        syncMgr = null;
        faveMgr = null;

        // downloads
        downMgr = null;

        // audio
        if (audioMgr != null) {
            // Playback is stopped before the reference is dropped; otherwise the old manager could
            // keep playing with no reference left here to stop it.
            audioMgr.stopPlaying();
        }
        audioMgr = null;

        // tracking
        trackMgr = null;

        // image loading
        imageLoader = null;

        // various others
        okHttpClient = null;
        pushMgr = null;
    }

    @Override
    public void onLowMemory() {
        // Only the model manager's contents are cleared; the instance stays cached and is reused
        // after the memory pressure passes.
        if (modelMgr != null) {
            modelMgr.clear();
        }
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        // Stops any playing audio guide before the process ends; nothing happens if no audio
        // manager was ever created.
        if (audioMgr != null) {
            audioMgr.stopPlaying();
        }
        super.onTerminate();
    }

    /**
     * With no fair configuration loaded yet, the stored path is returned unchanged rather than
     * null.
     */
    public String getLogoUrl(String logoPathFromDb) {
        if (getFairConfiguration() != null) {
            return getFairConfiguration().buildLogoUrl(logoPathFromDb);
        } else {
            return logoPathFromDb;
        }
    }

    /**
     * Each of the four load...Into methods derives its URL in the same way and differs only in
     * which build method of the fair configuration it calls.
     */
    public void loadLogoInto(String urlFromDb, ImageView into) {

        final String url;
        if (getFairConfiguration() != null) {
            url = getFairConfiguration().buildLogoUrl(urlFromDb);
        } else {
            url = urlFromDb;
        }

        // getImageLoader creates the loader on first use, so this works even straight after
        // resetManagers.
        getImageLoader().loadImage(this, url, into);
    }

    public void loadImageInto(String urlFromDb, ImageView into) {

        final String url;
        if (getFairConfiguration() != null) {
            url = getFairConfiguration().buildImageUrl(urlFromDb);
        } else {
            url = urlFromDb;
        }

        getImageLoader().loadImage(this, url, into);
    }

    public void loadEventIconInto(String urlFromDb, ImageView into) {

        final String url;
        if (getFairConfiguration() != null) {
            url = getFairConfiguration().buildEventIconUrl(urlFromDb);
        } else {
            url = urlFromDb;
        }

        getImageLoader().loadImage(this, url, into);
    }

    public void loadEventImageInto(String urlFromDb, ImageView into) {

        final String url;
        if (getFairConfiguration() != null) {
            url = getFairConfiguration().buildEventImageUrl(urlFromDb);
        } else {
            url = urlFromDb;
        }

        getImageLoader().loadImage(this, url, into);
    }

    public void loadAssetImageInto(String assetPathFolder, ImageView into) {
        // The asset path is appended to the asset URI prefix, so "maps/hall.png" is loaded from
        // the app's assets folder as maps/hall.png.
        Uri imageUri = Uri.parse("file:///android_asset/" + assetPathFolder);
        getImageLoader().loadImage(this, imageUri, into);
    }

    public void loadFileImageInto(File localFile, ImageView into) {
        getImageLoader().loadImage(this, localFile, into);
    }

    /**
     * The listener is passed through to the image loader, letting callers react when the load of
     * the local file succeeds or fails.
     */
    public void loadFileImageInto(File localFile, ImageView into, RequestListener listener) {
        getImageLoader().loadImage(this, localFile, into, listener);
    }

    /**
     * Returns null for a null activity, and also when its application is not a MesseFrankfurtApp.
     */
    public static MesseFrankfurtApp fromActivity(Activity activity) {
        if (activity != null) {
            return fromApplication(activity.getApplication());
        } else {
            return null;
        }
    }

    public static MesseFrankfurtApp fromApplication(Application application) {
        if (application instanceof MesseFrankfurtApp) {
            return (MesseFrankfurtApp) application;
        } else {
            return null;
        }
    }

    /**
     * Each static getter resolves the app through fromActivity and returns null instead of
     * throwing when no app can be found.
     */
    public static DataSyncManager getDataSyncManager(Activity activity) {
        MesseFrankfurtApp app = fromActivity(activity);
        return app != null ? app.getDataSyncManager() : null;
    }

    public static FavoriteManager getFavoriteManager(Activity activity) {
        MesseFrankfurtApp app = fromActivity(activity);
        return app != null ? app.getFavoriteManager() : null;
    }

    public static SettingsManager getSettingsManager(Activity activity) {
        MesseFrankfurtApp app = fromActivity(activity);
        return app != null ? app.getSettingsManager() : null;
    }

    public static DatabaseManager getDatabaseManager(Activity activity) {
        MesseFrankfurtApp app = fromActivity(activity);
        return app != null ? app.getDatabaseManager() : null;
    }

    public static DataModelManager getDataModelManager(Activity activity) {
        MesseFrankfurtApp app = fromActivity(activity);
        return app != null ? app.getDataModelManager() : null;
    }

    public static DataDownloadManager getDownloadManager(Activity activity) {
        MesseFrankfurtApp app = fromActivity(activity);
        return app != null ? app.getDownloadManager() : null;
    }

    public static AudioGuideManager getAudioManager(Activity activity) {
        MesseFrankfurtApp app = fromActivity(activity);
        return app != null ? app.getAudioManager() : null;
    }

    public static TrackingManager getTrackingManager(Activity activity) {
        MesseFrankfurtApp app = fromActivity(activity);
        return app != null ? app.getTrackingManager() : null;
    }

    /**
     * Returns null when there is no app, and also when the request or the callback is null,
     * because the instance method then enqueues nothing.
     */
    public static Call enqueueHttpRequest(Activity activity, Request request, Callback callback) {
        MesseFrankfurtApp app = fromActivity(activity);
        return app != null ? app.enqueueHttpRequest(request, callback) : null;
    }

    /**
     * Passes this application as context, so the manager lives as long as the process unless
     * resetManagers drops it.
     */
    public DataSyncManager getDataSyncManager() {
        if (syncMgr == null) {
            syncMgr = new DataSyncManager(this);
        }
        return syncMgr;
    }

    public DataModelManager getDataModelManager() {
        if (modelMgr == null) {
            modelMgr = new DataModelManager(this);
        }
        return modelMgr;
    }

    public FavoriteManager getFavoriteManager() {
        if (faveMgr == null) {
            faveMgr = new FavoriteManager(this);
        }
        return faveMgr;
    }

    /**
     * Unlike the other managers, the download manager is built without a context.
     */
    public DataDownloadManager getDownloadManager() {
        if (downMgr == null) {
            downMgr = new DataDownloadManager();
        }

        return downMgr;
    }

    public AudioGuideManager getAudioManager() {

        if (audioMgr == null) {
            audioMgr = new AudioGuideManager(this);
        }

        return audioMgr;
    }

    @Override
    public TrackingManager getTrackingManager() {

        // While the fair configuration is null no manager is built and null is returned, so
        // callers must check the result, as trackBeacon does.
        if (trackMgr == null && getFairConfiguration() != null) {
            trackMgr = new TrackingManager(this, getFairConfiguration());
        }

        return trackMgr;
    }

    public PushManager getPushManager() {
        return getPushManager(true);
    }

    /**
     * Passing false lets callers look for an existing push manager without creating one; the
     * result is then null if none exists yet.
     */
    public PushManager getPushManager(boolean autoCreate) {
        if (pushMgr == null && autoCreate) {
            pushMgr = new PushManager(this);
        }
        return pushMgr;
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            // Uses the application context so the loader holds no reference to an Activity.
            imageLoader = new ImageLoader(getApplicationContext());
        }
        return imageLoader;
    }

    public FlutterTools getFlutterTools() {
        if (flutterTools == null) {
            flutterTools = new FlutterTools(getApplicationContext());
        }
        return flutterTools;
    }

    /**
     * The call runs asynchronously; OkHttp invokes the callback on a background thread, not the
     * main thread. The returned Call can be used to cancel it.
     */
    public Call enqueueHttpRequest(Request request, Callback callback) {

        final Call call;

        if (request != null && callback != null) {
           call = getOkHttpClient().newCall(request);
           call.enqueue(callback);
        }
        else {
            call = null;
        }

        return call;
    }

    public OkHttpClient getOkHttpClient() {

        if (okHttpClient == null) {
            // Connect and write fail after 10 seconds and reads after 30 seconds; cache(null)
            // turns off OkHttp's response cache, so every request goes to the network.
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .cache(null)
                    .build();
        }

        return okHttpClient;
    }

    /**
     * True when at least one activity matches the intent with the default category; false for a
     * null context.
     */
    public static boolean isIntentAvailable(Context applicationContext, final Intent intent) {
        if (applicationContext != null) {
            final PackageManager packageManager = applicationContext.getPackageManager();
            List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return infos.size() > 0;
        }
        return false;
    }

    public static String createPlayStoreLink(String packageName) {
        // The package name is appended as the id query parameter without encoding.
        return "http://play.google.com/store/apps/details?id=" + packageName;
    }

    /**
     * False when there is no active network at all, and also when one exists but is not connected
     * yet.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Makes sure the "download" folder under the data directory exists, then returns a File for
     * the name; the file itself is not created here.
     */
    public File createFile(String filename) {

        File baseDir = FileUtils.getDataDir(this);

        File downloadDir = new File(baseDir, "download");
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }

        return new File(downloadDir, filename);
    }

    /**
     * Same as createFile, but the folder is "trends".
     */
    public File createTrendsFile(String filename) {

        File baseDir = FileUtils.getDataDir(this);

        File downloadDir = new File(baseDir, "trends");
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }

        return new File(downloadDir, filename);
    }

    /**
     * Same as createFile, but the folder is "audio_guide".
     */
    public File createAudioFile(String filename) {

        File baseDir = FileUtils.getDataDir(this);

        File audioDir = new File(baseDir, "audio_guide");
        if (!audioDir.exists()) {
            audioDir.mkdirs();
        }

        return new File(audioDir, filename);
    }

    /**
     * Reports whether the device has the telephony feature; false when no PackageManager is
     * available.
     */
    public boolean canMakePhoneCalls(){
        boolean canMakeCalls = false;
        PackageManager pm = getBaseContext().getPackageManager();
        if (pm != null) {
            canMakeCalls = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        }
        return canMakeCalls;
    }

    @Override
    protected void trackBeacon(BeaconListItemModel item) {
        // The base class tracks the beacon first; an extra tracking action is sent only when the
        // item has an id and a tracking manager exists.
        super.trackBeacon(item);

        if (item != null && item.getId() != null && getTrackingManager() != null) {
            final String actionCode = "30"; // TODO: what action code to use?
            // Joins id and tracking name with a dot, so id "12" and name "hall3" give "12.hall3".
            final String actionDetail = String.format("%s.%s", item.getId(), item.getTrackingName());
            getTrackingManager().trackAction("beacon_message", actionCode, actionDetail, true);
        }
    }

    @Override
    public AdApplicationService getAdService() {
        return mAdService;
    }
}
