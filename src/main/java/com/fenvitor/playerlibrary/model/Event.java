/*
 * Names the purchase outcomes passed to AnalyticsManager.trackPurchaseAction.
 */
package com.fenvitor.playerlibrary.model;

public class Event {

    public enum NameEnum {
        PURCHASE_RESULT_CANCELED,
        PURCHASE_RESULT_FAILED
    }
}
