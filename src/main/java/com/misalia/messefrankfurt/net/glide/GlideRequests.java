/*
 * Request manager that hands out GlideRequest builders instead of plain RequestBuilders. Its as
 * method is where builders are created, and the base asBitmap, asGif, asDrawable, asFile and load
 * methods go through it. That is why each override here can cast the base result to GlideRequest.
 * Default options passed in are kept as GlideOptions and are wrapped when they are not already.
 */
package com.misalia.messefrankfurt.net.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * Glide request manager which supplies {@link GlideRequest} builders
 * and wraps request options into {@link GlideOptions}.
 */

@SuppressWarnings("ALL")
public class GlideRequests extends RequestManager {

    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                         @NonNull RequestManagerTreeNode treeNode,
                         @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @CheckResult
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(
            @NonNull Class<ResourceType> resourceClass) {
        // Each call returns a new builder, so requests do not share builder state through this
        // manager.
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    @NonNull
    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(
            @NonNull RequestOptions requestOptions) {
        // Merges into the current defaults, and later values win. It is synchronized like
        // setDefaultRequestOptions, so the two never change the defaults at the same time.
        return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
    }

    @NonNull
    @Override
    public synchronized GlideRequests setDefaultRequestOptions(
            @NonNull RequestOptions requestOptions) {
        // Replaces the defaults entirely instead of merging.
        return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
    }

    @NonNull
    @Override
    public GlideRequests addDefaultRequestListener(RequestListener<Object> requestListener) {
        // This listener is added to every request started from this manager.
        return (GlideRequests) super.addDefaultRequestListener(requestListener);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Bitmap> asBitmap() {
        // Decodes to a Bitmap even when the source is animated; a GIF yields its first frame.
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<GifDrawable> asGif() {
        // Fails the load if the source is not a GIF.
        return (GlideRequest<GifDrawable>) super.asGif();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
        // The load shortcuts all go through asDrawable, so the result type is Drawable.
        return (GlideRequest<Drawable>) super.load(bitmap);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
        return (GlideRequest<Drawable>) super.load(drawable);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable String string) {
        return (GlideRequest<Drawable>) super.load(string);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Uri uri) {
        return (GlideRequest<Drawable>) super.load(uri);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable File file) {
        return (GlideRequest<Drawable>) super.load(file);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable @DrawableRes @RawRes Integer resourceId) {
        return (GlideRequest<Drawable>) super.load(resourceId);
    }

    @NonNull
    @Override
    @Deprecated
    public GlideRequest<Drawable> load(@Nullable URL url) {
        return (GlideRequest<Drawable>) super.load(url);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable byte[] model) {
        return (GlideRequest<Drawable>) super.load(model);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Object model) {
        return (GlideRequest<Drawable>) super.load(model);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public GlideRequest<File> downloadOnly() {
        // Result is the downloaded source file. The download-only options set their own disk cache
        // strategy, which wins over the NONE default.
        return (GlideRequest<File>) super.downloadOnly();
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public GlideRequest<File> download(@Nullable Object model) {
        // Same as downloadOnly, with the model already set.
        return (GlideRequest<File>) super.download(model);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    @CheckResult
    @Override
    public GlideRequest<File> asFile() {
        // Unlike downloadOnly, the download-only options are not applied here.
        return (GlideRequest<File>) super.asFile();
    }

    @Override
    protected void setRequestOptions(RequestOptions toSet) {
        // Options that are already GlideOptions are stored as given, so they are not wrapped
        // twice.
        if (toSet instanceof GlideOptions) {
            super.setRequestOptions(toSet);
        } else {
            // Copies the plain options onto a new GlideOptions, so the stored defaults have that
            // type.
            super.setRequestOptions(new GlideOptions().apply(toSet));
        }
    }

}
