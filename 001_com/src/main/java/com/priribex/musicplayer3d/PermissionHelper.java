/*
 * Checks and requests runtime permissions through the app context and the main activity. Request
 * code 1001 marks a request for the storage set from requiredPermissions, and 1002 marks a request
 * for one permission. For a single-permission request the callback is kept in the static field,
 * and it is invoked here only when there is no activity to ask from.
 */
package com.priribex.musicplayer3d;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {
    public static int REQUEST_WRITE_STORAGE = 1001;
    public static int REQUEST_SINGLE_PERMISSION = 1002;

    /**
     * Builds a new one-element array on each call.
     */
    public static String [] requiredPermissions(){
        String permissions[] = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        return permissions;
    }

    // Returns true when the storage permission has not been granted yet.
    public static boolean hasStoragePermission(){
        int retVal = ContextCompat.checkSelfPermission(CommonUtils.getAppContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(retVal != PackageManager.PERMISSION_GRANTED){
            return true;
        }
        return false;
    }

    /**
     * With no activity there is nothing to request from, so the call returns without doing
     * anything and without reporting a result.
     */
    public static void requestStoragePermission(){
        if(MainActivity.getInstance()==null)
            return;
        ActivityCompat.requestPermissions(MainActivity.getInstance(), requiredPermissions(), REQUEST_WRITE_STORAGE);
    }

    public interface PermissionResultCallback{
        void onPermissionResult(String permission, boolean length);
    }

    public static PermissionResultCallback callback;
    public static void requestPermission(String permission, PermissionResultCallback callback){
        // With no activity to ask from, the permission counts as not granted.
        if(MainActivity.getInstance()==null){
            callback.onPermissionResult(permission, false);
            return;
        }
        // The static field holds only the latest callback, so a second request made before the
        // first is answered replaces the first callback.
        PermissionHelper.callback = callback;
        ActivityCompat.requestPermissions(MainActivity.getInstance(), new String[]{permission}, REQUEST_SINGLE_PERMISSION);
    }
}
