/*
 * Checks and requests the WRITE_EXTERNAL_STORAGE permission through the AndroidX compat helpers.
 */
package com.galtatra.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionManager {

    /**
     * Sent with the request and handed back to the activity's onRequestPermissionsResult, where it
     * identifies this request's result.
     */
    public static final int EXTERNAL_SOTRAGE_REQUEST_CODE = 6742;

    public static boolean checktExternalStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestExternalStoragePermission(Activity context) {
        // The request is asynchronous: this returns at once, and the outcome arrives only through
        // the activity callback.
        ActivityCompat.requestPermissions(context,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                EXTERNAL_SOTRAGE_REQUEST_CODE
                );
    }
}
