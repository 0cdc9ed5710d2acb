/*
 * Wraps the Play Billing client in one shared instance that connects when created, fetches details
 * for a premium subscription SKU and an in-app "buy time" SKU, and records owned purchases in a
 * map keyed by SKU. Purchases arrive in onPurchasesUpdated, either from a launched flow or
 * replayed by queryPurchases. Each one goes through handlePurchase, which acknowledges it, records
 * it, and then either updates the profile payment for premium or grants buy time and consumes it.
 * Launching a flow reads SkuDetails cached by the detail queries, so those queries must have
 * returned before initSubscriptionFlow or initBuyTimeFlow runs.
 */
package com.fenvitor.player.library.billing;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.fenvitor.player.library.managers.analytics.AnalyticsManager;
import com.fenvitor.player.library.managers.application.ApplicationManager;
import com.fenvitor.player.library.managers.media.PlayerManager;
import com.fenvitor.player.library.managers.profile.ProfileManager;
import com.fenvitor.player.library.restrict.RestrictionsManager;
import com.fenvitor.player.library.ui.engine.views.GeneralActionBus;
import com.fenvitor.playerlibrary.model.Event;
import com.fenvitor.playerlibrary.model.Stream;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.ISOPeriodFormat;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.ReplaySubject;
import rx.subjects.Subject;

/**
 * The client is built with this object as its listener, so every purchase flow result lands in
 * onPurchasesUpdated.
 */
public class PlayBillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "PlayBillingManager";

    private BillingClient      billingClient;
    /**
     * Set true only on an OK setup result and false on disconnect; executeServiceRequest reads it
     * to choose between running a request now or reconnecting first.
     */
    private boolean            mIsServiceConnected;
    
    /**
     * Replaced on every initialize call; getInstance returns null until initialize has run once.
     */
    private static PlayBillingManager instance;

    // contains the premium package SKU
    private String              subscriptionSku;

    /**
     * Read from the application when the buy-time details are queried; if the application has no
     * buy-time id it stays null, no details are queried, and handlePurchase never takes the
     * buy-time branch.
     */
    private String              buyTimeSku;

    // contains all the in app and subscription purchase made, indexed by SKU
    private Map<String, Purchase> purchaseMap = new HashMap<>();
    private Activity activity;
    /**
     * Replay size 1 means a subscriber that arrives after the query still receives the most
     * recently emitted SkuDetails.
     */
    private Subject<SkuDetails, SkuDetails> skuDetailsSubject;
    /**
     * Cached only when the returned SKU equals subscriptionSku; initiatePurchaseFlow reads it for
     * subscription flows, and it is null until that query succeeds.
     */
    private SkuDetails premiumSkuDetail;
    private SkuDetails buyTimeSkuDetail;

    /**
     * Set by initBuyTimeFlow and played once the buy-time purchase is handled; nothing shown
     * resets it afterwards.
     */
    private Stream buyTimeStream = null;

    private Subject<SkuDetails, SkuDetails> buyTimeSkuDetailsSubject;

    /**
     * Placeholder returned by getBuyTimePrice until the buy-time details query succeeds and
     * overwrites it.
     */
    private String buyTimePrice = "???";

    private PlayBillingManager(Activity activity) {
        Log.d(TAG, "Creating Billing client.");
        this.activity = activity;
        // Pending purchases are allowed here, which is why handlePurchase has to skip purchases
        // whose state is not yet PURCHASED.
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        skuDetailsSubject = ReplaySubject.createWithSize(1);
        buyTimeSkuDetailsSubject = ReplaySubject.createWithSize(1);

        // The detail queries and purchase restore run only after the first OK setup; later
        // reconnects through executeServiceRequest run only the request that triggered them.
        startServiceConnection(() -> {
            Log.d(TAG, "Setup successful. Querying inventory.");
            getSubscriptionDetails();
            getBuyTimeDetails();
            queryPurchases();
        });
    }

    public static void initialize(Activity activity) {
        instance = new PlayBillingManager(activity);
    }

    public static PlayBillingManager getInstance() {
        return instance;
    }

    /**
     * The runnable is run only when setup returns OK; on any other code the flag stays false and
     * the runnable is dropped.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Every call sends a new query and returns the same shared subject, which nothing shown ever
     * completes. Subscribers therefore get the latest cached details plus every later emission,
     * delivered on the main thread.
     */
    public Observable<SkuDetails> getSubscriptionDetails() {
        List<String> skuList = new ArrayList<>();
        subscriptionSku = ApplicationManager.getInstance().getApplication().getPremiumPackageId();
        Log.v("ANDROID:::", "SKU: "+subscriptionSku);
        skuList.add(subscriptionSku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setType(BillingClient.SkuType.SUBS).setSkusList(skuList).build();
        billingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    Log.d(TAG, "subscription sku details queried responseCode=" + billingResult);
                    // Process the result.
                    if (billingResult.getResponseCode() == BillingResponseCode.OK && skuDetailsList != null) {

                        for (SkuDetails skuDetails : skuDetailsList) {
                            skuDetailsSubject.onNext(skuDetails);
                            // Every returned entry is emitted, but only the one matching the
                            // premium id is cached for the purchase flow.
                            if(skuDetails.getSku().equals(subscriptionSku)) {
                                premiumSkuDetail = skuDetails;
                            }
                        }
                    } else {
                        Log.e(TAG, "failed to get subscriptions SKU list.");
                    }
                });

        return skuDetailsSubject.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

    }

    private void getBuyTimeDetails() {

        List<String> skuList = new ArrayList<>();
        buyTimeSku = ApplicationManager.getInstance().getApplication().getBuyTimePackageId();
        if(buyTimeSku != null) {
            skuList.add(buyTimeSku);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setType(BillingClient.SkuType.INAPP).setSkusList(skuList).build();
            Log.d(TAG, "buyTime sku searchg for "+buyTimeSku);
            billingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    Log.d(TAG, "buytime sku details queried responseCode=" + billingResult);
                    // Process the result.
                    if (billingResult.getResponseCode() == BillingResponseCode.OK && skuDetailsList != null) {

                        for (SkuDetails skuDetails : skuDetailsList) {
                            Log.d(TAG, "found buytime SKU " + skuDetails.getSku());
                            buyTimeSkuDetailsSubject.onNext(skuDetails);
                            // One SKU is requested, so normally one entry comes back; if several
                            // did, the last one's price and details would win.
                            buyTimePrice = skuDetails.getPrice();
                            buyTimeSkuDetail = skuDetails;
                        }
                    } else {
                        Log.e(TAG, "failed to get buytime SKU list.");
                    }
                });
        }
        buyTimeSkuDetailsSubject.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

    }

    /**
     * Looks up the current premium id, so this returns null when that subscription is not in the
     * map.
     */
    Purchase getPurchaseDetails() {
        return purchaseMap.get(ApplicationManager.getInstance().getApplication().getPremiumPackageId());
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated");
        int responseCode = billingResult.getResponseCode();
        // An OK result with a null or empty list resets the profile to an empty PurchasePayment.
        // Because queryPurchases also ends here, a restore that finds no purchases clears the
        // stored payment as well.
        if (responseCode == BillingResponseCode.OK) {
            if(purchases!=null && purchases.size()>0) {
                for (Purchase purchase : purchases){
                    handlePurchase(purchase);
                }
            } else {
                ProfileManager.getInstance().updateProfilePayment(new PurchasePayment());
            }
        } else if (responseCode == BillingResponseCode.USER_CANCELED) {
            AnalyticsManager.getInstance().trackPurchaseAction(ApplicationManager.getLastStationId(), Event.NameEnum.PURCHASE_RESULT_CANCELED);
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else if (responseCode == BillingResponseCode.ERROR) {
            Log.w(TAG, "onPurchasesUpdated() got error processing request");
            AnalyticsManager.getInstance().trackPurchaseAction(ApplicationManager.getLastStationId(), Event.NameEnum.PURCHASE_RESULT_FAILED);
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode);
        }
    }

    /**
     * Purchases with no SKUs and purchases that are still pending are ignored. Acknowledgement is
     * asynchronous, and its callback reruns queryPurchases, so owned purchases pass through this
     * method again, already acknowledged that time.
     */
    private void handlePurchase(Purchase purchase) {
        if(purchase == null || purchase.getSkus() == null || purchase.getSkus().isEmpty()) {
            return;
        }
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.d(TAG, "purchase not completed yet, state=" + purchase.getPurchaseState());
            return;
        }
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    queryPurchases();
                }
            };
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
        }
        // Only the first SKU is used to decide which product the purchase is.
        String purchasedSKU = purchase.getSkus().get(0);
        purchaseMap.put(purchasedSKU, purchase);
        if(purchasedSKU.equals(subscriptionSku)) {
            // The map was just updated under purchasedSKU, so this is true whenever
            // subscriptionSku still equals the application's current premium id.
            if(isPremiumUser()) {
                GeneralActionBus.getInstance().post("purchase_premium");
                getSubscriptionDetails().subscribe(skuDetails -> {
                    try {
                            // The subscription period is an ISO-8601 string: "P1M" adds one
                            // calendar month to the purchase time, and "P1W" adds seven days.
                            Period period = ISOPeriodFormat.standard().parsePeriod(skuDetails.getSubscriptionPeriod());
                            Date purchaseExpiration = new DateTime(purchase.getPurchaseTime()).plus(period).toDate();
                            ProfileManager.getInstance().updateProfilePayment(createPurchasePayment(purchase, skuDetails, purchaseExpiration));
                    } catch (Exception ex) {
                        // Any failure, including a missing period, falls back to 30 × 24 × 60 × 60
                        // × 1000 = 2,592,000,000 ms. The 30L literal keeps that product in long,
                        // because it exceeds the int maximum of 2,147,483,647.
                        Log.e(TAG, "Error occured while parsing skuDetails",ex);
                        // fall back to a 30 day expiration
                        ProfileManager.getInstance().updateProfilePayment(createPurchasePayment(purchase, skuDetails, new Date(purchase.getPurchaseTime() + 30L * 24 * 60 * 60 * 1000)));
                    }
                }, throwable -> Log.e(TAG, "Could not get subscription details", throwable));
            }
        } else if(purchasedSKU.equals(buyTimeSku)) {
            // Buy time is granted and the stream started before consumption, and the consume
            // result is only logged, so the grant does not depend on whether consuming succeeds.
            // Consuming is what lets this in-app item be bought again.
            RestrictionsManager.getInstance().addBuyTime();
            if(buyTimeStream != null) {
                PlayerManager.getInstance().play(buyTimeStream);
            }
            ConsumeParams params = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.consumeAsync(
                    params,
                    (billingResult, purchaseToken) -> {
                        Log.d(TAG, "onConsumeResponse " + billingResult + " " + purchaseToken);
                    }
            );
        }

    }

    /**
     * Runs at once when connected, or after a reconnect. In-app and subscription purchases are
     * merged into one list so that a single result reaches onQueryPurchasesFinished.
     */
    private void queryPurchases() {
        Log.d(TAG, "queryPurchases");
        executeServiceRequest(() -> {

                    long startTimeMillis = System.currentTimeMillis();
                    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - 
                            startTimeMillis) + "ms");
                    // If there are subscriptions supported, we add subscription rows as well
                    if (areSubscriptionsSupported()) {
                        Purchase.PurchasesResult subscriptionResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                        Log.i(TAG, "Querying purchases and subscriptions elapsed time: "
                                + (System.currentTimeMillis() - startTimeMillis) + "ms");
                        if (subscriptionResult.getResponseCode() == BillingResponseCode.OK) {
                            // Subscription purchases are appended to the in-app result, so the
                            // combined list carries the in-app response code, and only that code
                            // is checked afterwards.
                            purchasesResult.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
                            Log.i(TAG, "Querying subscriptions result code: "
                                    + subscriptionResult.getResponseCode()
                                    + " res: " + subscriptionResult.getPurchasesList().size());
                        } else {
                            Log.e(TAG, "Got an error response trying to query subscription "
                                    + "purchases " + subscriptionResult.getResponseCode());
                        }
                    } else if (purchasesResult.getResponseCode() == BillingResponseCode.OK) {
                        Log.i(TAG, "Skipped subscription purchases query since they are not supported");
                    } else {
                        Log.w(TAG, "queryPurchases() got an error response code: "
                                + purchasesResult.getResponseCode());
                    }
                    onQueryPurchasesFinished(purchasesResult);
                });
    }

    /**
     * Any non-OK code, including one caused by a dropped connection, counts as unsupported, so
     * subscription purchases are then left out of the restore.
     */
    private boolean areSubscriptionsSupported() {
        int responseCode = billingClient
                .isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
                .getResponseCode();
        if (responseCode != BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingResponseCode.OK;
    }

    /**
     * Forwarding to onPurchasesUpdated makes restored purchases follow the same path as new ones,
     * including the profile reset when the list is empty.
     */
    private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
        Log.d(TAG, "onQueryPurchasesFinished");
        // Quit if the billing client is missing or the result code is bad
        if (billingClient == null || result.getResponseCode() != BillingResponseCode.OK) {
            Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode()
                    + ") was bad - quitting");
            return;
        }

        Log.d(TAG, "Query inventory was successful.");
        onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
    }

    // initializes Google Play purchase flow of the Premium package
    public void initSubscriptionFlow() {
        initiatePurchaseFlow(ApplicationManager.getInstance().getApplication().getPremiumPackageId(), BillingClient.SkuType.SUBS);
    }

    /**
     * The stream is stored before the flow starts so that handlePurchase can play it when the
     * buy-time purchase completes.
     */
    public void initBuyTimeFlow(Stream buyTimeStream) {
        Log.d(TAG, "initBuyTimeFlow "+buyTimeSku);
        this.buyTimeStream = buyTimeStream;
        initiatePurchaseFlow(buyTimeSku, BillingClient.SkuType.INAPP);
    }

    private void initiatePurchaseFlow(final String sku, final String billingType) {
        initiatePurchaseFlow(sku, null, billingType);
    }

    /**
     * The cached SkuDetails is chosen by billingType alone: INAPP picks the buy-time details and
     * any other type picks the premium details. oldSkus appears only in the log message.
     */
    private void initiatePurchaseFlow(final String sku, final ArrayList<String> oldSkus, final String billingType) {
        executeServiceRequest(() -> {
                    SkuDetails skuDetails = BillingClient.SkuType.INAPP.equals(billingType) ? buyTimeSkuDetail : premiumSkuDetail;
                    Log.d(TAG, "Launching in-app purchase flow. Replace old SKU? " + (oldSkus != null)
                            + ", " + skuDetails.getSku());
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build();
                    billingClient.launchBillingFlow(activity, billingFlowParams);
                });
    }

    /**
     * When connected, the runnable runs synchronously on the caller's thread; otherwise it waits
     * for the next setup and runs only if that setup returns OK.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    /**
     * Micros are converted to currency units: 4,990,000 micros divided by 1.0E6 gives 4.99f.
     */
    private PurchasePayment createPurchasePayment(Purchase purchase, SkuDetails skuDetails, Date purchaseExpiration) {
        PurchasePayment result = new PurchasePayment();
        result.setPurchaseOrderId(purchase.getOrderId());
        result.setPrice(skuDetails.getPrice());
        result.setPriceAmount(skuDetails.getPriceAmountMicros()/1.0E6f);
        result.setPurchaseExpirationDate(purchaseExpiration);
        result.setPurchaseToken(purchase.getPurchaseToken());
        return result;
    }

    /**
     * With no application or no premium package id, every user counts as premium. Otherwise the
     * result depends on purchaseMap, which only handlePurchase fills, so it is false until
     * purchases have been received.
     */
    public boolean isPremiumUser() {

        if(ApplicationManager.getInstance() == null || ApplicationManager.getInstance()
                                                                         .getApplication() == null) {
            
            return true;
        } else if(ApplicationManager.getInstance().getApplication().getPremiumPackageId() == null) {
            return true;
        }


        Purchase purchase = purchaseMap.get(ApplicationManager.getInstance().getApplication().getPremiumPackageId());

        return (purchase != null);
    }

    /**
     * Unlike isPremiumUser, this returns false when there is no ApplicationManager or no premium
     * id, so ad-free requires a real premium package that the user owns.
     */
    public boolean isAdsFree() {
        ApplicationManager applicationManager = ApplicationManager.getInstance();
        return isPremiumUser() && applicationManager != null
                && (applicationManager.getApplication().getPremiumPackageId() != null);
    }

    /**
     * Returns "???" until the buy-time details query succeeds.
     */
    public String getBuyTimePrice() {
        return buyTimePrice;
    }
}
