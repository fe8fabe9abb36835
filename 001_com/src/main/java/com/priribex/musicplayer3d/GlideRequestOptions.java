package com.priribex.musicplayer3d;

import android.graphics.Bitmap;

import com.bumptech.glide.load.b;
import com.bumptech.glide.r.f_2;

/**
 * Request options whose chained calls return this type instead of the base type.
 */
public final class GlideRequestOptions extends f_2 implements Cloneable {
    /**
     * Each typed wrapper calls the base method through super and casts the result back. An
     * unqualified call would dispatch to the override below and recurse without end.
     */
    public GlideRequestOptions downsample(com.bumptech.glide.load.q.d.m strategy) {
        return (GlideRequestOptions) super.i(strategy);
    }

    public GlideRequestOptions format(b format) {
        return (GlideRequestOptions) super.j(format);
    }

    /**
     * Returns this instead of the base result, so chaining keeps this type.
     */
    public GlideRequestOptions lock() {
        super.R();
        return this;
    }

    public GlideRequestOptions optionalCenterCrop() {
        return (GlideRequestOptions) super.S();
    }

    public GlideRequestOptions optionalCenterInside() {
        return (GlideRequestOptions) super.T();
    }

    public GlideRequestOptions optionalFitCenter() {
        return (GlideRequestOptions) super.U();
    }

    public GlideRequestOptions override(int width, int height) {
        return (GlideRequestOptions) super.X(width, height);
    }

    public GlideRequestOptions priority(com.bumptech.glide.g_2 priority) {
        return (GlideRequestOptions) super.Y(priority);
    }

    /**
     * The unchecked override below passes any option and value pair through here.
     */
    public <Y> GlideRequestOptions set(com.bumptech.glide.load.h_2<Y> option, Y value) {
        return (GlideRequestOptions) super.c0(option, value);
    }

    public GlideRequestOptions signature(com.bumptech.glide.load.g_2 key) {
        return (GlideRequestOptions) super.d0(key);
    }

    public GlideRequestOptions sizeMultiplier(float multiplier) {
        return (GlideRequestOptions) super.e0(multiplier);
    }

    public GlideRequestOptions skipMemoryCache(boolean skip) {
        return (GlideRequestOptions) super.f0(skip);
    }

    public GlideRequestOptions transform(com.bumptech.glide.load.m<Bitmap> transformation) {
        return (GlideRequestOptions) super.g0(transformation);
    }

    public GlideRequestOptions useAnimationPool(boolean flag) {
        return (GlideRequestOptions) super.l0(flag);
    }

    /**
     * The overrides below send base-typed calls to the typed wrappers, so both entry points end in
     * the same super call.
     */
    @Override
    public com.bumptech.glide.r.a_2 R() {
        return lock();
    }

    @Override
    public com.bumptech.glide.r.a_2 S() {
        return optionalCenterCrop();
    }

    @Override
    public com.bumptech.glide.r.a_2 T() {
        return optionalCenterInside();
    }

    @Override
    public com.bumptech.glide.r.a_2 U() {
        return optionalFitCenter();
    }

    @Override
    public com.bumptech.glide.r.a_2 X(int width, int height) {
        return override(width, height);
    }

    @Override
    public com.bumptech.glide.r.a_2 Y(com.bumptech.glide.g_2 priority) {
        return priority(priority);
    }

    @Override
    public com.bumptech.glide.r.a_2 a(com.bumptech.glide.r.a_2 other) {
        return apply(other);
    }

    @Override
    public com.bumptech.glide.r.a_2 b() {
        return autoClone();
    }

    @Override
    public com.bumptech.glide.r.a_2 c() {
        return centerCrop();
    }

    @Override
    public com.bumptech.glide.r.a_2 c0(com.bumptech.glide.load.h_2 option, Object value) {
        return set(option, value);
    }

    /**
     * Delegates to cloneOptions, so a clone has this type. CloneNotSupportedException is declared
     * but never thrown here.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return cloneOptions();
    }

    @Override
    public com.bumptech.glide.r.a_2 d() {
        return centerInside();
    }

    @Override
    public com.bumptech.glide.r.a_2 d0(com.bumptech.glide.load.g_2 key) {
        return signature(key);
    }

    /**
     * Same target as clone(), so both copies come from cloneOptions.
     */
    @Override
    public com.bumptech.glide.r.a_2 e() {
        return cloneOptions();
    }

    @Override
    public com.bumptech.glide.r.a_2 e0(float multiplier) {
        return sizeMultiplier(multiplier);
    }

    @Override
    public com.bumptech.glide.r.a_2 f(Class resourceClass) {
        return decode(resourceClass);
    }

    @Override
    public com.bumptech.glide.r.a_2 f0(boolean skip) {
        return skipMemoryCache(skip);
    }

    @Override
    public com.bumptech.glide.r.a_2 g() {
        return disallowHardwareConfig();
    }

    @Override
    public com.bumptech.glide.r.a_2 g0(com.bumptech.glide.load.m transformation) {
        return transform(transformation);
    }

    @Override
    public com.bumptech.glide.r.a_2 h(com.bumptech.glide.load.o.j_2 strategy) {
        return diskCacheStrategy(strategy);
    }

    @Override
    public com.bumptech.glide.r.a_2 i(com.bumptech.glide.load.q.d.m strategy) {
        return downsample(strategy);
    }

    @Override
    public com.bumptech.glide.r.a_2 j(b format) {
        return format(format);
    }

    @Override
    public com.bumptech.glide.r.a_2 l0(boolean flag) {
        return useAnimationPool(flag);
    }

    public GlideRequestOptions apply(com.bumptech.glide.r.a_2<?> other) {
        return (GlideRequestOptions) super.a(other);
    }

    public GlideRequestOptions autoClone() {
        return (GlideRequestOptions) super.b();
    }

    public GlideRequestOptions centerCrop() {
        return (GlideRequestOptions) super.c();
    }

    public GlideRequestOptions centerInside() {
        return (GlideRequestOptions) super.d();
    }

    public GlideRequestOptions cloneOptions() {
        return (GlideRequestOptions) super.e();
    }

    public GlideRequestOptions decode(Class<?> resourceClass) {
        return (GlideRequestOptions) super.f(resourceClass);
    }

    public GlideRequestOptions disallowHardwareConfig() {
        return (GlideRequestOptions) super.g();
    }

    public GlideRequestOptions diskCacheStrategy(com.bumptech.glide.load.o.j_2 strategy) {
        return (GlideRequestOptions) super.h(strategy);
    }
}
