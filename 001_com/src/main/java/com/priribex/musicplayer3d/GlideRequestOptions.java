/*
 * Subclasses Glide's RequestOptions so that chained option calls keep this subclass type. Each
 * override calls the base method through super and casts what it returns back to this class. The
 * cast holds because the base methods hand back this object or a copy made through clone, and
 * cloneOptions casts that copy the same way. Callers can therefore chain calls such as
 * centerCrop().override(w, h) and still hold a GlideRequestOptions.
 */
package com.priribex.musicplayer3d;

import android.graphics.Bitmap;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options whose chained calls return this type instead of the base type.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    /**
     * Each typed wrapper calls the base method through super and casts the result back. An
     * unqualified call would dispatch to the wrapper itself and recurse without end.
     */
    public GlideRequestOptions downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy strategy) {
        return (GlideRequestOptions) super.downsample(strategy);
    }

    public GlideRequestOptions format(DecodeFormat format) {
        return (GlideRequestOptions) super.format(format);
    }

    /**
     * The base result is dropped and this object returned directly, because lock acts on this
     * object in place.
     */
    public GlideRequestOptions lock() {
        super.lock();
        return this;
    }

    public GlideRequestOptions optionalCenterCrop() {
        return (GlideRequestOptions) super.optionalCenterCrop();
    }

    public GlideRequestOptions optionalCenterInside() {
        return (GlideRequestOptions) super.optionalCenterInside();
    }

    public GlideRequestOptions optionalFitCenter() {
        return (GlideRequestOptions) super.optionalFitCenter();
    }

    public GlideRequestOptions override(int width, int height) {
        return (GlideRequestOptions) super.override(width, height);
    }

    public GlideRequestOptions priority(com.bumptech.glide.Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    /**
     * The value type Y is tied to the option's type parameter, so a value of the wrong type fails
     * at compile time.
     */
    public <Y> GlideRequestOptions set(com.bumptech.glide.load.Option<Y> option, Y value) {
        return (GlideRequestOptions) super.set(option, value);
    }

    public GlideRequestOptions signature(com.bumptech.glide.load.Key key) {
        return (GlideRequestOptions) super.signature(key);
    }

    public GlideRequestOptions sizeMultiplier(float multiplier) {
        return (GlideRequestOptions) super.sizeMultiplier(multiplier);
    }

    public GlideRequestOptions skipMemoryCache(boolean skip) {
        return (GlideRequestOptions) super.skipMemoryCache(skip);
    }

    public GlideRequestOptions transform(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.transform(transformation);
    }

    public GlideRequestOptions useAnimationPool(boolean flag) {
        return (GlideRequestOptions) super.useAnimationPool(flag);
    }

    /**
     * Delegates to cloneOptions, so a clone has this type.
     */
    @Override
    public GlideRequestOptions clone() {
        return cloneOptions();
    }

    public GlideRequestOptions apply(com.bumptech.glide.request.BaseRequestOptions<?> other) {
        return (GlideRequestOptions) super.apply(other);
    }

    /**
     * The result is cast like the other wrappers, so autoClone keeps the subclass type in a chain.
     */
    public GlideRequestOptions autoClone() {
        return (GlideRequestOptions) super.autoClone();
    }

    public GlideRequestOptions centerCrop() {
        return (GlideRequestOptions) super.centerCrop();
    }

    public GlideRequestOptions centerInside() {
        return (GlideRequestOptions) super.centerInside();
    }

    public GlideRequestOptions cloneOptions() {
        // The copy is cast to this type, which relies on the base clone keeping the runtime class
        // of the object it copies.
        return (GlideRequestOptions) super.clone();
    }

    public GlideRequestOptions decode(Class<?> resourceClass) {
        return (GlideRequestOptions) super.decode(resourceClass);
    }

    public GlideRequestOptions disallowHardwareConfig() {
        return (GlideRequestOptions) super.disallowHardwareConfig();
    }

    public GlideRequestOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy strategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(strategy);
    }
}
