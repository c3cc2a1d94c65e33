/*
 * Loads images with Glide but sends network fetches through an OkHttp client that has its own disk
 * cache, while most loads here switch Glide's disk cache off. Before each request, getGlideRequest
 * registers this loader's client under its cache name with OkHttpUrlLoader, and URL loads carry a
 * "Cache-Name" header naming that cache. The two preload methods block the calling thread and send
 * a max-stale header, so cached copies up to the preload age may be served and the OkHttp cache is
 * filled for later views.
 */
package com.misalia.messefrankfurt.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.misalia.messefrankfurt.net.OkHttpCachedWrapper;
import com.misalia.messefrankfurt.net.RequestFactory;
import com.misalia.messefrankfurt.net.glide.OkHttpUrlLoader;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class ImageLoader
{
    public static final String DISK_CACHE_NAME = "image_cache";
    /**
     * In seconds: 12 hours is 43200.
     */
    public static final int DISK_CACHE_MAX_AGE = 12 * 60 * 60; // 12 hours
    /**
     * In seconds: 14 days is 1209600.
     */
    public static final int DISK_CACHE_PRELOAD_AGE = 14 * 24 * 60 * 60; // 14 days
    /**
     * In bytes: 1073741824, which is 2^30 and still fits in an int.
     */
    public static final int DISK_CACHE_SIZE = 1024 * 1024 * 1024; // 1GB

    public interface ImageLoaderCallback
    {
        void onBitmapLoaded(Bitmap bitmap);
    }

    private static final String TAG = ImageLoader.class.getName();

    private final String mDiskCacheName;
    private final int mPreLoadLifeTime;
    private final Headers mDefaultHeaders;
    private final OkHttpCachedWrapper mOkHttpWrapper;

    public ImageLoader(Context context)
    {
        this(context, DISK_CACHE_NAME, DISK_CACHE_SIZE, DISK_CACHE_MAX_AGE, ImageLoader.DISK_CACHE_PRELOAD_AGE);
    }

    public ImageLoader(Context context, String diskCacheName, int diskAbsoluteMaxSize,
                       int diskAbsoluteMaxAge, int preLoadLifeTime)
    {
        // PRELOAD CACHE PARAMETER
        mPreLoadLifeTime = preLoadLifeTime;
        mDiskCacheName = diskCacheName;
        // INITIALIZE OKHTTP CACHED CLIENT WRAPPER
        mOkHttpWrapper = new OkHttpCachedWrapper(context, diskCacheName, diskAbsoluteMaxSize, diskAbsoluteMaxAge);
        // CREATE DEFAULT HEADER IN ORDER TO IDENTIFY CACHE NAME
        mDefaultHeaders = new LazyHeaders.Builder()
                .addHeader("Cache-Name", diskCacheName)
                .build();
    }

    /**
     * Returns the same client that Glide uses, so calls made with it share this loader's cache.
     */
    public Call.Factory getOkHttpClient() {
        return mOkHttpWrapper.getOkHttpClient();
    }

    /**
     * Does nothing when any argument is null. The listener only logs, and returning false from
     * both callbacks lets Glide apply its default handling to the target.
     */
    public void loadImage(final Context context, final String url, final ImageView imageView)
    {
        if(context != null && imageView != null && url != null) {
            getGlideRequest(context)
                    .load(getGlideUrl(url))
                    // NOT USING GLIDE DISK CACHING STRATEGY
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                    .apply(RequestOptions.noTransformation())
                    .fitCenter()
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model,
                                                    Target<Drawable> target, boolean isFirstResource) {
                            Log.d(TAG, "loadImage Error: " + e.getMessage());
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                                       Target<Drawable> target, DataSource dataSource,
                                                       boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(imageView);
        }
    }

    /**
     * Registration runs before every request because OkHttpUrlLoader is a shared instance, and the
     * client has to be registered under this loader's cache name before Glide fetches through it.
     */
    private RequestManager getGlideRequest(Context context)
    {
        // IMPORTANT! REGISTER OKHTTP CLIENT FOR CURRENT LOADER
        OkHttpUrlLoader.getInstance().setClient(mDiskCacheName, mOkHttpWrapper.getOkHttpClient());
        return Glide.with(context);
    }

    /**
     * The default headers carry the cache name that OkHttp requests for this loader are sent with.
     */
    private GlideUrl getGlideUrl(String url)
    {
        return new GlideUrl(url, mDefaultHeaders);
    }

    /**
     * No disk-cache option is applied here, so Glide's default caching holds for these loads.
     */
    public void loadImage(final Context context, final Uri uri, final ImageView imageView) {
        if (context != null && imageView != null && uri != null) {
            // Loaded as a Uri: a GlideUrl goes to OkHttp, which has no file:///android_asset/.
            getGlideRequest(context).load(uri).into(imageView);
        }
    }

    public void loadImage(final Context context, final File file, final ImageView imageView)
    {
        if (context != null && imageView != null && file != null) {
            // Only Glide's disk cache is disabled; its memory cache still serves repeat loads of
            // the same file.
            getGlideRequest(context)
                    .load(file)
                    // NOT USING GLIDE DISK CACHING STRATEGY
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                    .into(imageView);
        }
    }

    /**
     * Same as the three-argument file load, but also passes the caller's listener to Glide.
     */
    public void loadImage(final Context context, final File file, final ImageView imageView, final RequestListener listener)
    {
        if (context != null && imageView != null && file != null) {
            getGlideRequest(context)
                    .load(file)
                    // NOT USING GLIDE DISK CACHING STRATEGY
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                    .listener(listener)
                    .into(imageView);
        }
    }

    /**
     * On a null context or an empty url the callback gets null at once, on the calling thread.
     * When a load fails it is not called at all; the failure is only logged.
     */
    public void loadBitmap(final Context context, String url, final ImageLoaderCallback callback)
    {
        if(context != null && !TextUtils.isEmpty(url)) {
            getGlideRequest(context)
                    .asBitmap()
                    .load(getGlideUrl(url))
                    // NOT USING GLIDE DISK CACHING STRATEGY
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                            callback.onBitmapLoaded(bitmap);
                        }
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            Log.d(TAG, "loadImage Error");
                            super.onLoadFailed(errorDrawable);
                        }
                    });
        }
        else {
            callback.onBitmapLoaded(null);
        }
    }

    private Headers mPreloadHeaders;

    /**
     * Built once and reused. With the default preload age the Cache-Control value is
     * "max-stale=1209600".
     */
    private Headers getPreloadHeaders()
    {
        if(mPreloadHeaders == null)
        {
            mPreloadHeaders = new LazyHeaders.Builder()
                    .addHeader("Cache-Control", String.format("max-stale=%d", mPreLoadLifeTime))
                    .addHeader("Cache-Name", mDiskCacheName)
                    .build();
        }
        return mPreloadHeaders;
    }

    /**
     * Skips Glide's memory cache and disk cache, so the only lasting effect is the response stored
     * in the OkHttp cache. get() blocks until the load ends; an interrupt restores the thread's
     * interrupted flag, and a failed load is only logged.
     */
    public void preloadImageSync(Context context, String url)
    {
        if(context != null && !TextUtils.isEmpty(url)) {
            try {
                GlideUrl glideUrl = new GlideUrl(url, getPreloadHeaders());
                getGlideRequest(context)
                        .asBitmap()
                        .load(glideUrl)
                        .apply(RequestOptions.skipMemoryCacheOf(true))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                        .submit()
                        .get(); // SYNC LOADING
            }
            catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
            catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Skips Glide and decoding entirely. A response below status 300 has its body read in full,
     * because OkHttp writes a cache entry only once the body has been consumed; other responses
     * are just closed.
     */
    public void preloadImageFileSync(Context context, String url)
    {
        if(context != null && !TextUtils.isEmpty(url)) {
            GlideUrl glideUrl = new GlideUrl(url, getPreloadHeaders());
            Request request = RequestFactory.createImageRequest(glideUrl);
            try {
                Response response = mOkHttpWrapper.getOkHttpClient().newCall(request).execute();
                if(response.code() < 300) {
                    // read the whole body
                    response.body().bytes();
                }
                response.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
