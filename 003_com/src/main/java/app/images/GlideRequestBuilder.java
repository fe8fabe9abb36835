/*
 * Subclasses Glide's RequestBuilder so that each overridden chain method returns
 * GlideRequestBuilder instead of the base type, and callers can keep chaining without casts. Every
 * override passes its arguments unchanged to the same superclass method and casts the result. The
 * class adds no state of its own. GlideRequestManager.i creates the instances, passing itself and
 * its inherited fields a and b to the package-private constructor.
 */
package app.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import java.io.File;

/**
 * The Glide Request Builder extension to the {@link com.bumptech.glide.RequestBuilder}.
 *
 * @param <TranscodeType>  The type that this resource will be transcoded to.
 *
 * @see GlideRequestOptions
 */
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {

    /**
     * Package-private, so code outside app.images cannot call this constructor directly.
     */
    GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> k0(r2.e_2<TranscodeType> requestListener) {
        // The cast throws ClassCastException if the superclass call returns a builder that is not
        // a GlideRequestBuilder. Every override below follows this same forward-and-cast pattern.
        return (GlideRequestBuilder<TranscodeType>) super.k0(requestListener);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(r2.a_2<?> options) {
        return (GlideRequestBuilder<TranscodeType>) super.a(options);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        // Overridden so that a copy keeps the GlideRequestBuilder type and can be chained further
        // without a cast.
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> f(Class<?> resultClass) {
        return (GlideRequestBuilder<TranscodeType>) super.f(resultClass);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> h(b2.j_2 diskCacheStrategy) {
        return (GlideRequestBuilder<TranscodeType>) super.h(diskCacheStrategy);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> i(i2.m_2 downsampleStrategy) {
        return (GlideRequestBuilder<TranscodeType>) super.i(downsampleStrategy);
    }

    /**
     * x0 through D0 each accept one kind of model, as their parameter types show: bitmap,
     * drawable, uri, file, resource id, plain object or byte array. Each keeps the subclass type
     * in the same way.
     */
    @Override
    public GlideRequestBuilder<TranscodeType> x0(Bitmap bitmap) {
        return (GlideRequestBuilder<TranscodeType>) super.x0(bitmap);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> y0(Drawable drawable) {
        return (GlideRequestBuilder<TranscodeType>) super.y0(drawable);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> z0(Uri uri) {
        return (GlideRequestBuilder<TranscodeType>) super.z0(uri);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> A0(File file) {
        return (GlideRequestBuilder<TranscodeType>) super.A0(file);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> B0(Integer resourceId) {
        return (GlideRequestBuilder<TranscodeType>) super.B0(resourceId);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> C0(Object model) {
        return (GlideRequestBuilder<TranscodeType>) super.C0(model);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> D0(byte[] model) {
        return (GlideRequestBuilder<TranscodeType>) super.D0(model);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> Q() {
        return (GlideRequestBuilder<TranscodeType>) super.Q();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> R() {
        return (GlideRequestBuilder<TranscodeType>) super.R();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> S() {
        return (GlideRequestBuilder<TranscodeType>) super.S();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> W(int width, int height) {
        // width and height are passed on as given; this override adds no checks of its own.
        return (GlideRequestBuilder<TranscodeType>) super.W(width, height);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> X(Priority priority) {
        return (GlideRequestBuilder<TranscodeType>) super.X(priority);
    }

    @Override
    public <Y> GlideRequestBuilder<TranscodeType> b0(y1.g_2<Y> option, Y value) {
        // The generic Y ties the option's type parameter to the value, so a value of the wrong
        // type is rejected at compile time before the forwarded call can run.
        return (GlideRequestBuilder<TranscodeType>) super.b0(option, value);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> c0(y1.f_2 base) {
        return (GlideRequestBuilder<TranscodeType>) super.c0(base);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> d0(float sizeMultiplier) {
        return (GlideRequestBuilder<TranscodeType>) super.d0(sizeMultiplier);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> e0(boolean skipMemoryCache) {
        return (GlideRequestBuilder<TranscodeType>) super.e0(skipMemoryCache);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> h0(y1.l_2<Bitmap> transformation) {
        return (GlideRequestBuilder<TranscodeType>) super.h0(transformation);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> j0(boolean isTransformationRequired) {
        return (GlideRequestBuilder<TranscodeType>) super.j0(isTransformationRequired);
    }

}
