package com.galtatra.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.view.Surface;
import android.view.WindowManager;

import com.galtatra.R;

/**
 * Utility for detecting the type of the Android device.
 * Includes screen orientation information.
 */

public class DeviceUtil {

    /**
     * Returns true when the device manufacturer is Samsung.
     *
     * @return true if the device manufacturer is Samsung.
     */
    public static boolean isSamsungDevice() {
        String manufacturer = Build.MANUFACTURER.toLowerCase();

        return manufacturer.contains("samsung");
    }

    /**
     * @param context caller
     * @return true/false, true if device is tablet, otherwise false
     */
    public static boolean isTabletDevice(Context context) {
        // The flag comes from a resource, so its value depends on the qualifiers of the resource
        // folder chosen for the device.
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Helper method to detect a Chrome app is running on a chromebook.
     * @param context caller
     * @return true if the app is running in a chrome environment.
     */
    public static boolean isChromeBook(Context context) {
        // This system feature is reported when Android apps run inside ChromeOS.
        return context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }


    /**
     * Returns the device's preferred orientation.
     *
     * @param context needed for the window manager.
     * @return  Configuration.ORIENTATION_PORTRAIT
     * or      Configuration.ORIENTATION_LANDSCAPE
     */
    public static int getDeviceDefaultOrientation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Configuration config = context.getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        // A natural-landscape device shows landscape at 0 or 180 degrees and portrait at 90 or
        // 270; either pairing means landscape is the default.
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
            config.orientation == Configuration.ORIENTATION_LANDSCAPE)
            || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Checks whether or not the device is Windows
     *
     * @return true/false. true if device running Windows, false if not
     */
    public static boolean isWindows() {
        return Build.BRAND.equalsIgnoreCase("windows");
    }

    /**
     * Whether or not the device is Chromebook or Windows
     *
     * @param context caller
     * @return true/false, true if Chromebook/Windows device, otherwise false
     */
    public static boolean isDesktopDevice(Context context) {
        return (isChromeBook(context) || isWindows());
    }

    public static boolean isRotationEnabled(Context context) {
        // The setting is 1 when auto-rotate is on; a missing setting counts as off.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public static String getDeviceName(){
        return Build.MODEL;
    }

    public static float convertDpToPx(Context context, float dp) {
        // Example: 10 dp at density 2.0 gives 20 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float convertPxToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }
}
