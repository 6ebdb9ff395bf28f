/*
 * Wraps the Play Billing client to load products, launch purchases, record owned SKUs and decide
 * whether the full version is unlocked. The constructor builds the client with a purchase-update
 * listener and starts the connection. Once setup succeeds, it loads SKU details into
 * availablePurchases and the static prices, loads purchase history into purchasedItems and
 * persists that list, and acknowledges or consumes pending purchases. buy can only launch SKUs
 * whose details have already arrived, and its result comes back through the update listener, which
 * reports once to the stored callback. isFullversion combines the persisted list, the in-memory
 * set and a teacher credential check.
 */
package com.galtatra.inapp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.galtatra.GaltaTraApplication;
import com.galtatra.analytics.AnalyticsManager;
import com.galtatra.ui.subscription.Security;
import com.galtatra.ui.subscription.TeacherManager;
import com.galtatra.utils.LSUserHandlerUtil;
import com.galtatra.utils.Logger;
import com.galtatra.utils.keychain.KeyChainException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InappHelper implements InappManager {

    private static final String TAG = "InappHelper";

    private final static String SKU_FULL_VERSION = "com.galtatra.inapppurchase";
    private final static String SKU_CURSIVE_FONTS = "com.galtatra.cursivefonts";
    private final static String SKU_SHAPES = "com.galtatra.shapes";
    private final static String SKU_ALL = "com.galtatra.allversions";
    /**
     * Public key handed to Security.verifyPurchase for every signature check.
     */
    private final static String BASE_64_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkackX5jVnqpliYeCTK4vmveYvlixy7FaQebszaQ75eMXG2GexFhSti/UfbA4OOmmhlRpYCGINGTeqDQoxYVghtoPKNS6ngCpwQanbwY2m9MA0jDcfBZFi+QN2rvu/9HYoV94YTr8quAJK09KM6/Sw9Q/e3LHIOMkuZMbeXsSYwc/3iKiu2hDVFUbSFOGsop2/a2fIUIZB+dz9zxOAZJUEKPWbPJEC0CJDV7CgTkp4/Fhxlk1vSTnZWdPUrN5rI/64A3Ddv7XZ6rBKqL5RSfNkB99ReGv2bjRfQ0SRZalXQ1p6eMsTPSGzyvP0raFT5KdEUa98eM51vPKrOpcOYSC1QIDAQAB";
    /**
     * Set by buy; whichever path reports onPurchased or onFail sets it to null afterwards, so a
     * later event does not report to it again.
     */
    private PurchaseCallback callback;

    private BillingClient mBillingClient;

    /**
     * The prefix contains "nonconsumable", so isNonconsumable routes all three subscriptions to
     * acknowledgement instead of consumption.
     */
    private static final String SKU_SHARED = "com.nonconsumable.";
    private static final String SKU_MONTHLY = SKU_SHARED + "monthly1.br";
    private static final String SKU_QUATER = SKU_SHARED + "quarter1.br";
    private static final String SKU_YEARLY = SKU_SHARED + "yearly1.br";

    private static final String IAP_LIST_KEY = "iapListKey";

    /**
     * Filled only by the SKU details response; null until it arrives.
     */
    private static Price monthPrice, quaterPrice, yearPrice;

    /**
     * Counts successful history responses; loadPurchasedItems sends two queries (INAPP and SUBS),
     * and only the second success marks the helper initialized.
     */
    private int purchaseListenerCalled = 0;
    /**
     * Set on success and also on failures, so callers polling isInitialized know loading has
     * finished either way.
     */
    private boolean initialized = false;

    //purchased items
    private static final Set<String> purchasedItems = new HashSet<String>();

    /**
     * Product details returned by getPurchaseDetails; buy looks SKUs up here.
     */
    private static final Set<SkuDetails> availablePurchases = new HashSet<>();

    /**
     * The connection starts right away, but every query runs only after onBillingSetupFinished
     * reports OK.
     */
    public InappHelper() {
        // Receives the result of each billing flow launched by buy, plus purchases updated outside
        // the app.
        mBillingClient = BillingClient.newBuilder(GaltaTraApplication.getContext()).setListener((billingResult, list) -> {
            if (list != null) {
                // Inside a lambda, this is the InappHelper, so this locks the same monitor as
                // loadPurchasedItems and isFullversion.
                synchronized (this) {
                    for (Purchase purchase : list) {
                        Logger.log(TAG, "onPurchasesUpdated: " + getSkuFromPurchase(purchase));
                        // Purchases not yet acknowledged are acknowledged or consumed, depending
                        // on whether their SKU is non-consumable.
                        if (!purchase.isAcknowledged()) {
                            consumePurchase(purchase);
                        }


                        // A purchase whose signature does not verify is left out of
                        // purchasedItems.
                        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                            Logger.log(TAG,"Got a purchase: " + purchase + "; but signature is bad. Skipping...");
                            continue;
                        }

                        purchasedItems.add(getSkuFromPurchase(purchase));
                    }


                    // The full-version state is only persisted when the flow response is OK.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        LSUserHandlerUtil.saveCurrentInappState(isFullversion());
                    }

                    callDebug(true);
                }

            } else {
               // A null list is treated as failure: report onFail and clear the callback, so the
               // reload below cannot also report onPurchased.
               Logger.error(TAG,"onPurchasesUpdated failed");
               initialized = true;
                if (callback != null) {
                    callback.onFail(null);
                    callback = null;
                }
            }
            // Reloads history after either branch; the runnable fires after each successful
            // history response, but only the first one finds a callback to notify.
            loadPurchasedItems(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onPurchased(null);
                        callback = null;
                    }
                }
            });
        }).enablePendingPurchases().build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    Logger.log(TAG,"billing setup finished");
                    // The billing client is ready. You can query purchases here.
                    getPurchaseDetails();
                    // No callback here; this load only fills purchasedItems and sets initialized.
                    loadPurchasedItems(null);
                    consumePurchases();


                } else {
                    // On a failed setup, no products or history are loaded, so buy will fail for
                    // every SKU.
                    Logger.log(TAG, "failed loadPurchasedItems res: " + billingResult.getResponseCode());
                    initialized = true;
                    if (callback != null) {
                        callback.onFail(null);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Disconnection is only logged.
                Logger.error(TAG,"onBillingServiceDisconnected");
            }
        });
    }

    /**
     * Queries owned INAPP purchases and passes each unacknowledged one to consumePurchase; an
     * empty or null list is only logged.
     */
    private void consumePurchases() {
        final Runnable queryToExecute = () -> {
            long startTime = System.currentTimeMillis();
            mBillingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            if (list != null && !list.isEmpty()) {
                                for (Purchase purchase : list) {
                                    if (!purchase.isAcknowledged()) {
                                        consumePurchase(purchase);
                                    }
                                }
                            } else {
                                Logger.error("Inapp","There is no purchase");
                            }
                        }
                    }
            );

        };
        queryToExecute.run();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    /**
     * Stores the callback first, because both the immediate failure path and the later update
     * listener report to it.
     */
    @Override
    public void buy(Activity activity, String text, PurchaseCallback onPurchaseClicked) {
        callback = onPurchaseClicked;
        SkuDetails purchase = null;
        // Linear scan of the loaded details; if two entries share the SKU, the last one found is
        // used.
        for (SkuDetails skuDetails : availablePurchases) {
            if (skuDetails.getSku().equals(text)) {
                purchase = skuDetails;
            }
        }
        // The SKU is unknown or its details have not loaded yet, so the call fails at once.
        if (purchase == null) {
            if (callback != null) {
                callback.onFail(null);
                callback = null;
            }
            return;
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(purchase)
                .build();
        BillingResult billingResult = mBillingClient.launchBillingFlow(activity, billingFlowParams);
        Logger.log(TAG, "billing result: " + billingResult);

        // OK only means the flow was shown; the outcome arrives later in the update listener.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Subscription SKUs get readable event names; any other SKU is logged as its raw id,
            // for example "com.galtatra.shapes".
            switch (text) {
                case SKU_MONTHLY: {
                    text = "purchase_month";
                    break;
                }
                case SKU_QUATER: {
                    text = "purchase_quarter";
                    break;
                }
                case SKU_YEARLY: {
                    text = "purchase_year";
                    break;
                }
            }
            AnalyticsManager.getInstance().trackEvent("PURCHASE", text, "", 0);
        }
    }

    private void getPurchaseDetails() {
        // One listener serves both the INAPP and the SUBS query, so it may run twice, once per
        // product type.
        final SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                             List<SkuDetails> skuDetailsList) {
                // Process the result.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    for (SkuDetails detail : skuDetailsList) {
                        String sku = detail.getSku();
                        Price price = new Price(detail.getPrice(), detail.getPriceAmountMicros(), detail.getPriceCurrencyCode());

                        Logger.log(TAG,"detail: " + sku + " price: " +
                                price);

                        // Only the three subscriptions store a Price; in-app products are just
                        // added to availablePurchases.
                        switch (sku) {
                            case SKU_MONTHLY: {
                                monthPrice = price;
                                break;
                            }
                            case SKU_QUATER: {
                                quaterPrice = price;
                                break;
                            }
                            case SKU_YEARLY: {
                                yearPrice = price;
                                break;
                            }
                        }
                        availablePurchases.add(detail);
                    }
                } else {
                    Logger.error(TAG,"Couldnt load inapp purchases. Reponse code: " + billingResult.getResponseCode());
                }

            }
        };
        List<String> subs = new ArrayList<>();
        subs.add(SKU_MONTHLY);
        subs.add(SKU_QUATER);
        subs.add(SKU_YEARLY);

        List<String> inapp = new ArrayList<>();
        inapp.add(SKU_FULL_VERSION);
        inapp.add(SKU_CURSIVE_FONTS);
        inapp.add(SKU_SHAPES);
        inapp.add(SKU_ALL);


        // The builder is reused: the second setSkusList and setType overwrite the first before
        // building the SUBS params.
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(inapp).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(), listener);


        params.setSkusList(subs).setType(BillingClient.SkuType.SUBS);
        mBillingClient.querySkuDetailsAsync(params.build(), listener);
    }

    /**
     * Resets the response counter and queries purchase history for both product types, sharing one
     * listener.
     */
    @Override
    public void loadPurchasedItems(final Runnable callback) {
        purchaseListenerCalled = 0;
        final PurchaseHistoryResponseListener listener = new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                // A failed or null response does not count, so the counter stays below 2 and
                // initialized is not set by this call.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && list != null) {
                    synchronized (InappHelper.this) {
                        purchaseListenerCalled++;
                        for (PurchaseHistoryRecord purchaseHistoryRecord : list) {
                            Logger.log(TAG,"loadPurchasedItems res: " + getSkuFromRecord(purchaseHistoryRecord) + " token: " + purchaseHistoryRecord.getPurchaseToken());
                            if (!verifyValidSignature(purchaseHistoryRecord.getOriginalJson(), purchaseHistoryRecord.getSignature())) {
                                Logger.log(TAG,"Got a purchase history record: " + purchaseHistoryRecord + "; but signature is bad. Skipping...");
                                continue;
                            }
                            // purchasedItems is only ever added to, so SKUs from earlier loads
                            // stay in the set.
                            purchasedItems.add(getSkuFromRecord(purchaseHistoryRecord));

                            // Every verified record's token is sent for acknowledgement or
                            // consumption, chosen by its first SKU.
                            consumePurchase(purchaseHistoryRecord.getPurchaseToken(), isNonconsumable(getSkuFromRecord(purchaseHistoryRecord)));
                        }
                        // Persists the whole accumulated set after each response, so isFullversion
                        // still sees it after a restart, before history arrives.
                        saveIapList(purchasedItems);
                        // Runs after each successful response, so a non-null callback can run
                        // twice.
                        if (callback != null) {
                            callback.run();
                        }
                        // 2 means both the INAPP and SUBS histories have arrived.
                        if (purchaseListenerCalled == 2) {
                            callDebug(false);
                            initialized = true;
                        }
                    }
                } else {
                    Logger.error(TAG,"failed loadPurchasedItems res: " + billingResult.getResponseCode());
                }
            }

        };
        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, listener);
        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, listener);
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        // An IOException from verification counts as an invalid signature.
        try {
            return Security.verifyPurchase(BASE_64_KEY, signedData, signature);
        } catch (IOException e) {
            Logger.error(TAG,"Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * Chooses the handling from the purchase's first SKU only.
     */
    private void consumePurchase(Purchase purchase) {
        consumePurchase(purchase.getPurchaseToken(), isNonconsumable(getSkuFromPurchase(purchase)));
    }

    /**
     * Acknowledges a non-consumable purchase, consumes any other one.
     */
    private void consumePurchase(String token, boolean nonconsumable) {
        // Acknowledging keeps the purchase owned; consuming removes ownership, so the item can be
        // bought again. Both results are only logged.
        if (nonconsumable) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(token)
                    .build();
            AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    Log.d(TAG, "Purchase acknowledged with result: " + billingResult.getResponseCode());
                }
            };
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
        } else {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(token)
                            .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String s) {
                    Logger.log(TAG, "Purchase acknowledged with result: " + billingResult.getResponseCode());
                }
            };

            mBillingClient.consumeAsync(consumeParams, listener);
        }
    }

    /**
     * Returns null until the subscription details have loaded.
     */
    public static Price getMonthPrice() {
        return monthPrice;
    }

    public static Price getQuaterPrice() {
        return quaterPrice;
    }

    public static Price getYearPrice() {
        return yearPrice;
    }

    /**
     * Example: if the persisted list holds "com.galtatra.shapes" and no history has loaded yet,
     * the result is still true.
     */
    @Override
    public boolean isFullversion() {
        Set<String> iap = new HashSet<>();
        iap.addAll(getSavedIapList());
        iap.addAll(purchasedItems);

        synchronized (this) {
            return iap.contains((SKU_MONTHLY)) || iap.contains(SKU_QUATER) || iap.contains(SKU_YEARLY)
                    || iap.contains(SKU_FULL_VERSION) || iap.contains(SKU_CURSIVE_FONTS) || iap.contains(SKU_SHAPES) || iap.contains(SKU_ALL) || isTeacherValid();
        }
    }

    /**
     * A KeyChainException counts as no valid teacher credential.
     */
    private boolean isTeacherValid(){
        try {
            return GaltaTraApplication.getCredentialStore().isTeacherValid();
        } catch (KeyChainException e) {
            return false;
        }
    }


    /**
     * True only while the billing client connection is ready.
     */
    @Override
    public boolean isInappSet() {
        return mBillingClient.isReady();
    }


    /**
     * Saves the current state only when none is stored yet, then reports the stored state, the
     * current state and a comma-joined SKU list (for example "a,b") in HashSet order.
     */
    private void callDebug(boolean isUpdate) {
        if(LSUserHandlerUtil.getSavedInappState() == null) {
            LSUserHandlerUtil.saveCurrentInappState(isFullversion());
        }
        String inapp = TextUtils.join(",", purchasedItems);
        TeacherManager.inappDebug(LSUserHandlerUtil.getSavedInappState(), isFullversion(), inapp, isUpdate);
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Reads from the "preferences" file in private mode (0) and returns an empty set when nothing
     * has been saved yet.
     */
    private static Set<String> getSavedIapList() {
        SharedPreferences prefs = GaltaTraApplication.getContext().getSharedPreferences("preferences", 0);
        return prefs.getStringSet(IAP_LIST_KEY, Collections.emptySet());
    }

    /**
     * apply writes in the background, so the set is stored shortly after this returns, not at
     * once.
     */
    private static void saveIapList(Set<String> items) {
        SharedPreferences prefs = GaltaTraApplication.getContext().getSharedPreferences("preferences", 0);
        SharedPreferences.Editor ed;
        ed = prefs.edit();
        ed.putStringSet(IAP_LIST_KEY, items);
        ed.apply();
    }

    /**
     * Plain substring test: for example, "com.nonconsumable.yearly1.br" is true and
     * "com.galtatra.allversions" is false.
     */
    private boolean isNonconsumable(String item) {
        return item.contains("nonconsumable");
    }

    /**
     * Takes only the first SKU and returns null when the list is empty.
     */
    private String getSkuFromPurchase(Purchase purchase) {
        List<String> skus = purchase.getSkus();
        if (!skus.isEmpty()) {
            return skus.get(0);
        }
        return null;
    }

    /**
     * Same rule as getSkuFromPurchase, applied to history records.
     */
    private String getSkuFromRecord(PurchaseHistoryRecord purchaseHistoryRecord) {
        List<String> skus = purchaseHistoryRecord.getSkus();
        if (!skus.isEmpty()) {
            return skus.get(0);
        }
        return null;
    }

}
