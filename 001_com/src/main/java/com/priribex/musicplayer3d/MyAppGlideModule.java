package com.priribex.musicplayer3d;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DecodeFormat;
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
    public void applyOptions(Context context, GlideBuilder builder)
    {
        RequestOptions options = new RequestOptions()
            .format(DecodeFormat.PREFER_RGB_565)
            .skipMemoryCache(true)
            .disallowHardwareConfig();

        builder.setDefaultRequestOptions(options);
    }
}
