package com.misalia.messefrankfurt.net.glide;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * Singleton {@link ModelLoader} which holds several {@link Call.Factory} clients.
 * The client for a request is chosen by its {@link #CACHE_NAME_KEY} header,
 * falling back to the default client, so different clients can use different cache locations.
 */

public class OkHttpUrlLoader implements ModelLoader<GlideUrl, InputStream> {

    /**
     * Header used to choose the client. OkHttpStreamFetcher also sends GlideUrl headers with the
     * request, so this one reaches the server too.
     */
    public static final String CACHE_NAME_KEY = "Cache-Name";
    private static final String DEFAULT_CLIENT_KEY = "default";
    private static OkHttpUrlLoader mInstance = null;
    private final HashMap<String, Call.Factory> mClients = new HashMap<>();

    private OkHttpUrlLoader() {

    }

    /**
     * Created on first call. Every Factory.build returns this same instance, so all clients share
     * one map.
     */
    public static OkHttpUrlLoader getInstance() {
        if (mInstance == null) {
            mInstance = new OkHttpUrlLoader();
        }
        return mInstance;
    }

    public OkHttpUrlLoader setClient(String cacheId, Call.Factory factory) {
        // A second client under the same id replaces the first. The method returns this for
        // chaining.
        mClients.put(cacheId, factory);
        return this;
    }

    @Nullable
    @Override
    public LoadData<InputStream> buildLoadData(@NonNull GlideUrl model, int width, int height, Options options) {
        // With no Cache-Name header, or an unknown name, the default client is used.
        String cacheName = model.getHeaders().get(CACHE_NAME_KEY);
        return new LoadData<>(model, new OkHttpStreamFetcher(getClient(cacheName), model));
    }

    @Override
    public boolean handles(@NonNull GlideUrl model) {
        // Claims every GlideUrl, so this loader never passes a URL on to another loader.
        return true;
    }

    /**
     * Returns null if no default client has been registered, that is, before any Factory.build.
     */
    private Call.Factory getClient(String name) {
        if (name != null && mClients.containsKey(name))
            return mClients.get(name);
        else
            return mClients.get(DEFAULT_CLIENT_KEY);
    }

    /**
     * The default factory for {@link OkHttpUrlLoader}s.
     */
    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        /**
         * volatile makes the double-checked lock below publish a fully constructed client to other
         * threads.
         */
        private static volatile Call.Factory internalClient;
        private final Call.Factory client;

        /**
         * Lazily creates the static singleton client.
         */
        private static Call.Factory getInternalClient() {
            if (internalClient == null) {
                synchronized (Factory.class) {
                    if (internalClient == null) {
                        internalClient = new OkHttpClient();
                    }
                }
            }
            return internalClient;
        }

        /**
         * Constructor for a new Factory that runs requests using given client.
         *
         * @param client this is typically an instance of <code>OkHttpClient</code>.
         */
        public Factory(Call.Factory client) {
            this.client = client;
        }

        /**
         * Constructor for a new Factory that runs requests using a static singleton client.
         */
        public Factory() {
            this(getInternalClient());
        }

        @Override
        public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
            // Each build overwrites the default client on the shared instance. The last Factory
            // built serves every request without a known Cache-Name.
            return OkHttpUrlLoader.getInstance().setClient(DEFAULT_CLIENT_KEY, client);
        }

        @Override
        public void teardown() {
            // Do nothing, this instance doesn't own the client.
        }
    }
}
