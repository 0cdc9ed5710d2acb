// Stand-in for Google Play Billing (not served here): a plain in-memory billing store.
// Products are added by whoever sets the store up; a purchase is owned only when a test's own call adds it.
// Like the billing service, it answers each listener later, on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener listener;

    public static void addSkuDetails(SkuDetails skuDetails) {
        products.put(skuDetails.getSku(), skuDetails);
    }

    /** Test-only: makes the store own a paid purchase. */
    public static void addPurchase(Purchase purchase) {
        owned.add(purchase);
    }

    public static void clearStore() {
        products.clear();
        owned.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Always reports a successful setup and never calls onBillingServiceDisconnected, unlike
        // the library, whose setup can fail or drop.
        mainHandler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public BillingResult isFeatureSupported(String feature) {
        // A fixed answer in this stub; the library asks the Play Store whether the device supports
        // the feature.
        return new BillingResult(FeatureType.SUBSCRIPTIONS.equals(feature)
                ? BillingResponseCode.OK : BillingResponseCode.ERROR);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            SkuDetails skuDetails = products.get(sku);
            if (skuDetails != null && skuDetails.type.equals(params.skuType)) {
                found.add(skuDetails);
            }
        }
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : owned) {
            SkuDetails skuDetails = products.get(purchase.getSkus().get(0));
            if (skuDetails != null && skuDetails.type.equals(skuType)) {
                purchases.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), purchases);
    }

    /** Takes no payment: answers with the owned purchase of the launched sku, else as cancelled by the user. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase = find(params.skuDetails.getSku(), null);
        BillingResult result = new BillingResult(purchase != null ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED);
        List<Purchase> purchases = purchase != null ? new ArrayList<>(List.of(purchase)) : null;
        mainHandler.post(() -> listener.onPurchasesUpdated(result, purchases));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = find(null, params.purchaseToken);
        if (purchase != null) {
            // Flips the flag on the caller's own Purchase object; a library Purchase keeps the
            // state it was parsed with, so only a new query shows the acknowledgement.
            purchase.acknowledged = true;
        }
        BillingResult result = new BillingResult(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ERROR);
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = find(null, params.purchaseToken);
        owned.remove(purchase);
        BillingResult result = new BillingResult(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ERROR);
        mainHandler.post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
    }

    private static Purchase find(String sku, String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getSkus().get(0).equals(sku) || purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    public static class Builder {
        private final BillingClient client = new BillingClient();

        /**
         * Ignored here; the library's build throws unless pending purchases are enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            client.listener = listener;
            return this;
        }

        public BillingClient build() {
            return client;
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }
}
