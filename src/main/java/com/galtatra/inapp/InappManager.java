/*
 * Contract for a purchase backend covering lifecycle hooks, buying, loading purchases and
 * unlock-state queries.
 */
package com.galtatra.inapp;

import android.app.Activity;

public interface InappManager {
    void onPause();
    void onResume();
    void buy(Activity activity, String skuId, PurchaseCallback callback);
    void loadPurchasedItems(Runnable callback);
    boolean isFullversion();
    boolean isInappSet();
    boolean isInitialized();
}
