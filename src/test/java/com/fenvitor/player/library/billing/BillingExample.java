/*
 * Runs the billing manager once against the in-memory BillingClient store and prints what it sees:
 * the loaded premium details and buy-time price, the user's status, and that status again after a
 * subscription flow, which ends cancelled because no purchase is owned. Its helpers startApp and
 * idleUntil are shared with PlayBillingManagerTest, which imports them statically.
 */
package com.fenvitor.player.library.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.fenvitor.player.library.managers.application.ApplicationManager;
import com.fenvitor.playerlibrary.model.Application;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The app's part, done once: mvn -q test -Dtest=BillingExample
@RunWith(RobolectricTestRunner.class)
public class BillingExample {

    static final String PREMIUM_SKU = "premium_monthly";
    static final String BUY_TIME_SKU = "buy_time_hour";

    // sets the stand-in store and the app up, and starts billing
    static Activity startApp(String premiumPeriod) {
        // The store is static and outlives each test, so it is emptied before the products are
        // added.
        BillingClient.clearStore();
        // Prices are in micros: 4_990_000 means 4.99, matching the price text; the period argument
        // lets a test choose how long a subscription lasts.
        BillingClient.addSkuDetails(new SkuDetails(PREMIUM_SKU, BillingClient.SkuType.SUBS, "4.99 EUR", 4_990_000, premiumPeriod));
        // A one-time in-app product has no subscription period, hence null.
        BillingClient.addSkuDetails(new SkuDetails(BUY_TIME_SKU, BillingClient.SkuType.INAPP, "0.99 EUR", 990_000, null));
        // These SKUs must match the products added above.
        ApplicationManager.initialize(new Application(PREMIUM_SKU, BUY_TIME_SKU));
        ApplicationManager.setLastStationId("station-7");
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    // runs the main looper until done, or about two seconds
    static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // Runs the callbacks the store has posted to the main looper, which is how its answers
            // arrive.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Returns the last check instead of failing, so each caller decides whether to assert.
        return done.getAsBoolean();
    }

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        PlayBillingManager.initialize(startApp("P1M"));
        PlayBillingManager billing = PlayBillingManager.getInstance();
        AtomicReference<SkuDetails> premium = new AtomicReference<>();
        billing.getSubscriptionDetails().subscribe(premium::set);
        // The tests treat "???" as the buy-time price not yet loaded.
        idleUntil(() -> premium.get() != null && !"???".equals(billing.getBuyTimePrice()));
        System.out.println("premium: " + premium.get().getSku() + " " + premium.get().getPrice());
        System.out.println("buy time price: " + billing.getBuyTimePrice());
        System.out.println("premium user: " + billing.isPremiumUser() + ", ads free: " + billing.isAdsFree());
        billing.initSubscriptionFlow();
        // Waits for the analytics line that the cancelled flow logs.
        idleUntil(() -> !ShadowLog.getLogsForTag("AnalyticsManager").isEmpty());
        System.out.println("after the subscription flow: premium user: " + billing.isPremiumUser() + ", ads free: " + billing.isAdsFree());
    }
}
