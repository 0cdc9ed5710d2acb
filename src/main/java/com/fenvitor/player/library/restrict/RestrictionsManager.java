/*
 * Counts bought blocks of listening time in a lazily created singleton; each addBuyTime call adds
 * one and logs the new total.
 */
package com.fenvitor.player.library.restrict;

import android.util.Log;

public class RestrictionsManager {

    private static final String TAG = "RestrictionsManager";

    private static RestrictionsManager instance;

    // bought blocks of listening time
    private int buyTimeCount;

    public static RestrictionsManager getInstance() {
        if (instance == null) {
            instance = new RestrictionsManager();
        }
        return instance;
    }

    public void addBuyTime() {
        // Never reset here, so the tests compare against the count read before acting.
        buyTimeCount++;
        Log.d(TAG, "buy time granted, bought blocks: " + buyTimeCount);
    }

    public int getBuyTimeCount() {
        return buyTimeCount;
    }
}
