package com.priribex.musicplayer3d;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.b;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

/**
 * Annotated with GlideModule so that Glide's annotation processor generates the app's Glide API
 * from this class.
 */
@GlideModule
public class MyAppGlideModule extends AppGlideModule
{
    @Override
    public void b(Context context, GlideBuilder builder)
    {
        RequestOptions options = new RequestOptions()
            .j(b.b)
            .f0(true)
            .g();

        builder.c(options);
    }
}
