/*
 * Loads the trends document over HTTP and caches its images on disk through the ImageLoader base
 * class. getInstance keeps one shared loader per fair, language and cache name, and rebuilds it
 * when that key changes. loadTrends parses the response with Gson, preloads every image
 * synchronously when the response came from the network, reports progress, and then hands the
 * trends to the current callback. Image and file requests resolve file names against the fair's
 * trends base URL.
 */
package com.misalia.messefrankfurt.manager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.Download;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.Trends;
import com.misalia.messefrankfurt.net.RequestFactory;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class RemoteTrendLoader extends ImageLoader implements TrendLoader {

    private static final String TAG = RemoteTrendLoader.class.getCanonicalName();

    public static final String DISK_CACHE_NAME = "trends_cache";
    public static final int DISK_CACHE_SIZE = 500 * 1024 * 1024; // 500 MB
    public static final int DISK_CACHE_PRELOAD_AGE = 43200;
    public static final int DISK_CACHE_MAX_AGE = 43200;

    /**
     * Shared loader, replaced whenever getInstance computes a different id.
     */
    private static RemoteTrendLoader mInstance;

    private final String mId;
    private final String mImageBaseUrl;

    private Trends mTrends;
    /**
     * Set while preloadImages runs; loadTrends sends no new request until it clears.
     */
    private boolean mIsPreloading;
    /**
     * Progress and successfully loaded trends go to whichever callback is current when they are
     * reported, not necessarily the one passed to that loadTrends call.
     */
    private TrendsCallback mCallback;

    public static RemoteTrendLoader getInstance(Activity activity) {

        MesseFrankfurtApp app = MesseFrankfurtApp.fromActivity(activity);
        FairConfiguration model = (app != null) ? app.getFairConfiguration() : null;
        String imageBaseUrl = (model != null) ? model.getTrendsDownloadBaseUrl() : null;
        // Returns null, leaving any existing instance in place, when no trends base URL is
        // configured.
        if (TextUtils.isEmpty(imageBaseUrl)) {
            return null;
        }

        final String language = activity.getString(R.string.lang);
        // Joins fair id, language and cache name with underscores; the result is both the instance
        // key and the cache directory name.
        final String id = String.format("%s_%s_%s", model.getId(), language, DISK_CACHE_NAME);

        if (mInstance == null || !id.equals(mInstance.mId)) {
            mInstance = new RemoteTrendLoader(activity, imageBaseUrl, id);
        }
        return mInstance;
    }

    public void setCallback(TrendsCallback callback) {
        mCallback = callback;
    }

    public void loadTrends(final Activity activity, FairConfiguration config, final TrendsCallback callback) {
        mCallback = callback;
        // During a preload only the callback is swapped, and the running load reports to it.
        if (mIsPreloading) {
            return;
        }

        Request request = RequestFactory.createTrendsRequest(config);
        enqueueHttpRequest(request, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // Failures go to the callback passed to this call, with null trends.
                callback.onTrendsLoaded(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    Reader reader = response.body().charStream();
                    try {
                        mTrends = GsonUtils.getInstance().fromJson(reader, Trends.class);
                    } catch (RuntimeException e) {
                        response.close();
                        onFailure(call, null);
                        return;
                    }
                    reader.close();

                    if (mTrends != null) {
                        // networkResponse is null when OkHttp served the response from its cache,
                        // so images are preloaded only after a fresh download.
                        if (response.networkResponse() != null) {
                            final List<String> imageFileNames = mTrends.getAllImageNames();
                            // Preloading runs synchronously on OkHttp's callback thread, so
                            // onTrendsLoaded comes after the last image.
                            preloadImages(activity, imageFileNames);
                        }
                    }
                    if (mCallback != null) {
                        mCallback.onTrendsLoaded(mTrends);
                    }
                } else {
                    onFailure(call, null);
                }
                response.close();
            }
        });
    }

    public RemoteTrendLoader(Context context, String imageBaseUrl, String imageCacheDir) {
        super(context, imageCacheDir, DISK_CACHE_SIZE, DISK_CACHE_PRELOAD_AGE, DISK_CACHE_MAX_AGE);
        mImageBaseUrl = imageBaseUrl;
        mId = imageCacheDir;
    }

    @Override
    public void loadImageInto(Activity activity, String fileName, ImageView imageView) {
        if (activity == null) {
            return;
        }

        String url = buildTrendsDownloadUrl(fileName);
        super.loadImage(activity, url, imageView);
    }

    @Override
    public void openFile(Activity activity, String fileName) {
        String url = buildTrendsDownloadUrl(fileName);
        // Only a MainActivity can open downloads; for any other activity nothing happens.
        if (activity instanceof MainActivity) {
            Download download = new Download(fileName, url);
            ((MainActivity)activity).openDownload(download);
        }
    }

    /**
     * A base of B and a file named a.png give B/a.png; without a base, the file name is used as it
     * is.
     */
    private String buildTrendsDownloadUrl(String fileName) {
        String url = fileName;
        if (mImageBaseUrl != null) {
            url = String.format("%s/%s", mImageBaseUrl, fileName);
        }
        return url;
    }

    public void preloadImages(Activity activity, List<String> imageFileNames) {

        mIsPreloading = true;
        // Progress is reported before each file. With 4 files it reports 0, 0.25, 0.5 and 0.75,
        // then 1.0 at the end, which hides the bar. Floats avoid integer division.
        float count = 0;
        // An empty list skips the loop and reports only 1.0.
        float total = imageFileNames.size();
        for (String fileName : imageFileNames) {
            if (mCallback != null) {
                mCallback.onProgress(count/total);
            }

            String url = buildTrendsDownloadUrl(fileName);
            super.preloadImageFileSync(activity, url);
            ++count;
        }
        if (mCallback != null) {
            mCallback.onProgress(1f);
        }
        mIsPreloading = false;
    }

    public Call enqueueHttpRequest(Request request, Callback callback) {
        // A null request or callback enqueues nothing and returns null.
        if (request != null && callback != null) {
            Call call = getOkHttpClient().newCall(request);
            call.enqueue(callback);
            return call;
        }
        return null;
    }

    public interface TrendsCallback {
        void onProgress(float progress);
        void onTrendsLoaded(Trends trends);
    }
}
