/*
 * Sets up Glide once at startup. The default request options turn off Glide's own disk cache.
 * Registration first deletes an older cache folder, then sends every GlideUrl-to-InputStream load
 * through an OkHttp client built with this file's cache name, size and age. That client is stored
 * in the OkHttpUrlLoader singleton under its default key.
 */
package com.misalia.messefrankfurt.net.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;
import com.misalia.messefrankfurt.net.OkHttpCachedWrapper;
import com.misalia.messefrankfurt.utils.FileUtils;

import java.io.File;
import java.io.InputStream;

/**
 * Glide config module with custom cache settings, options and components
 */

public class GlideConfigModule extends AppGlideModule {

    private static final String TAG = "GlideConfigModule";
    /**
     * 1024 * 1024 * 1024 = 1,073,741,824 bytes, which still fits in an int.
     */
    public static final int DISK_CACHE_SIZE = 1024 * 1024 * 1024;// 1 GB
    public static final int DISK_CACHE_MAX_AGE = 43200;
    public static final String DISK_CACHE_NAME = "image_cache";

    private OkHttpCachedWrapper mOkHttpWrapper;

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Requests keep no Glide disk copy unless they set a strategy of their own.
        builder.setDefaultRequestOptions(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE));
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // Runs before the wrapper and client are created.
        cleanupOldCache(context);
        mOkHttpWrapper = new OkHttpCachedWrapper(context, DISK_CACHE_NAME, DISK_CACHE_SIZE, DISK_CACHE_MAX_AGE);
        // replace drops Glide's built-in GlideUrl loaders, so network image loads use only this
        // client.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(mOkHttpWrapper.getOkHttpClient()));
    }

    private void cleanupOldCache(Context context) {
        File externalCacheDirectory = context.getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable, and then nothing is
        // deleted.
        if (externalCacheDirectory != null) {
            File glideDirectory = new File(externalCacheDirectory, "glide");
            if (glideDirectory.exists()) {
                FileUtils.deleteFolder(glideDirectory);
            }
        }
    }
}
