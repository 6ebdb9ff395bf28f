/*
 * Receives the fetched ID, or null, on the fetching worker thread.
 */
package com.welvelin.android.base;

public interface AdvertisingIdUpdatedListener {
    void onAdvertisingIdUpdated(String advertisingId);
}
