/*
 * Keeps the current purchase payment in a lazily created singleton; each update replaces the
 * stored payment and logs its expiration date.
 */
package com.fenvitor.player.library.managers.profile;

import android.util.Log;

import com.fenvitor.player.library.billing.PurchasePayment;

public class ProfileManager {

    private static final String TAG = "ProfileManager";

    private static ProfileManager instance;

    private PurchasePayment profilePayment;

    public static ProfileManager getInstance() {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    public void updateProfilePayment(PurchasePayment purchasePayment) {
        // A null payment throws here, before anything is stored.
        Log.d(TAG, "profile payment updated, expires " + purchasePayment.getPurchaseExpirationDate());
        profilePayment = purchasePayment;
    }

    public PurchasePayment getProfilePayment() {
        // Null until the first update.
        return profilePayment;
    }
}
