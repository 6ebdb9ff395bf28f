/*
 * Reports true only when ConnectivityManager has an active network that is connected; a missing
 * service or no active network gives false.
 */
package com.welvelin.android.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	private NetworkUtil() {
		// No public constructor required
	}

	public static boolean isOnline(Context pContext) {
		ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm != null ? cm.getActiveNetworkInfo() : null;
		return netInfo != null && netInfo.isConnected();
	}
}
