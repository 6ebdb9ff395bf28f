package com.welvelin.android.utility;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Util class for device related features.
 */
public class DeviceUtils {

	private DeviceUtils() {
		// Util class
	}

	/**
	 * Get device id. This id is can change if users perform a factory reset.
	 *
	 * TODO handle null value if needed
	 * @param pContext Application context
	 * @return android device id
	 */
	public static String getDeviceId(Context pContext) {
		return Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	private static Display getDisplay(Context pContext) {
		WindowManager wm = (WindowManager) pContext.getSystemService(Context.WINDOW_SERVICE);
		return wm != null ? wm.getDefaultDisplay() : null;
	}

	/**
	 * Get screen size related to pixels.
	 *
	 * @param pContext Context
	 */
	public static Point getScreenSizePixels(Context pContext) {
		Display display = getDisplay(pContext);
		if (display == null) {
			// An empty Point (0, 0) is returned when no window manager is available.
			return new Point();
		}

		Point size = new Point();
		// getRealSize includes system decorations such as the navigation bar.
		display.getRealSize(size);
		return size;
	}

	/**
	 * Check if screen is tablet or phone
	 *
	 * @param pContext Context
	 * @return true if tablet
	 */
	public static boolean isTablet(Context pContext) {
		// Large and xlarge screen layouts count as tablets.
		final int screenSize = pContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Get screen diagonal in inches.
	 *
	 * @param pContext Context
	 */
	public static double getScreenDiagonalInches(Context pContext) {
		final Display display = getDisplay(pContext);
		if (display == null) {
			// Zero signals that the display could not be read.
			return 0;
		}

		DisplayMetrics metrics = new DisplayMetrics();
		display.getRealMetrics(metrics);

		final Point size = getScreenSizePixels(pContext);

		// Pixels divided by the physical dpi give inches per axis; for example 1080 px at 400 dpi
		// is 2.7 in, and 2.7 by 3.6 gives a 4.5 in diagonal.
		final double widthInches = (double) size.x / metrics.xdpi;
		final double heightInches = (double) size.y / metrics.ydpi;
		return Math.hypot(widthInches, heightInches);
	}
}
