/*
 * Final subclass of r2.f_2 that only narrows the return type of each chain method to
 * GlideRequestOptions. Every override calls the same superclass method with the same arguments and
 * casts the result. Options can then be built fluently and still pass GlideRequestManager's
 * instanceof check, while that manager wraps any other options type in a new instance of this
 * class.
 */
package app.images;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;

/**
 * The Glide Request Options extension to the {@link r2.f_2}.
 */
public final class GlideRequestOptions extends r2.f_2 {

    /**
     * Each cast below throws ClassCastException if the superclass returns an object that is not a
     * GlideRequestOptions; no override adds state or checks.
     */
    @Override
    public GlideRequestOptions P() {
        return (GlideRequestOptions) super.P();
    }

    @Override
    public GlideRequestOptions Q() {
        return (GlideRequestOptions) super.Q();
    }

    @Override
    public GlideRequestOptions R() {
        return (GlideRequestOptions) super.R();
    }

    @Override
    public GlideRequestOptions S() {
        return (GlideRequestOptions) super.S();
    }

    @Override
    public GlideRequestOptions W(int n, int i) {
        // n and i are handed on in that order without validation.
        return (GlideRequestOptions) super.W(n, i);
    }

    @Override
    public GlideRequestOptions X(Priority priority) {
        return (GlideRequestOptions) super.X(priority);
    }

    @Override
    public <Y> GlideRequestOptions b0(y1.g_2<Y> option, Y value) {
        return (GlideRequestOptions) super.b0(option, value);
    }

    @Override
    public GlideRequestOptions c0(y1.f_2 base) {
        return (GlideRequestOptions) super.c0(base);
    }

    @Override
    public GlideRequestOptions d0(float sizeMultiplier) {
        return (GlideRequestOptions) super.d0(sizeMultiplier);
    }

    @Override
    public GlideRequestOptions e0(boolean skipCache) {
        return (GlideRequestOptions) super.e0(skipCache);
    }

    @Override
    public GlideRequestOptions h0(y1.l_2<Bitmap> transformation) {
        return (GlideRequestOptions) super.h0(transformation);
    }

    @Override
    public GlideRequestOptions j0(boolean isTransformationRequired) {
        return (GlideRequestOptions) super.j0(isTransformationRequired);
    }

    @Override
    public GlideRequestOptions a(r2.a_2<?> o) {
        // GlideRequestManager calls this on a new instance to turn an options object of another
        // type into this one before storing it.
        return (GlideRequestOptions) super.a(o);
    }

    @Override
    public GlideRequestOptions b() {
        return (GlideRequestOptions) super.b();
    }

    @Override
    public GlideRequestOptions c() {
        return (GlideRequestOptions) super.c();
    }

    @Override
    public GlideRequestOptions d() {
        return (GlideRequestOptions) super.d();
    }

    @Override
    public GlideRequestOptions clone() {
        // Overridden so that copies keep the subclass type and still pass the instanceof test in
        // GlideRequestManager.
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public GlideRequestOptions f(Class<?> c) {
        return (GlideRequestOptions) super.f(c);
    }

    @Override
    public GlideRequestOptions g() {
        return (GlideRequestOptions) super.g();
    }

    @Override
    public GlideRequestOptions h(b2.j_2 diskCacheStrategy) {
        return (GlideRequestOptions) super.h(diskCacheStrategy);
    }

    @Override
    public GlideRequestOptions i(i2.m_2 downsampleStrategy) {
        return (GlideRequestOptions) super.i(downsampleStrategy);
    }

    @Override
    public GlideRequestOptions j(y1.b_2 decodeFormat) {
        return (GlideRequestOptions) super.j(decodeFormat);
    }
}
