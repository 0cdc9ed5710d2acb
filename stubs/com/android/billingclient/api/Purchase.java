// Stand-in for Google Play Billing: see BillingClient.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** A paid purchase; only a test makes one owned, with {@link BillingClient#addPurchase}. */
public class Purchase {

    private final ArrayList<String> skus = new ArrayList<>();
    private final String orderId;
    private final String purchaseToken;
    private final long purchaseTime;
    boolean acknowledged;

    /**
     * The library builds a Purchase from the store's JSON and signature; this one takes its fields
     * directly.
     */
    public Purchase(String sku, String orderId, String purchaseToken, long purchaseTime) {
        skus.add(sku);
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    public ArrayList<String> getSkus() {
        return skus;
    }

    public int getPurchaseState() {
        // Always PURCHASED here, where the library can also report PENDING.
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
