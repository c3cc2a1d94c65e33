/*
 * Downloads fair data over HTTP through the app's OkHttp client and turns it into cached JSON
 * files, database rows and callback results. Single requests such as exhibitor search, ticket
 * contacts and the configuration are enqueued and report through DataSyncCallback. The full import
 * runs in ImportTask on a background thread with blocking calls. It reads the stored exhibition
 * from DatabaseManager, fetches hall, audio guide and exhibition data, then updates each entity
 * type inside one transaction while advancing the shared Exhibition.LastUpdate timestamps.
 * Watchlist synchronisation first migrates local entries, then posts them with the stored account
 * credentials and merges the server's answer.
 */
package com.misalia.messefrankfurt.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.AudioGuide;
import com.misalia.messefrankfurt.model.Error;
import com.misalia.messefrankfurt.model.Exhibition;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.ExhibitorFilter;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.HallData;
import com.misalia.messefrankfurt.model.TicketContact;
import com.misalia.messefrankfurt.model.TicketContactRequest;
import com.misalia.messefrankfurt.model.WatchListEntryEvent;
import com.misalia.messefrankfurt.model.WatchListEntryExhibitor;
import com.misalia.messefrankfurt.model.WatchListItem;
import com.misalia.messefrankfurt.model.WatchListRequest;
import com.misalia.messefrankfurt.model.WatchListResponse;
import com.misalia.messefrankfurt.net.ConfigResponse;
import com.misalia.messefrankfurt.net.ExhibitorSearchResult;
import com.misalia.messefrankfurt.net.LiveDataResponse;
import com.misalia.messefrankfurt.net.RequestFactory;
import com.misalia.messefrankfurt.utils.FileUtils;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds the application object and at most one running ImportTask. The instance methods use the
 * application as their context, HTTP client and source of the other managers.
 */
public class DataSyncManager {

    /**
     * Serves as the log tag and as the entity name of the error returned when no DatabaseManager
     * is available.
     */
    private static final String TAG = DataSyncManager.class.getName();

    private final MesseFrankfurtApp app;

    /**
     * File names for JSON caches. FILENAME_HALL_DATA and FILENAME_AUDIO_GUIDE are written into the
     * fair's own directory by the loaders below, and FILENAME_CONFIG goes into the shared data
     * directory.
     */
    public static final String FILENAME_HALL_DATA = "hall_data.json";
    public static final String FILENAME_AUDIO_GUIDE = "audio_guide.json";
    public static final String FILENAME_CONFIG = "fair_configuration.json";
    public static final String FILENAME_EXHIBITOR_FILTER = "exhibitor_filter.json";
    public static final String FILENAME_SESSION_FILTER = "session_filter.json";
    public static final String FILENAME_SESSION_CONTACT_FILTER = "session_contact_filter.json";
    public static final String FILENAME_JOBOFFERS_FILTER = "joboffers_filter.json";
    public static final String FILENAME_NEWS_FILTER = "news_filter.json";
    public static final String FILENAME_WATCHLIST_FILTER = "watchlist_filter.json";
    public static final String FILENAME_EXHIBITOR_WATCHLIST_FILTER = "exhibitor_filter_watchlist.json";
    public static final String FILENAME_EVENT_FILTER = "event_filter.json";
    public static final String FILENAME_EVENT_WATCHLIST_FILTER = "event_filter_watchlist.json";

    /**
     * Values for the checkUpdate argument of importData. 1 lets a fair with a new start date
     * replace the stored one, 2 keeps the stored data and switches to offline mode, and 3 only
     * reports whether newer data exists. Any other value, such as the 0 used when the task gets no
     * argument, turns a start-date change into a FAIR_UPGRADE error.
     */
    public static final int FAIR_UPGRADE_ALLOWED = 1;
    public static final int FAIR_UPGRADE_IGNORE = 2;
    public static final int FAIR_CHECK_FOR_UPDATE_ONLY = 3;

    /**
     * Non-null while an import runs. importData starts nothing new until onPostExecute clears it.
     */
    private ImportTask importTask;
    private SimpleDateFormat dateFormat;

    public DataSyncManager(final MesseFrankfurtApp app){
        this.app=app;
    }

    /**
     * Requests the top box exhibitors for the filter and delivers the parsed ExhibitorSearchResult
     * through cb. The result is flagged as top-of-category when the request that produced it
     * carries the tag TOP_OF_CATEGORY. The returned Call is null when enqueueing failed, and cb
     * has then already received an error.
     */
    public Call loadTopBoxExhibitor(final ExhibitorFilter filter, final DataSyncCallback<ExhibitorSearchResult> cb) {
        Request request = RequestFactory.createGetTopboxRequest(app.getFairConfiguration(), filter);
        Call call = app.enqueueHttpRequest(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures pass the exception message on; the non-success status branch
                // below builds its error without a message.
                cb.onError(new com.misalia.messefrankfurt.model.Error(
                        Error.ACTION_REQUEST, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The HTTP status is checked before the body is parsed.
                if (!response.isSuccessful()) {
                    response.close();
                    cb.onError(new com.misalia.messefrankfurt.model.Error(
                            Error.ACTION_REQUEST, null));
                    return;
                }
                String json = response.body().string();
                ExhibitorSearchResult result = GsonUtils.getInstance().fromJson(json, ExhibitorSearchResult.class);
                // tag() returns the object attached when the request was built. Calling equals on
                // the constant string keeps a null or non-string tag false instead of throwing.
                result.setTopOfCategory(response.request() != null &&
                        "TOP_OF_CATEGORY".equals(response.request().tag()));
                // The body was read completely into json, so closing here frees the connection
                // before cb runs.
                response.close();
                cb.onSuccess(result);
            }
        });
        // A null Call is treated as a failed enqueue. The error is reported right here,
        // synchronously on the caller's thread, rather than from an HTTP callback.
        if (call == null) {
            cb.onError(new com.misalia.messefrankfurt.model.Error(
                    Error.ACTION_REQUEST, null));
        }
        return call;
    }

    /**
     * Sends the contact request for ticketId and parses the body into a TicketContact. A transport
     * failure carries the IOException message, while a non-success status gives an error without a
     * message.
     */
    public Call loadTicketContact(String ticketId, TicketContactRequest contactRequest, final DataSyncCallback<TicketContact> cb) {
        Request request = RequestFactory.createTicketContactRequest(app.getFairConfiguration(), ticketId, contactRequest);
        Call call = app.enqueueHttpRequest(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                cb.onError(new com.misalia.messefrankfurt.model.Error(
                        Error.ACTION_REQUEST, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    cb.onError(new com.misalia.messefrankfurt.model.Error(
                            Error.ACTION_REQUEST, null));
                    return;
                }
                String json = response.body().string();
                TicketContact tc = GsonUtils.getInstance().fromJson(json, TicketContact.class);
                response.close();
                cb.onSuccess(tc);
            }
        });
        if (call == null) {
            cb.onError(new com.misalia.messefrankfurt.model.Error(
                    Error.ACTION_REQUEST, null));
        }
        return call;
    }

    /**
     * Runs the exhibitor search for the filter. Unlike the other enqueued requests, failures
     * inside the callback are reported with localized texts from the app's resources, so they can
     * be shown as they are.
     */
    public Call searchExhibitor(final ExhibitorFilter filter, final DataSyncCallback<ExhibitorSearchResult> cb) {
        Request request = RequestFactory.createGetSearchExhibitorRequest(app.getFairConfiguration(), filter);
        Call call = app.enqueueHttpRequest(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                cb.onError(new com.misalia.messefrankfurt.model.Error(
                        Error.ACTION_REQUEST, app.getString(R.string.response_unknown_error)));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String json = response.body().string();
                    ExhibitorSearchResult result = GsonUtils.getInstance().fromJson(json, ExhibitorSearchResult.class);
                    response.close();
                    cb.onSuccess(result);
                } else {
                    // The status is read before close. It selects the timeout text when it equals
                    // Error.SERVER_TIMEOUT and the generic server error text for every other
                    // status.
                    int code = response.code();
                    response.close();
                    switch (code) {
                        case Error.SERVER_TIMEOUT:
                            cb.onError(new com.misalia.messefrankfurt.model.Error(
                                    Error.ACTION_REQUEST, app.getString(R.string.response_server_error_timeout)));
                            break;
                        default:
                            cb.onError(new com.misalia.messefrankfurt.model.Error(
                                    Error.ACTION_REQUEST, app.getString(R.string.response_server_error)));
                            break;
                    }
                }
            }
        });
        if (call == null) {
            cb.onError(new com.misalia.messefrankfurt.model.Error(
                    Error.ACTION_REQUEST, null));
        }
        return call;
    }

    /**
     * Blocking download of hall data, so it must run off the main thread; ImportTask calls it from
     * doInBackground. A parsed result is cached in the fair's directory under FILENAME_HALL_DATA.
     * Its image URLs, resolved against the hall image base URL, are appended to
     * preloadImageUrlList. IOExceptions are only logged, so the import continues without hall
     * data.
     */
    public void loadHallData(final FairConfiguration conf, List<String> preloadImageUrlList) {
        Request request = RequestFactory.createGetHallsRequest(conf);
        // When the factory builds no request, the method returns without caching anything or
        // touching the list.
        if (request == null) {
            return;
        }
        HallData hallData = null;
        try {
            // execute blocks the calling thread until the response arrives or an IOException is
            // thrown.
            Response response = app.getOkHttpClient().newCall(request).execute();
            if (response.isSuccessful()) {
                Reader respReader = response.body().charStream();
                hallData = GsonUtils.getInstance().fromJson(respReader, HallData.class);
                if (hallData!=null){
                    storeObject(app, hallData, FILENAME_HALL_DATA, conf);
                }
                respReader.close();
            }
            response.close();
        }catch (IOException e){
            e.printStackTrace();
        }
        // hallData is still null after a failed status or an IOException, so only a successful
        // download contributes URLs.
        if (preloadImageUrlList!=null && hallData!=null){
            preloadImageUrlList.addAll(hallData.getAllImageUrls(conf.getHallImageBaseUrl()));
        }
    }

    /**
     * Same flow as loadHallData, applied to the audio guide list. It is a blocking fetch that
     * caches per fair under FILENAME_AUDIO_GUIDE and adds image URLs to the preload list only when
     * parsing yielded a list.
     */
    public void loadAudioGuide(final FairConfiguration conf, List<String> preloadImageUrlList) {
        Request request = RequestFactory.createAudioGuideRequest(conf);
        if (request == null) {
            return;
        }
        AudioGuide.AudioGuideList audioGuideList = null;
        try {
            Response response = app.getOkHttpClient().newCall(request).execute();
            if (response.isSuccessful()) {
                Reader respReader = response.body().charStream();
                audioGuideList = GsonUtils.getInstance().fromJson(respReader, AudioGuide.AudioGuideList.class);
                if (audioGuideList != null) {
                    storeObject(app, audioGuideList, FILENAME_AUDIO_GUIDE, conf);
                }
                respReader.close();
            }
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (audioGuideList != null && preloadImageUrlList != null) {
            preloadImageUrlList.addAll(audioGuideList.getAllImageUrls());
        }
    }

    /**
     * Fetches the fair configuration for the app's language string and caches it in the shared
     * data directory. When the network call fails, the last cached response is delivered instead.
     * Only when no cache exists does cb get an error, coded NO_CONFIG.
     */
    public Call loadConfiguration(final DataSyncCallback<ConfigResponse>cb, final int checkUpdate) {
        if (app==null){
            return null;
        }
        Request request = RequestFactory.createGetConfigRequest(app, app.getString(R.string.lang));
        Call call = app.enqueueHttpRequest(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Fallback to the file that storeConfigurationResponse wrote on an earlier
                // successful load.
                ConfigResponse cr = restoreConfigurationResponse();
                if (cr!=null){
                    onConfigResponse(cr);
                }else {
                    onError(new com.misalia.messefrankfurt.model.Error(
                            Error.ACTION_PARSE,
                            e.getMessage()));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Reader respReader = null;
                ConfigResponse cr;
                // The body is parsed whatever the HTTP status. The finally block closes response
                // and reader even when parsing throws.
                try{
                    respReader = response.body().charStream();
                    cr = GsonUtils.getInstance().fromJson(respReader, ConfigResponse.class);
                } finally {
                    response.close();
                    if (respReader!=null){
                        respReader.close();
                    }
                }
                if (cr==null){
                    onError(new com.misalia.messefrankfurt.model.Error(
                            Error.ACTION_PARSE,
                            null));
                }else {
                    // The cache is written before cb runs, so a later network failure can fall
                    // back to this response.
                    storeConfigurationResponse(cr);
                    onConfigResponse(cr);
                }
            }

            private void onConfigResponse(ConfigResponse cr) {
                cb.onSuccess(cr);
            }

            // Every error raised from this callback is labelled "Configuration" with code
            // NO_CONFIG. This matches the error built below when enqueueing fails.
            private void onError(com.misalia.messefrankfurt.model.Error e) {
                e.setEntity("Configuration");
                e.setCode(Error.NO_CONFIG);
                cb.onError(e);
            }
        });
        if (call == null) {
            cb.onError(new com.misalia.messefrankfurt.model.Error(
                    Error.ACTION_REQUEST, Error.NO_CONFIG, "Configuration", null));
        }
        return call;
    }

    /**
     * Upgrades exhibitor watchlist entries that have no fair id. Each one is looked up in the data
     * model by its id used as a sync key; a found entry is bound to that Exhibitor and a missing
     * one is dropped. Example: A has a fair id, B and C do not, and only B is found. A is
     * untouched, B is rebound, C is removed, and the list is stored.
     */
    protected void migrateWatchlist(final FavoriteManager fm) {
        if (fm == null || app == null) {
            return;
        }
        boolean updated = false;
        WatchListItem.WatchList watchList = fm.getWatchList("Exhibitor");
        // Iterator.remove lets entries be dropped during the loop without a
        // ConcurrentModificationException.
        Iterator<WatchListItem> it = watchList.iterator();
        while(it.hasNext()){
            WatchListItem wi = it.next();
            if (wi.getFairId()==null){
                updated = true;
                // Without a DataModelManager no lookup can succeed, so every entry lacking a fair
                // id is removed.
                DataModelManager dm = app.getDataModelManager();
                Exhibitor e = null;
                if (dm!=null){
                    e = dm.getExhibitorBySyncKey(wi.getId());
                }
                if (e!=null){
                    // migrate this item
                    wi.setItem(e);
                }else{
                    // remove this item
                    it.remove();
                }
            }
        }
        // The list is written back only when at least one entry lacked a fair id.
        if (updated){
            fm.storeWatchList("Exhibitor");
        }
    }

    /**
     * Sends the local watchlists together with the stored account credentials and merges the
     * server's exhibitor and event entries back into them. On success the returned account id is
     * stored via updateAccountId and passed to cb. A 403 logs the account out. cb may be null at
     * every point, and results are then simply not reported.
     */
    public void synchronizeWatchList(final DataSyncCallback<String> cb) {
        if (app == null) {
            if (cb != null) {
                cb.onError(new com.misalia.messefrankfurt.model.Error(
                        Error.ACTION_REQUEST, null));
            }
            return;
        }
        final SettingsManager sm = app.getSettingsManager();
        String user = null;
        String pwd = null;
        if (sm != null) {
            user = sm.getStringValue("myacount_user");
            pwd = sm.getStringValue("myacount_pwd");
        }
        // Missing credentials are reported with HTTP status 403 and no request is sent. If sm is
        // null, both values stay null and this branch returns too.
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pwd)) {
            if (cb != null) {
                com.misalia.messefrankfurt.model.Error e = new com.misalia.messefrankfurt.model.Error(
                        Error.ACTION_REQUEST, app.getString(R.string.watchlist_error_no_credentials));
                e.setHttpStatusCode(403);
                cb.onError(e);
            }
            return;
        }
        final FavoriteManager favMgr = app.getFavoriteManager();
        FairConfiguration conf = app.getFairConfiguration();
        // sm is already non-null here because of the credential check above. favMgr and conf are
        // needed to build the request.
        if (sm == null || favMgr == null || conf == null) {
            if (cb != null) {
                cb.onError(new com.misalia.messefrankfurt.model.Error(
                        Error.ACTION_REQUEST, app.getString(R.string.watchlist_error_unknown)));
            }
            return;
        }

        // Migration runs first, so the request taken from FavoriteManager already reflects rebound
        // and removed entries.
        migrateWatchlist(favMgr);

        Log.i("WatchList", "sync start");

        String muser = sm.getStringValue("myacount_user");

        // FavoriteManager supplies the request body. It is filled with the account name and
        // password before RequestFactory turns it into the HTTP request.
        WatchListRequest wlr = favMgr.getWatchListRequest();
        wlr.setName(sm.getStringValue("myacount_user"));
        wlr.setPassword(pwd);
        Request request = RequestFactory.createSynchonizeWatchlistRequest(conf, wlr);
        app.enqueueHttpRequest(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (cb != null) {
                    cb.onError(new com.misalia.messefrankfurt.model.Error(
                            Error.ACTION_REQUEST,
                            app.getString(R.string.watchlist_error_unknown)));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                WatchListResponse wlResp = null;
                if (response != null) {
                    // Only status 200 counts as success here, not the whole 2xx range.
                    if (response.code() != 200) {
                        response.close();
                        // A 403 means the stored credentials were rejected. updateAccountId with
                        // null clears the stored account id and sets the logged-in flag to false.
                        if (response.code() == 403) {
                            updateAccountId(sm, null);
                        }
                        if (cb != null) {
                            String msg = app.getString(response.code() == 403 ?
                                    R.string.watchlist_error_access_denied : R.string.watchlist_error_unknown);
                            com.misalia.messefrankfurt.model.Error err = new com.misalia.messefrankfurt.model.Error(
                                    Error.ACTION_REQUEST, msg);
                            cb.onError(err);
                        }
                        return;
                    }
                    Reader respReader = null;
                    try {
                        respReader = response.body().charStream();
                        wlResp = GsonUtils.getInstance().fromJson(respReader, WatchListResponse.class);
                    } finally {
                        response.close();
                        if (respReader != null) {
                            respReader.close();
                        }
                    }
                }
                // A list missing from the response leaves that local watchlist as it was. Each
                // list the server sent is merged and then stored.
                if (wlResp != null && favMgr != null) {
                    List<WatchListEntryExhibitor> exhEntryList = wlResp.getExhibitorEntryList();
                    if (exhEntryList != null && favMgr != null) {
                        WatchListItem.WatchList w = favMgr.getWatchList("Exhibitor");
                        if (w != null) {
                            w.syncronizeByEntry(exhEntryList, "Exhibitor");
                        }
                        favMgr.storeWatchList("Exhibitor");
                    }
                    List<WatchListEntryEvent> eventEntryList = wlResp.getEventEntryList();
                    if (eventEntryList != null && favMgr != null) {
                        WatchListItem.WatchList w = favMgr.getWatchList("Event");
                        if (w != null) {
                            w.syncronizeByEntry(eventEntryList, "Event");
                        }
                        favMgr.storeWatchList("Event");
                    }
                    // Runs after both lists are stored. An empty or null account id here marks the
                    // user as logged out.
                    updateAccountId(sm, wlResp.getAccountId());
                    if (cb != null) {
                        cb.onSuccess(wlResp.getAccountId());
                    }
                } else {
                    if (cb != null) {
                        cb.onError(new com.misalia.messefrankfurt.model.Error(
                                Error.ACTION_REQUEST,
                                app.getString(R.string.watchlist_error_unknown)));
                    }
                }
            }
        });
    }

    /**
     * Writes account state only on change: when the id differs from the stored one or the derived
     * logged-in flag flips. In that case it sets the push external user id, stores both settings
     * and notifies TrackingManager. Example: stored id "42" and logged in, new id null. The flag
     * becomes false, so everything is updated. A second call with null changes nothing.
     */
    private void updateAccountId(SettingsManager sm,String accountId) {
        String oldAccountId = sm.getStringValue("myacount_account_id");
        boolean oldLoggedin = sm.getBooleanValue("myacount_loggedin");
        boolean newLoggedin = !TextUtils.isEmpty(accountId);
        if (!TextUtils.equals(accountId, oldAccountId) || newLoggedin!=oldLoggedin){
            PushManager.setExternalUserId(accountId);
            sm.storeBooleanValue("myacount_loggedin", newLoggedin);
            sm.storeStringValue("myacount_account_id", accountId);
            TrackingManager tm = null;
            if (app!=null){
                tm = app.getTrackingManager();
            }
            if (tm!=null){
                tm.onSettingsChanged(sm);
            }
        }
    }

    /**
     * Written with a null configuration, so the file lives in the shared data directory and not in
     * any fair's directory.
     */
    public boolean storeConfigurationResponse(ConfigResponse resp){
        return storeObject(app, resp, FILENAME_CONFIG, null);
    }

    public ConfigResponse restoreConfigurationResponse(){
        return restoreObject(app, FILENAME_CONFIG, ConfigResponse.class, null);
    }

    /**
     * Serialises obj with the shared Gson instance and writes it to fileName. The target is the
     * fair's directory, chosen by conf.getId(), or the app data directory when conf is null. A
     * null obj returns false without touching the file. Otherwise the method returns whatever
     * FileUtils.writeStringToFile reports.
     */
    public static boolean storeObject(Context context, Object obj, String fileName, FairConfiguration conf){
        boolean success = false;
        if (obj!=null){
            String json = GsonUtils.getInstance().toJson(obj);
            File dir = (conf == null ? FileUtils.getDataDir(context) : FileUtils.getDir(context, conf.getId()));
            success = FileUtils.writeStringToFile(json, new File(dir, fileName));
        }
        return success;
    }

    /**
     * Reverse of storeObject, using the same directory choice. Empty file content gives null, and
     * so does an IOException, which is only logged. Parse exceptions thrown by Gson are not caught
     * here.
     */
    public static <T> T restoreObject(Context context, String fileName, Class<T> clazz, FairConfiguration conf){
        T obj = null;
        File dir = (conf == null ? FileUtils.getDataDir(context) : FileUtils.getDir(context, conf.getId()));
        File dataFile = new File(dir, fileName);
        String json;
        try {
            json = FileUtils.getStringFromFile(dataFile);
            if (!TextUtils.isEmpty(json)){
                obj = GsonUtils.getInstance().fromJson(json, clazz);
            }
        }catch(IOException e){
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Starts the background import unless one is already running. A call made meanwhile is
     * ignored, and its cb is never invoked. checkUpdate should be one of the FAIR_* constants and
     * reaches doInBackground as its first parameter.
     */
    public void importData(IDataSyncCallback<FairConfiguration> cb, int checkUpdate){
        if (importTask==null){
            importTask = new ImportTask(cb);
            importTask.execute(checkUpdate);
        }
    }

    /**
     * Only refreshes the configuration. The entity import is started separately through
     * importData.
     */
    public void syncData(DataSyncCallback<ConfigResponse> cb, int checkUpdate){
        loadConfiguration(cb, checkUpdate);
    }

    /**
     * Progress is the fraction computed by ImportTask.onProgress. ImportTask ends each run with
     * either onError or onSuccess.
     */
    public interface IDataSyncCallback<T>{
        void onProgress(float progress);
        void onError(com.misalia.messefrankfurt.model.Error error);
        void onSuccess(T data);
    }

    /**
     * Adapter that ignores progress and funnels both outcomes into onFinish, so a subclass can
     * handle success and failure in one override. error is null on success and data is null on
     * failure.
     */
    public static class DataSyncCallback<T> implements IDataSyncCallback<T> {
        @Override
        public void onProgress(float progress) {}

        @Override
        public void onError(com.misalia.messefrankfurt.model.Error error) {
            onFinish(null, error);
        }

        @Override
        public void onSuccess(T data) {
            onFinish(data, null);
        }

        protected void onFinish(T data, com.misalia.messefrankfurt.model.Error error){

        }
    }

    /**
     * Runs the import with blocking OkHttp calls on the AsyncTask background thread and delivers
     * the result in onPostExecute on the main thread. The result is an Error; null, or a value
     * Error.isError rejects, counts as success.
     */
    private class ImportTask extends AsyncTask<Integer, Integer, com.misalia.messefrankfurt.model.Error> {

        private final IDataSyncCallback<FairConfiguration> callback;
        /**
         * Set in doInBackground and used by both catch blocks to roll back the transaction.
         */
        private DatabaseManager dbMgr;
        /**
         * Set in doInBackground and handed to callback.onSuccess in onPostExecute.
         */
        private FairConfiguration config;
        /**
         * Denominator for progress. 110 is the value of the last import step, and one unit per
         * image to preload is added once the exhibitor logos are known.
         */
        private float maxProgress = 110f;

        public ImportTask(IDataSyncCallback<FairConfiguration> callback){
            this.callback = callback;
        }

        @Override
        protected com.misalia.messefrankfurt.model.Error doInBackground(Integer... params) {
            // Without an argument, checkUpdate stays 0. That matches none of the FAIR_* constants,
            // so a start-date change takes the default branch below.
            int checkUpdate = 0;
            if (params!=null && params.length>0){
                checkUpdate = params[0];
            }
            dbMgr = app.getDatabaseManager();
            if (dbMgr==null){
                return new com.misalia.messefrankfurt.model.Error(
                        Error.ACTION_CREATE,
                        Error.NO_DATA, TAG, null);
            }
            config = app.getFairConfiguration();
            if (config==null){
                return new com.misalia.messefrankfurt.model.Error(
                        Error.ACTION_LOAD,
                        Error.NO_CONFIG, "Configuration", null);
            }
            Exhibition currentExhibition = dbMgr.getExhibition();
            // A missing stored exhibition marks the first import. Failures on a first import are
            // coded NO_DATA.
            boolean firstImport = currentExhibition==null;
            String entity = "";
            Response response = null;
            Reader respReader = null;

            try {
                if (currentExhibition == null) {
                    // A new Exhibition supplies the LastUpdate timestamps that seed the entity
                    // requests and the lastImport value compared below.
                    currentExhibition = new Exhibition();
                }

                // Each import method advances fields of this object. They are persisted only
                // through the new exhibition row written inside the transaction.
                Exhibition.LastUpdate lastUpdate = currentExhibition.getLastUpdate();

                List<String> preloadImageUrlList = new ArrayList<>();
                // Preload URLs accumulate in this order: configuration, hall data, audio guide,
                // then exhibitor logos.
                config.addPreloadImageUrls(preloadImageUrlList);

                loadHallData(config, preloadImageUrlList);
                // Steps 1 to 3 are scaled by the initial 110, before logo URLs enlarge
                // maxProgress. For example, onProgress(1) reports 1/110 ≈ 0.009.
                onProgress(1);

                loadAudioGuide(config, preloadImageUrlList);
                onProgress(2);

                // entity names the failing part in every Error built from here on, including those
                // from both catch blocks. The import methods use their own names.
                entity = "Exhibiton";
                Request request = RequestFactory.createGetExhibitionRequest(config);
                // With no exhibition request the run ends before anything is written, returning a
                // request error coded NO_ERROR.
                if (request==null){
                    return new com.misalia.messefrankfurt.model.Error(
                            Error.ACTION_REQUEST,
                            Error.NO_ERROR, entity, null);
                }
                response = app.getOkHttpClient().newCall(request).execute();

                // On a failed status, Error.SERVER_TIMEOUT gets its own Error carrying the status
                // code. Any other status gives NO_DATA on a first import and HTTP_ERROR otherwise.
                if (!response.isSuccessful()) {
                    int statusCode = response.code();
                    switch (statusCode) {
                        case Error.SERVER_TIMEOUT:
                            return new com.misalia.messefrankfurt.model.Error(
                                    2, null, statusCode);
                        default:
                            return new com.misalia.messefrankfurt.model.Error(
                                    Error.ACTION_REQUEST,
                                    firstImport ? Error.NO_DATA : Error.HTTP_ERROR, entity,
                                    null, statusCode);
                    }
                }

                respReader = response.body().charStream();
                Exhibition newExhibition = GsonUtils.getInstance().fromJson(respReader, Exhibition.class);
                onProgress(3);
                if (newExhibition == null) {
                    return new com.misalia.messefrankfurt.model.Error(
                            Error.ACTION_PARSE,
                            firstImport ? Error.NO_DATA : Error.NO_ERROR, entity, null);
                }
                long timestamp = newExhibition.getLastImport();
                // Equal lastImport values end the run as a success with nothing written. The
                // finally block still closes the reader and the response.
                if (timestamp == currentExhibition.getLastImport()) {
                    // last import is up-to-date
                    return null;
                }
                // close http response as fast as possible
                respReader.close();
                // Setting response to null keeps the finally block from closing it again.
                response.close();
                response = null;

                // Update-only mode stops here and returns DATA_UPDATE_AVAILABLE without writing
                // anything.
                if (checkUpdate == FAIR_CHECK_FOR_UPDATE_ONLY) {
                    return new com.misalia.messefrankfurt.model.Error(
                            Error.ACTION_REQUEST,
                            Error.DATA_UPDATE_AVAILABLE, entity, null);
                }
                // A stored start date that differs from the new one blocks the import unless
                // FAIR_UPGRADE_ALLOWED was passed. FAIR_UPGRADE_IGNORE switches the configuration
                // to offline mode and returns success; any other value returns FAIR_UPGRADE. An
                // empty stored start date skips this check.
                if (checkUpdate != FAIR_UPGRADE_ALLOWED && !TextUtils.isEmpty(currentExhibition.getStartDate())
                        && !TextUtils.equals(newExhibition.getStartDate(), currentExhibition.getStartDate())) {
                    switch (checkUpdate) {
                        case FAIR_UPGRADE_IGNORE:
                            // set the offline flag
                            config.setOfflineMode(true);
                            return null;
                        default:
                            return new com.misalia.messefrankfurt.model.Error(
                                    Error.ACTION_REQUEST,
                                    Error.FAIR_UPGRADE,
                                    entity, null);
                    }
                }

                try {
                    // All entity updates below share one transaction. It is committed only if no
                    // step produced an error, and rolled back otherwise.
                    dbMgr.beginTransaction();

                    com.misalia.messefrankfurt.model.Error error = null;

                    // exhibitors
                    List<String> exhibitorLogoIds = new ArrayList<>();
                    // Each later step runs only while Error.isError finds no error so far. The
                    // first failure skips the remaining steps, but progress still climbs to 110.
                    error = importExhibitors(dbMgr, config, lastUpdate, timestamp, exhibitorLogoIds);
                    for (String logoId : exhibitorLogoIds) {
                        preloadImageUrlList.add(config.buildLogoUrl(logoId));
                    }
                    // Example: 5 configuration, hall and audio URLs plus 35 logos give maxProgress
                    // 150. onProgress(10) then reports 10/150 ≈ 0.067, and the last image reaches
                    // 150/150 = 1.
                    maxProgress += preloadImageUrlList.size();
                    onProgress(10);

                    // specials
                    if (!Error.isError(error)) {
                        error = importSpecials(dbMgr, config, lastUpdate, timestamp);
                    }
                    onProgress(20);

                    // beacons
                    if (!Error.isError(error)) {
                        error = importBeacons(dbMgr, config, lastUpdate, timestamp);
                    }
                    onProgress(30);

                    // products
                    if (!Error.isError(error)) {
                        error = importProducts(dbMgr, config, lastUpdate, timestamp);
                    }
                    onProgress(45);

                    // categories
                    if (!Error.isError(error)) {
                        error = importCategories(dbMgr, config, lastUpdate, timestamp);
                    }
                    onProgress(55);

                    // booths
                    if (!Error.isError(error)) {
                        error = importBooths(dbMgr, config, lastUpdate, timestamp);
                    }
                    onProgress(65);

                    // outlets
                    if (!Error.isError(error)) {
                        error = importOutlets(dbMgr, config, lastUpdate, timestamp);
                    }
                    onProgress(75);

                    // events
                    if (!Error.isError(error)) {
                        error = importEvents(dbMgr, config, lastUpdate, timestamp);
                    }
                    onProgress(85);

                    // news
                    if (!Error.isError(error)) {
                        error = importNews(dbMgr, config, lastUpdate, timestamp);
                    }
                    onProgress(95);

                    // sessions
                    if (!Error.isError(error)) {
                        error = importSessions(dbMgr, config, lastUpdate, timestamp);
                    }
                    onProgress(100);

                    // session contacts
                    if (!Error.isError(error)) {
                        error = importSessionContacts(dbMgr, config, lastUpdate, timestamp);
                    }
                    onProgress(105);

                    // exhibition
                    if (!Error.isError(error)) {
                        // The advanced LastUpdate timestamps are stored with the new exhibition
                        // row, inside the same transaction as the entity data.
                        newExhibition.setLastUpdate(lastUpdate);
                        if (!dbMgr.insertExhibition(newExhibition)) {
                            error = new com.misalia.messefrankfurt.model.Error(
                                    Error.ACTION_STORE,
                                    Error.DB_ERROR,
                                    entity, null);
                        }
                    }

                    onProgress(110);

                    if (!Error.isError(error)) {
                        dbMgr.commitTransaction();
                    } else {
                        dbMgr.rollbackTransaction();
                        // After a failed first import the stored exhibition is still missing, so
                        // the code is forced to NO_DATA whatever the failing step set.
                        if (firstImport) {
                            // this was the initial import - we have to reset db
                            error.setCode(Error.NO_DATA);
                        }
                    }

                    // image preloading continues the progress after the 110 import steps
                    int i=1;
                    // Images are preloaded whether the transaction was committed or rolled back.
                    // Progress advances one unit per URL starting at 111.
                    for (String preloadImageUrl : preloadImageUrlList) {
                        app.getImageLoader().preloadImageFileSync(app, preloadImageUrl);
                        onProgress(110 + i++);
                    }
                    return error;
                } catch (IOException e) {
                    e.printStackTrace();
                    if (dbMgr != null) {
                        dbMgr.rollbackTransaction();
                    }
                    int code = firstImport ? Error.NO_DATA : Error.NO_ERROR;
                    return new com.misalia.messefrankfurt.model.Error(
                            Error.ACTION_PARSE,
                            code, entity, e.getMessage());
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (dbMgr != null) {
                    dbMgr.rollbackTransaction();
                }
                int code = firstImport ? Error.NO_DATA : Error.NO_ERROR;
                return new com.misalia.messefrankfurt.model.Error(
                        Error.ACTION_PARSE,
                        code, entity, e.getMessage());
            }finally {
                // Closes whatever an early return left open. response is null when it was already
                // closed after parsing.
                if (respReader != null) {
                    try {
                        respReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (response != null) {
                    response.close();
                }
            }
        }

        /**
         * Scales a step value to a fraction of the current maxProgress. The callback is called
         * directly on the background thread, not through publishProgress.
         */
        private void onProgress(float progress){
            callback.onProgress(progress/maxProgress);
        }

        @Override
        protected void onPostExecute(com.misalia.messefrankfurt.model.Error error) {
            // Clearing the field first lets the callback start another import right away.
            importTask = null;
            if (!Error.isError(error)) {
                // A result that is not an error but is a warning is only logged, and the run still
                // ends in onSuccess.
                if (Error.isWarning(error)) {
                    String errMsg = Error.buildMessage(app, error);
                    Log.d(TAG, errMsg);
                }
                callback.onSuccess(config);
            } else {
                callback.onError(error);
            }
        }
    }

    /**
     * Fetches the exhibitor data for the range from lastUpdate.exhibitor to lastImport and writes
     * it through DatabaseManager. Logo ids are collected into logoIds for preloading. A null
     * request skips the entity without error and leaves its timestamp alone. IOExceptions from
     * execute propagate to ImportTask, which rolls back.
     */
    private com.misalia.messefrankfurt.model.Error importExhibitors(DatabaseManager dbMgr, FairConfiguration config, Exhibition.LastUpdate lastUpdate, long lastImport, List<String> logoIds) throws IOException {
        Request request = RequestFactory.createGetExhibitorRequest(config, lastUpdate.exhibitor, lastImport);
        if (request==null){
            return null;
        }
        Response response = app.getOkHttpClient().newCall(request).execute();
        com.misalia.messefrankfurt.model.Error error = null;
        // A failed status is recorded, but the body is still handed to LiveDataResponse. A null
        // parse result or a failed database update replaces that error.
        if (!response.isSuccessful()) {
            error = new com.misalia.messefrankfurt.model.Error(
                    Error.ACTION_REQUEST,
                    Error.NO_ERROR, "Exhibitor",
                    null, response.code());
        }
        // fromResponse reads the body, so the response is closed only afterwards.
        LiveDataResponse data = LiveDataResponse.fromResponse(response);
        response.close();

        if (data == null) {
            error = new com.misalia.messefrankfurt.model.Error(
                    Error.ACTION_PARSE,
                    Error.NO_ERROR,
                    "Exhibitor", null);
        } else if (!dbMgr.updateExhibitors(data, logoIds)) {
            error = new com.misalia.messefrankfurt.model.Error(
                    Error.ACTION_STORE,
                    Error.NO_ERROR, "Exhibitor", null);
        }
        // Only a fully error-free run advances the exhibitor timestamp and refreshes the job-offer
        // flag. The flag is keyed by fair id plus the language string and is true when any
        // exhibitor download carries the job-offer label.
        if (error==null && app!=null){
            SettingsManager sm = app.getSettingsManager();
            if (sm!=null){
                sm.storeBooleanValue("has_job_offers" + config.getId() + app.getString(R.string.lang),
                        dbMgr.selectExhibitorDownloads(Exhibitor.LABEL_JOB_OFFER).size()>0);
            }
            lastUpdate.exhibitor=lastImport;
        }
        return error;
    }

    /**
     * Same request, parse and store sequence as importExhibitors, applied to specials without
     * collecting logos. Here lastUpdate.special moves to lastImport whenever a payload was parsed.
     * A failed status or database update is still returned as the error.
     */
    private com.misalia.messefrankfurt.model.Error importSpecials(DatabaseManager dbMgr, FairConfiguration config, Exhibition.LastUpdate lastUpdate, long lastImport) throws IOException {
        Request request = RequestFactory.createGetSpecialRequest(config, lastUpdate.special, lastImport);
        if (request==null){
            return null;
        }
        Response response = app.getOkHttpClient().newCall(request).execute();
        com.misalia.messefrankfurt.model.Error error = null;
        if (!response.isSuccessful()) {
            error = new com.misalia.messefrankfurt.model.Error(
                    Error.ACTION_REQUEST,
                    Error.NO_ERROR, "Special",
                    null, response.code());
        }
        // A failed status keeps its request error unless the parse comes back null, in which case
        // a parse error replaces it.
        LiveDataResponse data = LiveDataResponse.fromResponse(response);
        response.close();
        if (data == null) {
            error = new com.misalia.messefrankfurt.model.Error(
                    Error.ACTION_PARSE,
                    Error.NO_ERROR, "Special", null);
        } else {
            if (!dbMgr.updateSpecials(data)) {
                error = new com.misalia.messefrankfurt.model.Error(
                        Error.ACTION_STORE,
                        Error.NO_ERROR, "Special", null);
            }
            lastUpdate.special = lastImport;
        }
        return error;
    }

    /**
     * Beacon variant of the same sequence. The request covers lastUpdate.beacon to lastImport, and
     * lastUpdate.beacon moves to lastImport whenever a payload was parsed.
     */
    private com.misalia.messefrankfurt.model.Error importBeacons(DatabaseManager dbMgr, FairConfiguration config, Exhibition.LastUpdate lastUpdate, long lastImport) throws IOException {
        Request request = RequestFactory.createGetBeaconRequest(config, lastUpdate.beacon, lastImport);
        if (request==null){
            return null;
        }
        Response response = app.getOkHttpClient().newCall(request).execute();
        com.misalia.messefrankfurt.model.Error error = null;
        if (!response.isSuccessful()) {
            error = new com.misalia.messefrankfurt.model.Error(
                    Error.ACTION_REQUEST,
                    Error.NO_ERROR, "Beacon",
                    null, response.code());
        }
        LiveDataResponse data = LiveDataResponse.fromResponse(response);
        response.close();
        if (data == null) {
            error = new com.misalia.messefrankfurt.model.Error(
                    Error.ACTION_PARSE,
                    Error.NO_ERROR, "Beacon",
                    null);
        } else {
            if (!dbMgr.updateBeacons(data)) {
                error = new com.misalia.messefrankfurt.model.Error(
                        Error.ACTION_STORE,
                        Error.NO_ERROR, "Beacon",
                        null);
            }
            lastUpdate.beacon = lastImport;
        }
        return error;
    }

    /**
     * Product variant of the same sequence. It is driven by lastUpdate.product, stored through
     * updateProducts, and advances lastUpdate.product once a payload was parsed.
     */
    private com.misalia.messefrankfurt.model.Error importProducts(DatabaseManager dbMgr, FairConfiguration config, Exhibition.LastUpdate lastUpdate, long lastImport) throws IOException {
        Request request = RequestFactory.createGetProductRequest(config, lastUpdate.product, lastImport);
        if (request==null){
            return null;
        }
        Response response = app.getOkHttpClient().newCall(request).execute();
        com.misalia.messefrankfurt.model.Error error = null;
        if (!response.isSuccessful()) {
            error = new com.misalia.messefrankfurt.model.Error(
                    Error.ACTION_REQUEST,
                    Error.NO_ERROR, "Product",
                    null, response.code());
        }
        LiveDataResponse data = LiveDataResponse.fromResponse(response);
        response.close();
        if (data == null) {
            error = new com.misalia.messefrankfurt.model.Error(
                    Error.ACTION_PARSE,
                    Error.NO_ERROR, "Product", null);
        } else {
            if (!dbMgr.updateProducts(data)) {
                error = new com.misalia.messefrankfurt.model.Error(
                        Error.ACTION_STORE,
                        Error.NO_ERROR, "Product", null);
            }
            lastUpdate.product = lastImport;
        }
        return error;
    }

    /**
     * Category variant of the same sequence. It is driven by lastUpdate.category, stored through
     * updateCategories, and advances lastUpdate.category once a payload was parsed.
     */
    private com.misalia.messefrankfurt.model.Error importCategories(DatabaseManager dbMgr, FairConfiguration config, Exhibition.LastUpdate lastUpdate, long lastImport) throws IOException {
        Request request = RequestFactory.createGetCategoryRequest(config, lastUpdate.category, lastImport);
        if (request==null){
            return null;
        }
        Response response = app.getOkHttpClient().newCall(request).execute();
        com.misalia.messefrankfurt.model.Error error = null;
        if (!response.isSuccessful()) {
            error = new com.misalia.messefrankfurt.model.Error(
                    Error.ACTION_REQUEST,
                    Error.NO_ERROR, "Category",
                    null, response.code());
        }
        LiveDataResponse data = LiveDataResponse.fromResponse(response);
        response.close();
        if (data == null) {
            error = new com.misalia.messefrankfurt.model.Error(
                    Error.ACTION_PARSE,
                    Error.NO_ERROR, "Category", null);
        } else {
            if (!dbMgr.updateCategories(data)) {
                error = new com.misalia.messefrankfurt.model.Error(
                        Error.ACTION_STORE,
                        Error.NO_ERROR, "Category", null);
            }
            lastUpdate.category = lastImport;
        }
        return error;
    }

    /**
     * Booth variant of the same sequence. It is driven by lastUpdate.booth, stored through
     * updateBooths, and advances lastUpdate.booth once a payload was parsed.
     */
    private com.misalia.messefrankfurt.model.Error importBooths(DatabaseManager dbMgr, FairConfiguration config, Exhibition.LastUpdate lastUpdate, long lastImport) throws IOException {
        Request request = RequestFactory.createGetBoothRequest(config, lastUpdate.booth, lastImport);
        if (request==null){
            return null;
        }
        Response response = app.getOkHttpClient().newCall(request).execute();
        com.misalia.messefrankfurt.model.Error error = null;
        if (!response.isSuccessful()) {
            error = new com.misalia.messefrankfurt.model.Error(
                    Error.ACTION_REQUEST,
                    Error.NO_ERROR, "Booth",
                    null, response.code());
        }
        LiveDataResponse data = LiveDataResponse.fromResponse(response);
        response.close();
        if (data == null) {
            error = new com.misalia.messefrankfurt.model.Error(
                    Error.ACTION_PARSE,
                    Error.NO_ERROR, "Booth", null);
        } else {
            if (!dbMgr.updateBooths(data)) {
                error = new com.misalia.messefrankfurt.model.Error(
                        Error.ACTION_STORE,
                        Error.NO_ERROR, "Booth", null);
            }
            lastUpdate.booth = lastImport;
        }
        return error;
    }

    /**
     * Outlet variant of the same sequence. It is driven by lastUpdate.outlet, stored through
     * updateOutlets, and advances lastUpdate.outlet once a payload was parsed.
     */
    private com.misalia.messefrankfurt.model.Error importOutlets(DatabaseManager dbMgr, FairConfiguration config, Exhibition.LastUpdate lastUpdate, long lastImport) throws IOException {
        Request request = RequestFactory.createGetOutletRequest(config, lastUpdate.outlet, lastImport);
        if (request==null){
            return null;
        }
        Response response = app.getOkHttpClient().newCall(request).execute();
        com.misalia.messefrankfurt.model.Error error = null;
        if (!response.isSuccessful()) {
            error = new com.misalia.messefrankfurt.model.Error(
                    Error.ACTION_REQUEST,
                    Error.NO_ERROR, "Outlet",
                    null, response.code());
        }
        LiveDataResponse data = LiveDataResponse.fromResponse(response);
        response.close();
        if (data == null) {
            error = new com.misalia.messefrankfurt.model.Error(
                    Error.ACTION_PARSE,
                    Error.NO_ERROR, "Outlet", null);
        } else {
            if (!dbMgr.updateOutlets(data)) {
                error = new com.misalia.messefrankfurt.model.Error(
                        Error.ACTION_STORE,
                        Error.NO_ERROR, "Outlet", null);
            }
            lastUpdate.outlet = lastImport;
        }
        return error;
    }

    /**
     * Event variant of the same sequence. It is driven by lastUpdate.event, stored through
     * updateEvents, and advances lastUpdate.event once a payload was parsed.
     */
    private com.misalia.messefrankfurt.model.Error importEvents(DatabaseManager dbMgr, FairConfiguration config, Exhibition.LastUpdate lastUpdate, long lastImport) throws IOException {
        Request request = RequestFactory.createGetEventRequest(config, lastUpdate.event, lastImport);
        if (request==null){
            return null;
        }
        Response response = app.getOkHttpClient().newCall(request).execute();
        com.misalia.messefrankfurt.model.Error error = null;
        if (!response.isSuccessful()) {
            error = new com.misalia.messefrankfurt.model.Error(
                    Error.ACTION_REQUEST,
                    Error.NO_ERROR, "Event",
                    null, response.code());
        }
        LiveDataResponse data = LiveDataResponse.fromResponse(response);
        response.close();
        if (data == null) {
            error = new com.misalia.messefrankfurt.model.Error(
                    Error.ACTION_PARSE,
                    Error.NO_ERROR, "Event", null);
        } else {
            if (!dbMgr.updateEvents(data)) {
                error = new com.misalia.messefrankfurt.model.Error(
                        Error.ACTION_STORE,
                        Error.NO_ERROR, "Event", null);
            }
            lastUpdate.event = lastImport;
        }
        return error;
    }

    /**
     * News variant of the same sequence. It is driven by lastUpdate.news, stored through
     * updateNews, and advances lastUpdate.news once a payload was parsed.
     */
    private com.misalia.messefrankfurt.model.Error importNews(DatabaseManager dbMgr, FairConfiguration config, Exhibition.LastUpdate lastUpdate, long lastImport) throws IOException {
        Request request = RequestFactory.createGetNewsRequest(config, lastUpdate.news, lastImport);
        if (request==null){
            return null;
        }
        Response response = app.getOkHttpClient().newCall(request).execute();
        com.misalia.messefrankfurt.model.Error error = null;
        if (!response.isSuccessful()) {
            error = new com.misalia.messefrankfurt.model.Error(
                    Error.ACTION_REQUEST,
                    Error.NO_ERROR, "News",
                    null, response.code());
        }
        LiveDataResponse data = LiveDataResponse.fromResponse(response);
        response.close();
        if (data == null) {
            error = new com.misalia.messefrankfurt.model.Error(
                    Error.ACTION_PARSE,
                    Error.NO_ERROR, "News", null);
        } else {
            if (!dbMgr.updateNews(data)) {
                error = new com.misalia.messefrankfurt.model.Error(
                        Error.ACTION_STORE,
                        Error.NO_ERROR, "News", null);
            }
            lastUpdate.news = lastImport;
        }
        return error;
    }

    /**
     * Session variant of the same sequence. It is driven by lastUpdate.session, stored through
     * updateSessions, and advances lastUpdate.session once a payload was parsed.
     */
    private com.misalia.messefrankfurt.model.Error importSessions(DatabaseManager dbMgr, FairConfiguration config, Exhibition.LastUpdate lastUpdate, long lastImport) throws IOException {
        Request request = RequestFactory.createGetSessionRequest(config, lastUpdate.session, lastImport);
        if (request==null){
            return null;
        }
        Response response = app.getOkHttpClient().newCall(request).execute();
        com.misalia.messefrankfurt.model.Error error = null;
        if (!response.isSuccessful()) {
            error = new com.misalia.messefrankfurt.model.Error(
                    Error.ACTION_REQUEST,
                    Error.NO_ERROR, "Session",
                    null, response.code());
        }
        LiveDataResponse data = LiveDataResponse.fromResponse(response);
        response.close();
        if (data == null) {
            error = new com.misalia.messefrankfurt.model.Error(
                    Error.ACTION_PARSE,
                    Error.NO_ERROR, "Session", null);
        } else {
            if (!dbMgr.updateSessions(data)) {
                error = new com.misalia.messefrankfurt.model.Error(
                        Error.ACTION_STORE,
                        Error.NO_ERROR, "Session", null);
            }
            lastUpdate.session = lastImport;
        }
        return error;
    }

    /**
     * Session contact variant and the last step before the exhibition row is written. It is driven
     * by lastUpdate.sessionContact, stored through updateSessionContacts, and advances that
     * timestamp once a payload was parsed.
     */
    private com.misalia.messefrankfurt.model.Error importSessionContacts(DatabaseManager dbMgr, FairConfiguration config, Exhibition.LastUpdate lastUpdate, long lastImport) throws IOException {
        Request request = RequestFactory.createGetSessionContactRequest(config, lastUpdate.sessionContact, lastImport);
        if (request==null){
            return null;
        }
        Response response = app.getOkHttpClient().newCall(request).execute();
        com.misalia.messefrankfurt.model.Error error = null;
        if (!response.isSuccessful()) {
            error = new com.misalia.messefrankfurt.model.Error(
                    Error.ACTION_REQUEST,
                    Error.NO_ERROR, "SessionContact",
                    null, response.code());
        }
        LiveDataResponse data = LiveDataResponse.fromResponse(response);
        response.close();
        if (data == null) {
            error = new com.misalia.messefrankfurt.model.Error(
                    Error.ACTION_PARSE,
                    Error.NO_ERROR, "SessionContact", null);
        } else {
            if (!dbMgr.updateSessionContacts(data)) {
                error = new com.misalia.messefrankfurt.model.Error(
                        Error.ACTION_STORE,
                        Error.NO_ERROR, "SessionContact", null);
            }
            lastUpdate.sessionContact = lastImport;
        }
        return error;
    }

}
