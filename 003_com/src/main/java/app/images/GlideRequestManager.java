/*
 * RequestManager subclass that hands out GlideRequestBuilder instances and stores any options it
 * receives as GlideRequestOptions. i builds the builders directly. The other builder-returning
 * methods call the superclass and cast the result, and the load helpers give readable names to the
 * superclass calls p through v.
 */
package app.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.io.File;

/**
 * The Glide Request Manager extension to the {@link RequestManager}.
 *
 * @see GlideRequestOptions
 * @see GlideRequestBuilder
 */
public class GlideRequestManager extends RequestManager {

    public GlideRequestManager(Glide glide, o2.h_2 lifecycle,
                               o2.m_2 treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void A(r2.f_2 options) {
        // Options that are already GlideRequestOptions go straight up. Any other r2.f_2 is passed
        // to a(options) on a fresh GlideRequestOptions, and that result goes up instead, so the
        // superclass always receives the subclass type.
        if (options instanceof GlideRequestOptions)
            super.A(options);
        else
            super.A(new GlideRequestOptions().a(options));
    }

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> i(Class<ResourceType> resourceClass) {
        // Passes this manager and the inherited fields a and b, so every builder made here is tied
        // to this manager.
        return new GlideRequestBuilder<>(a, this, resourceClass, b);
    }

    @Override
    public GlideRequestBuilder<Bitmap> j() {
        // The cast holds only if the superclass result is a GlideRequestBuilder; otherwise it
        // throws ClassCastException.
        return (GlideRequestBuilder<Bitmap>) super.j();
    }

    @Override
    public GlideRequestBuilder<Drawable> k() {
        return (GlideRequestBuilder<Drawable>) super.k();
    }

    public GlideRequestBuilder<Drawable> loadBitmap(Bitmap bitmap) {
        return (GlideRequestBuilder<Drawable>) super.p(bitmap);
    }

    public GlideRequestBuilder<Drawable> loadDrawable(Drawable drawable) {
        return (GlideRequestBuilder<Drawable>) super.q(drawable);
    }

    public GlideRequestBuilder<Drawable> loadUri(Uri uri) {
        return (GlideRequestBuilder<Drawable>) super.r(uri);
    }

    public GlideRequestBuilder<Drawable> loadFile(File file) {
        return (GlideRequestBuilder<Drawable>) super.s(file);
    }

    public GlideRequestBuilder<Drawable> loadResourceId(Integer resourceId) {
        return (GlideRequestBuilder<Drawable>) super.t(resourceId);
    }

    @Override
    public GlideRequestBuilder<Drawable> u(Object model) {
        return (GlideRequestBuilder<Drawable>) super.u(model);
    }

    public GlideRequestBuilder<Drawable> loadBytes(byte[] model) {
        return (GlideRequestBuilder<Drawable>) super.v(model);
    }
}
