package com.fenvitor.player.library.managers.analytics;

import android.util.Log;

import com.fenvitor.playerlibrary.model.Event;

// no analytics service can be had here: the actions are written to the log under TAG
public class AnalyticsManager {

    private static final String TAG = "AnalyticsManager";

    private static AnalyticsManager instance;

    public static AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    public void trackPurchaseAction(String stationId, Event.NameEnum name) {
        // PlayBillingManagerTest matches this text, e.g. "PURCHASE_RESULT_CANCELED
        // station=station-7", under TAG; keep the format.
        Log.i(TAG, "purchase action " + name + " station=" + stationId);
    }
}
