/*
 * Reports whether the device has an active Wi-Fi or cellular network. It uses the older
 * NetworkInfo API below Android 6.0 and network capabilities from 6.0 on, and a missing
 * connectivity service or active network yields false.
 */
package com.galtatra.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkUtil {

    public static boolean isNetworkAvailable(Context context) {

        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null) {
                    // The network must be connected and of type Wi-Fi or mobile, so any other
                    // type, such as Ethernet, counts as unavailable.
                    result = activeNetworkInfo.isConnected() && (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI || activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE);

                }
            } else {
                @SuppressLint("MissingPermission") Network network = connectivityManager.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                    // Only the transport of the active network is tested here, so a network with
                    // neither a cellular nor a Wi-Fi transport leaves result false.
                    if (capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(
                            NetworkCapabilities.TRANSPORT_WIFI))) {
                        result = true;
                    }

                }
            }
        }

        return result;
    }
}
