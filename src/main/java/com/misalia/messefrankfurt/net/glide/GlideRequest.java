/*
 * Builder for one Glide load that keeps its own type through chained calls. Each override calls
 * the matching RequestBuilder method and casts the result back to GlideRequest<TranscodeType>, so
 * callers can keep chaining without losing the subclass. The cast holds as long as the base method
 * returns this builder or a clone of it, because a clone keeps the runtime class. Instances are
 * made by GlideRequests.as. The download-only path copies the current builder into one whose
 * result type is File.
 */
package com.misalia.messefrankfurt.net.glide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;
import java.net.URL;

/**
 * Glide request builder whose methods return {@link GlideRequest} for chaining.
 *
 * @param <TranscodeType> The type of resource that will be transcoded from the loaded resource.
 */

@SuppressWarnings("ALL")
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Copy constructor that takes the other builder's state but a new result type.
     * getDownloadOnlyRequest uses it to turn any request into a File request.
     */
    GlideRequest(@NonNull Class<TranscodeType> transcodeClass, @NonNull RequestBuilder<?> other) {
        super(transcodeClass, other);
    }

    /**
     * Fresh builder tied to a request manager. GlideRequests.as calls this for each asBitmap,
     * asDrawable, asGif, asFile or load.
     */
    GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
                      @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @NonNull
    @Override
    protected GlideRequest<File> getDownloadOnlyRequest() {
        // DOWNLOAD_ONLY_OPTIONS comes from RequestBuilder and is applied after the copy, so its
        // values win over options copied from this builder.
        return new GlideRequest<>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        // Loads at a fraction of the target size; with 0.5, a 200 x 100 view gets a 100 x 50
        // image.
        return (GlideRequest<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> useUnlimitedSourceGeneratorsPool(
            boolean useUnlimitedSourceGeneratorPool) {
        return (GlideRequest<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(
                useUnlimitedSourceGeneratorPool);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> useAnimationPool(boolean useAnimationPool) {
        return (GlideRequest<TranscodeType>) super.useAnimationPool(useAnimationPool);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        // When true, the load fails instead of going to the network if no cached copy is found.
        return
                (GlideRequest<TranscodeType>)
                        super.onlyRetrieveFromCache(onlyRetrieveFromCache);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        // For this request only, replaces the NONE default set in GlideConfigModule.applyOptions.
        return (GlideRequest<TranscodeType>) super.diskCacheStrategy(strategy);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> priority(@NonNull Priority priority) {
        return (GlideRequest<TranscodeType>) super.priority(priority);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> placeholder(@Nullable Drawable drawable) {
        // Shown while the load is running.
        return (GlideRequest<TranscodeType>) super.placeholder(drawable);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> placeholder(@DrawableRes int resourceId) {
        return (GlideRequest<TranscodeType>) super.placeholder(resourceId);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> fallback(@Nullable Drawable drawable) {
        // Shown when the model is null; if no fallback is set, the error image is used in that
        // case.
        return (GlideRequest<TranscodeType>) super.fallback(drawable);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> fallback(@DrawableRes int resourceId) {
        return (GlideRequest<TranscodeType>) super.fallback(resourceId);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> error(@Nullable Drawable drawable) {
        // Shown when the load fails.
        return (GlideRequest<TranscodeType>) super.error(drawable);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> error(@DrawableRes int resourceId) {
        return (GlideRequest<TranscodeType>) super.error(resourceId);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> theme(@Nullable Resources.Theme theme) {
        return (GlideRequest<TranscodeType>) super.theme(theme);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
        // True bypasses the in-memory cache for both reading and writing this result.
        return (GlideRequest<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> override(int width, int height) {
        // Fixes the decode size regardless of the target view's size; for example, override(300,
        // 200) asks for a 300 x 200 result.
        return (GlideRequest<TranscodeType>) super.override(width, height);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> override(int size) {
        // Square shortcut: override(64) is the same as override(64, 64).
        return (GlideRequest<TranscodeType>) super.override(size);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> signature(@NonNull Key signature) {
        // A changed signature key makes cached results of the same model count as different
        // entries.
        return (GlideRequest<TranscodeType>) super.signature(signature);
    }

    @NonNull
    @CheckResult
    @Override
    public <T> GlideRequest<TranscodeType> set(@NonNull Option<T> option, @NonNull T value) {
        // Stores one typed option value; a second set with the same option replaces the first.
        return (GlideRequest<TranscodeType>) super.set(option, value);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> decode(@NonNull Class<?> resourceClass) {
        return (GlideRequest<TranscodeType>) super.decode(resourceClass);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> encodeFormat(@NonNull Bitmap.CompressFormat format) {
        return (GlideRequest<TranscodeType>) super.encodeFormat(format);
    }

    /**
     * Quality used when the result is compressed for encoding, from 0 to 100.
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> encodeQuality(int quality) {
        return (GlideRequest<TranscodeType>) super.encodeQuality(quality);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> frame(long frameTimeMicros) {
        // Time is in microseconds, so 2 seconds into a video is 2,000,000.
        return (GlideRequest<TranscodeType>) super.frame(frameTimeMicros);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> format(@NonNull DecodeFormat format) {
        return (GlideRequest<TranscodeType>) super.format(format);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> disallowHardwareConfig() {
        return (GlideRequest<TranscodeType>) super.disallowHardwareConfig();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> downsample(@NonNull DownsampleStrategy strategy) {
        // Chooses how the source is scaled down toward the requested size.
        return (GlideRequest<TranscodeType>) super.downsample(strategy);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> timeout(int timeout) {
        return (GlideRequest<TranscodeType>) super.timeout(timeout);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> optionalCenterCrop() {
        // The optional forms skip the transformation when the decoded resource type has none
        // registered. centerCrop and the other plain forms fail the load in that case.
        return (GlideRequest<TranscodeType>) super.optionalCenterCrop();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> centerCrop() {
        // Scales the image so it fills the target and crops the overflow.
        return (GlideRequest<TranscodeType>) super.centerCrop();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> optionalFitCenter() {
        return (GlideRequest<TranscodeType>) super.optionalFitCenter();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> fitCenter() {
        // Scales the image so all of it fits inside the target, keeping its aspect ratio.
        return (GlideRequest<TranscodeType>) super.fitCenter();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> optionalCenterInside() {
        return (GlideRequest<TranscodeType>) super.optionalCenterInside();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> centerInside() {
        // Like fitCenter, but never enlarges an image smaller than the target.
        return (GlideRequest<TranscodeType>) super.centerInside();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> optionalCircleCrop() {
        return (GlideRequest<TranscodeType>) super.optionalCircleCrop();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> circleCrop() {
        // Center-crops, then masks the result to a circle.
        return (GlideRequest<TranscodeType>) super.circleCrop();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap> transformation) {
        // Replaces any transformation set earlier for the same resource types.
        return (GlideRequest<TranscodeType>) super.transform(transformation);
    }

    @NonNull
    @SuppressWarnings({"unchecked", "varargs"})
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap>... transformations) {
        // Several transformations are chained and run in the given order.
        return (GlideRequest<TranscodeType>) super.transform(transformations);
    }

    @NonNull
    @SuppressWarnings({"unchecked", "varargs"})
    @CheckResult
    @Override
    @Deprecated
    public GlideRequest<TranscodeType> transforms(
            @NonNull Transformation<Bitmap>... transformations) {
        // Same effect as the varargs transform.
        return (GlideRequest<TranscodeType>) super.transforms(transformations);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> optionalTransform(
            @NonNull Transformation<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.optionalTransform(transformation);
    }

    @NonNull
    @CheckResult
    @Override
    public <T> GlideRequest<TranscodeType> optionalTransform(@NonNull Class<T> resourceClass,
                                                                  @NonNull Transformation<T> transformation) {
        // Adds a transformation for one resource class only; other classes are left unchanged.
        return (GlideRequest<TranscodeType>)
                super.optionalTransform(resourceClass, transformation);
    }

    @NonNull
    @CheckResult
    @Override
    public <T> GlideRequest<TranscodeType> transform(@NonNull Class<T> resourceClass,
                                                          @NonNull Transformation<T> transformation) {
        // Like optionalTransform, but the load fails when the decoded resource is of that class
        // and the transformation cannot be applied.
        return (GlideRequest<TranscodeType>) super.transform(resourceClass, transformation);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> dontTransform() {
        // Clears all transformations set so far.
        return (GlideRequest<TranscodeType>) super.dontTransform();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> dontAnimate() {
        // Shows the result with no transition.
        return (GlideRequest<TranscodeType>) super.dontAnimate();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> apply(@NonNull BaseRequestOptions<?> requestOptions) {
        // Merges the given options into this builder; values set in requestOptions win over ones
        // already here.
        return (GlideRequest<TranscodeType>) super.apply(requestOptions);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> transition(
            @NonNull TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        // Sets how the result appears in the target.
        return (GlideRequest<TranscodeType>) super.transition(transitionOptions);
    }

    @CheckResult
    @Override
    public GlideRequest<TranscodeType> listener(@Nullable RequestListener<TranscodeType> requestListener) {
        // Drops any listeners added before and keeps only this one; passing null clears them all.
        return (GlideRequest<TranscodeType>) super.listener(requestListener);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<TranscodeType> addListener(@Nullable RequestListener<TranscodeType> requestListener) {
        // Appends to the listener list, so earlier listeners still run.
        return (GlideRequest<TranscodeType>) super.addListener(requestListener);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> error(@Nullable RequestBuilder<TranscodeType> errorBuilder) {
        // This second request starts only if the main one fails.
        return (GlideRequest<TranscodeType>) super.error(errorBuilder);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> thumbnail(@Nullable RequestBuilder<TranscodeType> thumbnailRequest) {
        // Loaded alongside the main request and shown until the main result arrives.
        return (GlideRequest<TranscodeType>) super.thumbnail(thumbnailRequest);
    }

    @NonNull
    @SafeVarargs
    @Override
    @CheckResult
    @SuppressWarnings({"varargs", "unchecked"})
    public final GlideRequest<TranscodeType> thumbnail(@Nullable @SuppressWarnings("rawtypes") RequestBuilder<TranscodeType>... thumbnails) {
        // Must be final because @SafeVarargs is only allowed on final, static or private methods
        // and on constructors.
        return (GlideRequest<TranscodeType>) super.thumbnail(thumbnails);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> thumbnail(float sizeMultiplier) {
        // Thumbnail from the same model at a fraction of the size; 0.25 gives a quarter-size
        // preview.
        return (GlideRequest<TranscodeType>) super.thumbnail(sizeMultiplier);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable Object model) {
        // Model of any type; Glide picks a loader by the model's runtime class when the load
        // starts.
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable Bitmap bitmap) {
        return (GlideRequest<TranscodeType>) super.load(bitmap);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.load(drawable);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable String string) {
        // An http or https string ends up as a GlideUrl, so it goes through the loader that
        // GlideConfigModule registers.
        return (GlideRequest<TranscodeType>) super.load(string);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable Uri uri) {
        return (GlideRequest<TranscodeType>) super.load(uri);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable File file) {
        return (GlideRequest<TranscodeType>) super.load(file);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable @DrawableRes @RawRes Integer resourceId) {
        return (GlideRequest<TranscodeType>) super.load(resourceId);
    }

    @NonNull
    @Override
    @Deprecated
    public GlideRequest<TranscodeType> load(@Nullable URL url) {
        return (GlideRequest<TranscodeType>) super.load(url);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable byte[] model) {
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> clone() {
        // Copy, so one configured builder can be reused with different models without changes
        // leaking back.
        return (GlideRequest<TranscodeType>) super.clone();
    }
}
