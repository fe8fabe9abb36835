/*
 * Static accessors that fetch Glide and its request managers for a context or a fragment, casting
 * the managers to GlideRequestManager.
 */
package app.images;

import android.content.Context;

import com.bumptech.glide.Glide;

public final class GlideUtils {
    public static Glide getGlide(Context context) {
        return Glide.d(context);
    }

    public static GlideRequestManager getRequestManager(Context context) {
        // Throws ClassCastException if the returned manager is not a GlideRequestManager.
        return (GlideRequestManager) Glide.u(context);
    }

    public static GlideRequestManager getFragmentRequestManager(androidx.fragment.app.c_2 context) {
        return (GlideRequestManager) Glide.v(context);
    }

}
