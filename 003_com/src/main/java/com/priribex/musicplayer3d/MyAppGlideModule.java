/*
 * Builds one options object, starting from the PREFER_RGB_565 setting plus two further chained
 * calls, and hands it to the builder passed into the overridden hook.
 */
package com.priribex.musicplayer3d;

import android.content.Context;

public class MyAppGlideModule extends p2.a_2 {
    @Override
    public void b(Context context, com.bumptech.glide.d_2 builder) {
        r2.f_2 requestOptions = new r2.f_2()
                .j(y1.b_2.PREFER_RGB_565)
                .e0(true)
                .g();

        builder.c(requestOptions);
    }
}
