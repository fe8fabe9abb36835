/*
 * Picks the runtime permissions the app needs for the device's API level, then checks or requests
 * them through MainActivity's instance. Bulk requests use REQUEST_CODE_STORAGE. A single request
 * stores its callback in the static pendingCallback and uses REQUEST_CODE_SINGLE, so the handler
 * for that result has to read and invoke it. A second single request made before then replaces the
 * first callback.
 */
package com.priribex.musicplayer3d;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionHelper {

    public interface PermissionCallback {
        void onPermissionResult(String permission, boolean granted);
    }

    public static int REQUEST_CODE_STORAGE = 1001;
    public static int REQUEST_CODE_SINGLE = 1002;
    public static PermissionCallback pendingCallback;

    // Utility
    public static String[] getRequiredPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // API < 31
            return new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // API 31 or 32
            return new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
        } else {
            // API 33+
            return new String[]{
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.POST_NOTIFICATIONS
            };
        }
    }

    // Returns true as soon as one required permission is not granted
    public static boolean hasAllPermissions() {
        // Checks the permissions in getRequiredPermissions order and stops at the first result
        // other than PERMISSION_GRANTED; it returns false only when every listed permission is
        // granted.
        String[] rpList = getRequiredPermissions();
        for (int i = 0; i < rpList.length; i++) {
            String rp = rpList[i];
            if (androidx.core.content.a_2.checkSelfPermission(AppUtils.getContext(), rp) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public static void requestPermissions() {
        // Without a MainActivity instance the bulk request is skipped and no result is reported,
        // unlike requestPermission, which reports a denial.
        if (MainActivity.getInstance() == null) {
            return;
        }

        u.a_2.e(MainActivity.getInstance(), getRequiredPermissions(), REQUEST_CODE_STORAGE);
    }

    public static void requestPermission(String permission, PermissionCallback callback) {
        // With no activity to ask from, the permission counts as not granted.
        if (MainActivity.getInstance() == null) {
            callback.onPermissionResult(permission, false);
            return;
        }
        pendingCallback = callback;
        u.a_2.e(MainActivity.getInstance(), new String[]{permission}, REQUEST_CODE_SINGLE);
    }
}
