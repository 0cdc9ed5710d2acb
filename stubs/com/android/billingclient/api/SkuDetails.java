// Stand-in for Google Play Billing: see BillingClient.
package com.android.billingclient.api;

/** A product of the store: added by whoever sets the store up, with {@link BillingClient#addSkuDetails}. */
public class SkuDetails {

    private final String sku;
    final String type;
    private final String price;
    private final long priceAmountMicros;
    private final String subscriptionPeriod;

    /**
     * Play Billing builds SkuDetails from JSON instead.
     */
    public SkuDetails(String sku, String type, String price, long priceAmountMicros, String subscriptionPeriod) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }
}
