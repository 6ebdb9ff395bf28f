/*
 * Fetches the device advertising ID on a new background thread for each request and caches it in a
 * volatile field, so getAdvertisingId on any thread sees the latest result. The constructor starts
 * the first fetch without a listener. Until a fetch finishes, or when Play services is disabled or
 * invalid or the lookup fails, the cached ID is null.
 */
package com.welvelin.android.base;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.welvelin.android.utility.logger.Logger;

class AdvertisingIdManager {

    private volatile String advertisingId;
    private Context context;

    AdvertisingIdManager(Context context) {
        this.context = context;
        this.updateAdvertisingId(null);
    }

    void updateAdvertisingId(final AdvertisingIdUpdatedListener listener) {
        new Thread() {
            @Override
            public void run() {
                AdvertisingIdClient.Info adInfo = getAdvertisingInfo(context);
                advertisingId = (adInfo != null) ? adInfo.getId() : null;
                if (listener != null) {
                    // The listener runs on the worker thread; concurrent fetches may finish in any
                    // order, and the last one to finish wins.
                    listener.onAdvertisingIdUpdated(advertisingId);
                }
            }
        }.start();
    }

    private AdvertisingIdClient.Info getAdvertisingInfo(Context context) {
        // Skip the lookup when Play services is disabled or invalid
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status == ConnectionResult.SERVICE_DISABLED || status == ConnectionResult.SERVICE_INVALID) {
            return null;
        }
        try {
            // Throws when the identifier class is absent at runtime; the catch turns that, like
            // any lookup failure, into a logged error and null.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            return AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Exception ex) {
            Logger.log(Logger.LogType.ERROR, "Failed to get AdvertisingId.", ex);
            return null;
        }
    }

    String getAdvertisingId() {
        return this.advertisingId;
    }
}
