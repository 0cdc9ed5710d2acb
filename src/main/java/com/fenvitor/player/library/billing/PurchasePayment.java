/*
 * Carries one purchase's order id, price text, price amount, expiration date and token as a
 * mutable bean filled through setters; ProfileManager keeps the current one, and the tests read
 * back only its expiration date.
 */
package com.fenvitor.player.library.billing;

import java.util.Date;

public class PurchasePayment {

    private String purchaseOrderId;
    private String price;
    private float priceAmount;
    /**
     * Null until set; the tests wait for a non-null value to know that a subscription was stored.
     */
    private Date purchaseExpirationDate;
    private String purchaseToken;

    public void setPurchaseOrderId(String purchaseOrderId) {
        this.purchaseOrderId = purchaseOrderId;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPriceAmount(float priceAmount) {
        this.priceAmount = priceAmount;
    }

    public Date getPurchaseExpirationDate() {
        return purchaseExpirationDate;
    }

    public void setPurchaseExpirationDate(Date purchaseExpirationDate) {
        this.purchaseExpirationDate = purchaseExpirationDate;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }
}
