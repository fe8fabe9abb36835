package com.priribex.musicplayer3d;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.Downsampler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The Glide API generated from MyAppGlideModule, as the app reaches it. */
@RunWith(RobolectricTestRunner.class)
public class GlideModuleTest {

    @Test
    public void requestsCarryTheModuleOptions() {
        Context context = RuntimeEnvironment.getApplication();
        // GlideUtils' cast holds only when Glide runs the generated module; Engine uses GlideApp
        assertSame(GlideApp.with(context), GlideUtils.getRequestsByContext(context));
        GlideRequest<Drawable> request = GlideApp.with(context).load(new File("cover.jpg"));
        assertFalse(request.isMemoryCacheable());
        assertEquals(DecodeFormat.PREFER_RGB_565, request.getOptions().get(Downsampler.DECODE_FORMAT));
        assertEquals(Boolean.FALSE, request.getOptions().get(Downsampler.ALLOW_HARDWARE_CONFIG));

        // GlideRequestOptions.clone: same type and options, unlocked while the original stays locked
        GlideRequestOptions options = new GlideRequestOptions().format(DecodeFormat.PREFER_RGB_565).override(40, 30).lock();
        GlideRequestOptions copy = options.clone();
        assertNotSame(options, copy);
        assertEquals(options, copy);
        assertEquals(20, copy.override(20, 10).getOverrideWidth());
        assertEquals(40, options.getOverrideWidth());
    }
}
