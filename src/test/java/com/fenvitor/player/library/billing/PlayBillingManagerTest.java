/*
 * Checks the billing manager against the in-memory BillingClient store: restoring owned purchases,
 * emitting premium details, tracking cancelled and failed purchases, status with nothing owned,
 * expiration dates, and buying time. Every test goes through start, which resets the store and the
 * Application and pumps the main looper with idleUntil. ProfileManager and RestrictionsManager are
 * not reset, so tests seed them or read a value before acting.
 */
package com.fenvitor.player.library.billing;

import static com.fenvitor.player.library.billing.BillingExample.BUY_TIME_SKU;
import static com.fenvitor.player.library.billing.BillingExample.PREMIUM_SKU;
import static com.fenvitor.player.library.billing.BillingExample.idleUntil;
import static com.fenvitor.player.library.billing.BillingExample.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.fenvitor.player.library.managers.application.ApplicationManager;
import com.fenvitor.player.library.managers.profile.ProfileManager;
import com.fenvitor.player.library.restrict.RestrictionsManager;
import com.fenvitor.player.library.ui.engine.views.GeneralActionBus;
import com.fenvitor.playerlibrary.model.Application;
import com.fenvitor.playerlibrary.model.Stream;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayBillingManagerTest {

    private final List<String> actions = new ArrayList<>();
    private PlayBillingManager billing;

    // starts billing with the purchases that the store owns already
    private void start(String premiumPeriod, Purchase... owned) throws InterruptedException {
        // Owned purchases are added after startApp empties the store and before initialize, so
        // billing finds them when it starts.
        Activity activity = startApp(premiumPeriod);
        for (Purchase purchase : owned) {
            BillingClient.addPurchase(purchase);
        }
        PlayBillingManager.initialize(activity);
        billing = PlayBillingManager.getInstance();
        // Returns only once the buy-time price has loaded, so each test starts from a ready
        // manager.
        assertTrue(idleUntil(() -> !"???".equals(billing.getBuyTimePrice())));
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("AnalyticsManager").stream().anyMatch(log -> log.msg.contains(text));
    }

    private static Date expiration() {
        return ProfileManager.getInstance().getProfilePayment().getPurchaseExpirationDate();
    }

    @Test
    public void startRestoresOwnedPurchases() throws InterruptedException {
        Purchase premium = new Purchase(PREMIUM_SKU, "order-1", "token-1", 0);
        int bought = RestrictionsManager.getInstance().getBuyTimeCount();
        start("P1M", premium, new Purchase(BUY_TIME_SKU, "order-2", "token-2", 0));
        assertTrue(idleUntil(() -> expiration() != null));
        assertTrue(billing.isPremiumUser());
        // The store sets the flag on this same object, so the test sees the acknowledgement.
        assertTrue(premium.isAcknowledged());
        // The owned buy-time purchase grants exactly one block during restore.
        assertEquals(bought + 1, RestrictionsManager.getInstance().getBuyTimeCount());
        // It is also consumed; a fresh client sees that because the store's lists are static.
        assertTrue(BillingClient.newBuilder(null).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());
    }

    @Test
    public void subscriptionDetailsEmitPremiumSku() throws InterruptedException {
        start("P1M");
        AtomicReference<SkuDetails> details = new AtomicReference<>();
        // Subscribed only after start has loaded, so the details must still reach a late
        // subscriber.
        billing.getSubscriptionDetails().subscribe(details::set);
        assertTrue(idleUntil(() -> details.get() != null));
        assertEquals(PREMIUM_SKU, details.get().getSku());
    }

    @Test
    public void purchaseOutcomesAreTracked() throws InterruptedException {
        start("P1M");
        billing.initSubscriptionFlow();
        // Nothing is owned, so the store answers the launch as user-cancelled; the outcome must
        // carry the station id set in startApp.
        assertTrue(idleUntil(() -> logged("PURCHASE_RESULT_CANCELED station=station-7")));
        // Calls the listener directly with ERROR and no purchases, and checks without idling, so
        // the failure must be tracked at once.
        billing.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ERROR), null);
        assertTrue(logged("PURCHASE_RESULT_FAILED station=station-7"));
    }

    @Test
    public void statusOwningNothing() throws InterruptedException {
        PurchasePayment old = new PurchasePayment();
        old.setPurchaseExpirationDate(new Date());
        // Seeded so the test sees start replace it: with nothing owned, the expiration must become
        // null.
        ProfileManager.getInstance().updateProfilePayment(old);
        start("P1M");
        assertNull(expiration());
        assertFalse(billing.isPremiumUser());
        assertFalse(billing.isAdsFree());
        assertEquals("0.99 EUR", billing.getBuyTimePrice());
        // With no premium SKU the user counts as premium but not ads-free, so billing must read
        // the Application on each call.
        ApplicationManager.initialize(new Application(null, BUY_TIME_SKU));
        assertTrue(billing.isPremiumUser());
        assertFalse(billing.isAdsFree());
    }

    private Date subscribe(String period, DateTime purchaseTime) throws InterruptedException {
        start(period);
        // Added after start, so it is not restored but returned by the launched flow; its purchase
        // time is where the expiration is counted from.
        Purchase purchase = new Purchase(PREMIUM_SKU, "order-3", "token-3", purchaseTime.getMillis());
        BillingClient.addPurchase(purchase);
        GeneralActionBus.getInstance().getActions().subscribe(actions::add);
        billing.initSubscriptionFlow();
        assertTrue(idleUntil(() -> expiration() != null));
        assertTrue(purchase.isAcknowledged());
        return expiration();
    }

    @Test
    public void subscribingMakesPremiumUntilOnePeriodAfterPurchase() throws InterruptedException {
        // A purchase on the 31st at 10:00 plus P1M must expire on the 28th of the next month at
        // 10:00: the month is added with the day clipped, not as 30 days.
        assertEquals(new DateTime(2026, 2, 28, 10, 0).toDate(), subscribe("P1M", new DateTime(2026, 1, 31, 10, 0)));
        assertTrue(billing.isPremiumUser());
        assertTrue(billing.isAdsFree());
        assertTrue(actions.contains("purchase_premium"));
    }

    @Test
    public void unreadablePeriodFallsBackToThirtyDays() throws InterruptedException {
        // "monthly" is not an ISO-8601 period, so 30 days are added: day 1 at 10:00 becomes day 31
        // at 10:00.
        assertEquals(new DateTime(2026, 1, 31, 10, 0).toDate(), subscribe("monthly", new DateTime(2026, 1, 1, 10, 0)));
    }

    @Test
    public void buyingTimeGrantsItPlaysTheStreamAndIsConsumed() throws InterruptedException {
        String url = "http://localhost/station-7.mp3";
        // Registers the URL with ShadowMediaPlayer, 1000 ms long with no preparation delay, so the
        // player can load and prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AtomicReference<ShadowMediaPlayer> player = new AtomicReference<>();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player.set(shadow));
        int bought = RestrictionsManager.getInstance().getBuyTimeCount();
        start("P1M");
        BillingClient.addPurchase(new Purchase(BUY_TIME_SKU, "order-4", "token-4", 0));
        billing.initBuyTimeFlow(new Stream(url));
        // STARTED shows that the flow passed the stream to the player and that preparation started
        // it.
        assertTrue(idleUntil(() -> player.get() != null && player.get().getState() == ShadowMediaPlayer.State.STARTED));
        assertEquals(DataSource.toDataSource(url), player.get().getDataSource());
        assertEquals(bought + 1, RestrictionsManager.getInstance().getBuyTimeCount());
        // The first purchase was consumed, so this flow finds nothing owned, ends cancelled and
        // must grant no more time.
        billing.initBuyTimeFlow(new Stream(url));
        assertTrue(idleUntil(() -> logged("PURCHASE_RESULT_CANCELED")));
        assertEquals(bought + 1, RestrictionsManager.getInstance().getBuyTimeCount());
    }
}
