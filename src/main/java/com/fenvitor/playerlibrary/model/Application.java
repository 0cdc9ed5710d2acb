package com.fenvitor.playerlibrary.model;

/**
 * Immutable; changing the SKUs takes a new Application passed to ApplicationManager.initialize.
 */
public class Application {

    // the premium subscription SKU, null when the app sells no premium
    private final String premiumPackageId;

    // the buy-time in-app SKU, null when the app sells no time
    private final String buyTimePackageId;

    public Application(String premiumPackageId, String buyTimePackageId) {
        this.premiumPackageId = premiumPackageId;
        this.buyTimePackageId = buyTimePackageId;
    }

    public String getPremiumPackageId() {
        return premiumPackageId;
    }

    public String getBuyTimePackageId() {
        return buyTimePackageId;
    }
}
