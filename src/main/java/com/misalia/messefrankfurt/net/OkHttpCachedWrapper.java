/*
 * Builds an OkHttp client backed by a disk cache that keeps network responses for a fixed time
 * and, when the host cannot be reached, answers from that cache instead. The public constructor
 * resolves the cache directory, the private one creates the cache and the client, and
 * getOkHttpClient hands that shared client out.
 */
package com.misalia.messefrankfurt.net;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpCachedWrapper {

    private static final String TAG = OkHttpCachedWrapper.class.getSimpleName();
    private final Cache diskCache;
    private Call.Factory client = null;

    private String cacheName;

    public OkHttpCachedWrapper(Context context, String cacheName, int cacheSizeInByte, int maxAge)
    {
        // The name is stored after delegation because the private constructor only receives the
        // resolved directory.
        this(context, getCacheDirectory(context, cacheName), cacheSizeInByte, maxAge);
        this.cacheName = cacheName;
    }

    private OkHttpCachedWrapper(Context context, File cacheDir, int cacheSizeInByte, int maxAge)
    {
        diskCache = new Cache(cacheDir, cacheSizeInByte);
        client = createOkHttpClient(diskCache, maxAge);
    }

    public String getCacheName()
    {
        return cacheName;
    }

    public Call.Factory getOkHttpClient()
    {
        return client;
    }

    /**
     * Also stores the client in the field, which the fallback in the first interceptor needs in
     * order to issue its cached call.
     */
    private Call.Factory createOkHttpClient(Cache cache, int maxAge)
    {
        return client =  new OkHttpClient()
                .newBuilder()
                .cache( cache)
                .addInterceptor( chain -> {

                    Request request= chain.request();
                    Response response = null;

                    try
                    {
                        response = chain.proceed(request);
                    }
                    catch (SocketTimeoutException|UnknownHostException e)
                    {
                        // Only timeouts and unknown hosts fall back; other IO errors propagate.
                        // The retry passes through this interceptor again as only-if-cached, so a
                        // second failure does not retry once more; when no fallback runs, response
                        // stays null and null is returned.
                        Log.d(TAG, e.getMessage());
                        // offline fallback: answer from the disk cache
                        if( client != null && !request.cacheControl().onlyIfCached())
                        {
                            Request cachedRequest = request.newBuilder()
                                    .removeHeader("Cache-Control")
                                    .cacheControl(CacheControl.FORCE_CACHE)
                                    .build();
                            response = client.newCall( cachedRequest).execute();
                        }
                    }

                    Log.i(TAG, "Response: " + ( response != null ? response.toString() : "null"));
                    return response;
                })
                .addNetworkInterceptor( chain -> {

                    Request request = chain.request();
                    Response originalResponse = chain.proceed(request);

                    Log.d(TAG, "Network request "+request.url().encodedPath()+" response Status: " + originalResponse.code());

                    if (maxAge > 0)
                    {
                        String cacheControl = String.format(Locale.US, "max-age=%d", maxAge);

                        return originalResponse.newBuilder()
                                .removeHeader("Pragma")
                                .header("Cache-Control", cacheControl)
                                .build();
                    }
                    return originalResponse;
                })
                .build();
    }

    private static File getCacheDirectory(Context context, String cacheName)
    {
        // Prefers external cache storage and falls back to internal storage when it is
        // unavailable. A null name uses that root directly and creates nothing; a named
        // subdirectory is created when missing.
        File appCacheDir =  context.getExternalCacheDir();
        if (appCacheDir == null)
        {
            appCacheDir = context.getCacheDir();
        }
        File cacheDir;
        if (cacheName != null)
        {
            cacheDir = new File(appCacheDir, cacheName);
        }
        else
        {
            cacheDir = appCacheDir;
        }
        if (cacheName != null && !cacheDir.exists())
        {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }
}
