/*
 * Static helpers that read facts about the host app and device from a Context. They build an
 * analytics user-agent string, check location permission, and open a store listing for a package.
 * launchMarketForApp uses isAppInstalled to choose between a market: link and an https web link.
 * The class holds no state.
 */
package com.welvelin.android.utility;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.welvelin.android.utility.logger.Logger;

import java.util.Locale;

public class AppUtils {

	private AppUtils() {
		// Util class
	}

	/**
	 * Builds a user agent such as "WelvelinKit 1.2.0 Android 13 <manufacturer> <model> (<app
	 * name> <version>)"; an empty or null custom name falls back to the app label.
	 */
	public static String getAnalyticsUserAgent(Context pContext, String pCustomName) {
		// This is "N/A" when the package lookup fails.
		final String version = getApplicationVersion(pContext);
		final String appName = TextUtils.isEmpty(pCustomName) ? getApplicationName(pContext) : pCustomName;

		// Locale.ROOT keeps the formatting independent of the device locale.
		return String.format(Locale.ROOT,
			"WelvelinKit %s Android %s %s %s (%s %s)",
			BuildConfig.KIT_VERSION_NAME,
			android.os.Build.VERSION.RELEASE,
			android.os.Build.MANUFACTURER,
			android.os.Build.MODEL,
			appName,
			version);
	}

	/**
	 * A labelRes of 0 means the manifest label has no string resource, so the raw
	 * nonLocalizedLabel is used. Otherwise the label is resolved through resources and follows the
	 * current locale.
	 */
	public static String getApplicationName(Context pContext) {
		final ApplicationInfo applicationInfo = pContext.getApplicationInfo();
		final int stringId = applicationInfo.labelRes;
		return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : pContext.getString(stringId);
	}

	public static String getApplicationVersion(Context pContext) {
		try {
			// Flags of 0 request only basic package info, which is enough to read versionName.
			final PackageInfo pInfo = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0);
			return pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.log(Logger.LogType.ERROR, "Failed to get application's version.");
		}
		// This is reached only when the lookup threw.
		return "N/A";
	}

    /**
     * Check if app has location permissions.
     *
     * @return true if permissions is granted. For Android versions below Marshmallow returns always true.
     */
    public static boolean isLocationAccessGranted(Context pContext) {
		// Below API 23, permissions are granted at install time, so there is no runtime check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}

		final String[] locationPermissions = {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
		};

		// Either coarse or fine location is enough. The loop returns on the first permission that
		// is granted.
		for (String permission : locationPermissions) {
			if (ActivityCompat.checkSelfPermission(pContext, permission)
				== PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		}

        // Neither permission is granted.
        return false;
    }

	public static void launchMarketForApp(Context pContext, String pAppPackageName) {
		final boolean marketAvailable = isAppInstalled(pContext, "com.android.vending");

		final Intent intent = new Intent(Intent.ACTION_VIEW);

		if (marketAvailable) {
			intent.setData(Uri.parse("market://details?id=" + pAppPackageName));
		} else {
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + pAppPackageName));
		}

		// A null resolveActivity means no installed activity handles the intent. Checking first
		// avoids the ActivityNotFoundException that startActivity would throw.
		if (intent.resolveActivity(pContext.getPackageManager()) != null) {
			pContext.startActivity(intent);
		} else {
			Logger.log(Logger.LogType.ERROR, "Application not found to handle Market app link.");
		}
	}

	/**
	 * A missing package makes getPackageInfo throw NameNotFoundException. That is logged as an
	 * error and the method returns false, so a normal not-installed answer also writes an error
	 * log.
	 */
	public static boolean isAppInstalled(Context pContext, String pAppPackageName) {
		final PackageManager packageManager = pContext.getPackageManager();
		boolean installed = false;
		try {
			final PackageInfo pInfo = packageManager.getPackageInfo(pAppPackageName, PackageManager.GET_ACTIVITIES);
			if (pInfo != null) {
				installed = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.log(Logger.LogType.ERROR, "Application not found: " + pAppPackageName, e);
		}
		return installed;
	}
}
