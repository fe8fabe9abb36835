/*
 * Thin accessors for the Glide singleton and for request managers bound to a context or a fragment
 * activity. Both request accessors cast to GlideRequests, so Glide must return that type.
 */
package com.priribex.musicplayer3d;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class GlideUtils {

    public static Glide getGlide(final Context context) {
        return Glide.get(context);
    }

    public static GlideRequests getRequestsByContext(final Context context) {
        return (GlideRequests) Glide.with(context);
    }

    public static GlideRequests getRequestsByActivity(final FragmentActivity context) {
        return (GlideRequests) Glide.with(context);
    }

}
