package com.galtatra.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;

/**
 * Tells the screen's current orientation as an ActivityInfo.SCREEN_ORIENTATION_* value.
 */
public class OrientationHelper {

    public static int getScreenOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // Square or undefined configurations are not portrait, so they fall through to the
        // landscape branch.
        boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Whatever the device's natural orientation, a rotation of 180 or 270 degrees gives the
        // reversed form of the orientation the configuration reports.
        boolean reversed = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
        if (portrait) {
            return reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        return reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }
}
