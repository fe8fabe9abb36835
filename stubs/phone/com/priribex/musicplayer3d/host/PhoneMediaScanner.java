/*
 * Stand-in for the media scanner of a phone (MediaScannerConnection.scanFile), used by the start
 * and by tests: Robolectric's ShadowMediaScannerConnection only records the paths, while the app
 * rescans a file after a tag edit so that the MediaStore shows the new tags, and refreshes its
 * library when the scanner calls back. This re-reads each file into the MediaStore stand-in (when
 * PhoneMedia is installed) and calls back on the main thread with the file's media URI. Registered
 * in robolectric.properties (shadows=...).
 */
package com.priribex.musicplayer3d.host;

import android.content.ContentProvider;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class PhoneMediaScanner extends ShadowMediaScannerConnection {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        ContentProvider provider = ShadowContentResolver.getProvider(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        for (String path : paths) {
            Uri uri = provider instanceof MediaStoreProvider ? ((MediaStoreProvider) provider).scan(new File(path)) : null;
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onScanCompleted(path, uri));
            }
        }
    }

    @Resetter
    public static void reset() {
        ShadowMediaScannerConnection.reset();
    }
}
