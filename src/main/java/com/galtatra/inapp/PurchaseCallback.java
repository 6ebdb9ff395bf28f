/*
 * Receives the outcome of a purchase, either success with a SKU or failure with a message.
 */
package com.galtatra.inapp;

public interface PurchaseCallback {
    void onPurchased(String sku);
    void onFail(String message);

}
