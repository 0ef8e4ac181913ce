/*
 * Wraps the Play Billing client as a process-wide singleton that starts connecting on
 * construction, fills a shared SKU-details cache through SkuDetailsCallback, and launches purchase
 * and subscription flows from that cache. Library results arrive on the listener methods
 * implemented here and are re-posted as EventBus events, and the caller's extras ride along
 * through lastExtras. A "freepromo" flag in the extras skips the store and posts a purchase built
 * locally by getPurchase. Acknowledge and consume each keep the purchase in one pending field so
 * their callbacks can attach it to the event, which expects one request of each kind at a time.
 * updateSkuDetails must have filled the cache before purchase or subscribe can launch a flow.
 */
package com.obdator.model;

import android.app.Activity;
import android.app.Application;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.obdator.app.VPNApplicationImpl;

import app.billing.PurchaseConsumer;
import bus.EventBus;
import events.PurchaseAckEvent;
import events.PurchaseConsumeEvent;
import events.PurchaseFailedEvent;
import events.PurchaseOkEvent;
import events.UnavailablePurchaseEvent;
import device.UuidGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBillingModel
        implements PurchaseConsumer, PurchasesUpdatedListener, AcknowledgePurchaseResponseListener, ConsumeResponseListener
{
    /**
     * Leaves billingClient null and billingReady false; MockGooglePlayBillingModel builds on this
     * and overrides the methods that would use the client.
     */
    public GooglePlayBillingModel()
    {
        // singleton
    }
    public static GooglePlayBillingModel instance;
    /**
     * Builds the client with pending purchases enabled and this object as the purchase listener,
     * then starts connecting. billingReady stays false until the setup callback reports OK, so a
     * purchase attempted straight away returns false.
     */
    public GooglePlayBillingModel(Application context)
    {
        // singleton
        this.billingClient = BillingClient.newBuilder(context).
                enablePendingPurchases().setListener(this).build();
        this.connectBilling();
    }
    /**
     * The context is used only when the instance is first created and later calls ignore it. After
     * disconnect clears instance, the next call builds a new client and connection.
     */
    public static synchronized GooglePlayBillingModel getInstance(Application context)
    {
        if( GooglePlayBillingModel.instance == null )
        {
            GooglePlayBillingModel.instance = new GooglePlayBillingModel(context);
        }
        return GooglePlayBillingModel.instance;
    }
    /**
     * Static and keyed by SKU id. SkuDetailsCallback writes it and purchase and subscribe read it,
     * and nothing here removes entries, so they survive disconnect.
     */
    public static final HashMap<String, SkuDetails> skuDetailsCache = new HashMap<>();

    public BillingClient billingClient = null;
    public boolean billingReady = false;

    // used to pass the pending purchase that is acknowledged to the
    // response callback function
    public VPNPurchase pendingAcknowledge = null;
    /**
     * Skips purchases already flagged as acknowledged. Free purchases get a success event with
     * code 0 at once, without contacting the store, while others are sent to the client and
     * reported in onAcknowledgePurchaseResponse. The flag is set before any response arrives, so a
     * second call is ignored whatever the store later answers.
     */
    public void acknowledge(VPNPurchase purchase)
    {
        if( purchase.isAcknowledged() ) return;
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        VPNApplicationImpl.log.write(5, "--- GPBillModel: %s, ACK PURCHASE sku=%s token=%s",
                "purchase()",
                purchase.getFirstSku(), purchase.getPurchaseToken());
        if( purchase.free )
        {
            VPNApplicationImpl.log.write(5, "--- GPBillModel: %s, ACK PURCHASE RESPONSE rsp=%d",
                    "purchase()", 0);
            EventBus.defaultInstance.post(new PurchaseAckEvent(0, purchase));
        }
        else
        {
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
        }
        purchase.acknowledged = true;
        // Set for free purchases too, even though no callback follows to clear it.
        pendingAcknowledge = purchase;
    }
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult result)
    {
        // The field is cleared so that a later response cannot pick up this purchase again.
        VPNPurchase purch = pendingAcknowledge;
        pendingAcknowledge = null;
        VPNApplicationImpl.log.write(5, "--- GPBillModel: %s, ACK PURCHASE RESPONSE rsp=%d",
                "purchase()", result.getResponseCode());
        EventBus.defaultInstance.post(new PurchaseAckEvent(result.getResponseCode(), purch));
    }

    /**
     * Returns false when billing is not ready, when a promo purchase cannot be built, or when no
     * SKU details are cached for the SKU. True means only that a flow was launched or a promo
     * event posted, not that payment finished. The extras are stored in lastExtras so that
     * onPurchasesUpdated can attach them to the result events.
     */
    public boolean purchase(Activity activity, String sku, JSONObject extras)
    {
        VPNApplicationImpl.log.write(5, "--- GPBillModel: %s, SKU: %s", "purchase()", sku);
        if( !billingReady )
        {
            VPNApplicationImpl.log.write(6,
                    "--- GPBillModel: %s, GOOGLE BILLING UNAVAILABLE, sku=%s",
                    "purchase()", sku);
            return false;
        }
        this.lastExtras = extras;
        // A promo request bypasses the store: getPurchase builds a purchase and PurchaseOkEvent is
        // posted immediately, without any acknowledge step here.
        if( extras.optBoolean("freepromo", false) )
        {
            Purchase fake = this.getPurchase(sku);
            if (fake == null) return false;
            EventBus.defaultInstance.post(new PurchaseOkEvent(fake, extras));
            return true;
        }
        else
        {
            // Details exist only for SKUs returned by an earlier updateSkuDetails query, so a SKU
            // that was never queried aborts the purchase.
            SkuDetails skuDetails = skuDetailsCache.get(sku);
            VPNApplicationImpl.log.write(5,
                    "--- GPBillModel: %s, SKU DETAILS ARE sku=%s",
                    "purchase()", (skuDetails==null ? "(null)" : skuDetails.toString()));
            if( skuDetails != null )
            {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().
                        setSkuDetails(skuDetails).build();
                VPNApplicationImpl.log.write(5, "--- GPBillModel: %s, LAUNCHING BILLING FLOW sku=%s",
                        "purchase()", sku);
                billingClient.launchBillingFlow(activity, billingFlowParams);
                try {
                    // Flags the extras as a one-time product after launching. lastExtras holds the
                    // same object, so the later PurchaseOkEvent sees the flag.
                    extras.put("inapp",true);
                } catch (JSONException ignored) {
                }
            }
            else
            {
                VPNApplicationImpl.log.write(6,
                        "--- GPBillModel: %s, ABORT BILLING PURCHASE, NULL SKU details for sku=%s",
                        "purchase()", sku);
                return false;
            }
            return true;
        }
    }
    /**
     * Queries the SKUs as subscriptions.
     */
    public boolean updateSkuDetails(List<String> skuIdList)
    {
        return this.updateSkuDetails(skuIdList, BillingClient.SkuType.SUBS);
    }
    /**
     * Returns false at once for an empty list. Since connectBilling only reports a connection that
     * is already up, the loop calls it at most twice and sleeps one second after each failure, and
     * the check after it is a third try. This blocks the calling thread for up to two seconds.
     * True means only that the query was sent, and the results land in skuDetailsCache later
     * through SkuDetailsCallback.
     */
    public boolean updateSkuDetails(List<String> skuIds, String type)
    {
        if( skuIds.isEmpty() ) return false;
        int retryCount = 2;
        while( (retryCount>0) && !this.connectBilling() )
        {
            --retryCount;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
        }
        if( !this.connectBilling() ) return false;
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuIds).setType(type).build();
        for(String sku :skuIds)
        {
            VPNApplicationImpl.log.write(5, "--- GPBillModel: %s, TYP: %s  SKU: %s",
                    "updateSkuDetails()", type, sku);
        }
        this.billingClient.querySkuDetailsAsync(params, new SkuDetailsCallback(type));
        return true;
    }
    /**
     * Ends the connection only when it was marked ready, then drops the client and the singleton
     * so getInstance builds a new one. This object's client-backed methods can't be used
     * afterwards because billingClient is null.
     */
    public void disconnect()
    {
        if( billingReady )
        {
            this.billingClient.endConnection();
        }
        this.billingClient = null;
        this.billingReady = false;
        GooglePlayBillingModel.instance = null;
    }
    /**
     * Returns true only when the connection is already up. Otherwise it starts a new connection
     * attempt and returns false at once, and readiness arrives later through the listener, so
     * callers have to poll as updateSkuDetails does.
     */
    public final boolean connectBilling()
    {
        if( billingReady && billingClient.isReady() ) return true;
        billingClient.startConnection( new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                // Response codes other than OK and BILLING_UNAVAILABLE leave billingReady
                // unchanged.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
                {
                    // The BillingClient is ready.
                    VPNApplicationImpl.log.write(4, "--- GPBillModel: %s, GOOGLE BILLING AVAILABLE",
                            "setup()");
                    billingReady = true;
                }
                else if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                {
                    VPNApplicationImpl.log.write(4, "--- GPBillModel: %s, GOOGLE BILLING NOT AVAILABLE",
                            "setup()");
                    billingReady = false;
                }
            }
            @Override
            public void onBillingServiceDisconnected()
            {
                // When the service drops, the connection is closed, readiness is cleared and
                // listeners are told purchases are unavailable; the next connectBilling call
                // starts over.
                billingClient.endConnection();
                billingReady = false;
                VPNApplicationImpl.log.write(6, "--- GPBillModel: %s, GOOGLE BILLING DISCONNECTED", "setup()" );
                EventBus.defaultInstance.post(new UnavailablePurchaseEvent());
            }
        });
        return false;
    }
    /**
     * Purchase whose consume request is in flight, read by onConsumeResponse.
     */
    public VPNPurchase pendingConsume = null;
    @Override
    public void consume(VPNPurchase purchase)
    {
        // Only purchases that are already acknowledged and not yet sent for consumption go out.
        // consumeRequested is set before the async call, so repeated calls send one request.
        if( purchase.isAcknowledged() && !(purchase.consumeRequested) )
        {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            VPNApplicationImpl.log.write(5, "--- GPBillModel: %s, CONSUME PURCHASE sku=%s token=%s",
                    "purchase()",
                    purchase.getFirstSku(), purchase.getPurchaseToken());
            purchase.consumeRequested = true;
            pendingConsume = purchase;
            this.billingClient.consumeAsync(consumeParams, this);
        }
    }
    @Override
    public void onConsumeResponse(BillingResult result, String outToken)
    {
        // The response is reported with whichever purchase consume stored last.
        VPNPurchase purch = pendingConsume;
        VPNApplicationImpl.log.write(5, "--- GPBillModel: %s, CONSUME PURCHASE RESPONSE rsp=%d",
                "purchase()", result.getResponseCode());
        EventBus.defaultInstance.post(new PurchaseConsumeEvent(result.getResponseCode(), purch));
    }

    // used to pass extra payload to the onPurchasesUpdated callback
    public JSONObject lastExtras = null;
    /**
     * OK posts one PurchaseOkEvent per purchase carrying lastExtras from the latest purchase or
     * subscribe call. Any other code picks a user-facing message and posts a PurchaseFailedEvent
     * for each returned purchase, so a failure that comes with a null list posts nothing.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList)
    {
        int responseCode = billingResult.getResponseCode();
        String responseStr;
        switch (responseCode)
        {
            case BillingClient.BillingResponseCode.OK:
                for(Purchase purchase : purchaseList)
                {
                    EventBus.defaultInstance.post(new PurchaseOkEvent(purchase, lastExtras));
                }
                return;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                responseStr = "Subscription purchase cancelled.";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                responseStr = "The Google Play billing service is not available. Please try again later! I am sure that they are working on it!";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                responseStr = "The requested item is already purchased and not consumed.";
                break;
            default:
                responseStr = "Something is not right.";
                break;
        }
        if( purchaseList != null )
        {
            String debugMessage = billingResult.getDebugMessage();
            for(Purchase purchase :purchaseList)
            {
                EventBus.defaultInstance.post( new PurchaseFailedEvent( purchase, responseCode, debugMessage, responseStr ) );
            }
        }
    }

    /**
     * Returns owned subscriptions when the response code is 0 (OK) and otherwise null, so callers
     * must tell a failed query apart from an empty list.
     */
    public List<Purchase> querySubscriptions()
    {
        Purchase.PurchasesResult result = this.billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if( result.getBillingResult().getResponseCode() == 0 )
        {
            return result.getPurchasesList();
        }
        return null;
    }
    /**
     * Same as querySubscriptions, but for one-time products.
     */
    public List<Purchase> queryPurchases()
    {
        Purchase.PurchasesResult result = this.billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if( result.getBillingResult().getResponseCode() == 0 )
        {
            return result.getPurchasesList();
        }
        return null;
    }
    /**
     * No-ops here; only the mock keeps purchases that can be cleared.
     */
    public void clearPurchase(String sku) { }
    public void clearAllPurchases() { }
    public boolean subscribe(Activity activity, String sku, JSONObject extras)
    {
        return subscribe(activity, sku, extras, null, null);
    }
    /**
     * Same checks and outcomes as purchase, except that the extras are not flagged as in-app.
     */
    public boolean subscribe(Activity activity, String sku, JSONObject extras, String oldsku, String oldtoken)
    {
        VPNApplicationImpl.log.write(5, "--- GPBillModel: %s, SKU: %s", "subscribe()", sku);
        if( !billingReady )
        {
            VPNApplicationImpl.log.write(6,
                    "--- GPBillModel: %s, GOOGLE BILLING UNAVAILABLE, sku=%s",
                    "subscribe()", sku);
            return false;
        }
        this.lastExtras = extras;
        if( extras.optBoolean("freepromo", false) )
        {
            Purchase fake = this.getPurchase(sku);
            if( fake == null ) return false;
            EventBus.defaultInstance.post(new PurchaseOkEvent(fake, extras));
            return true;
        }
        else {
            SkuDetails skuDetails = skuDetailsCache.get(sku);
            VPNApplicationImpl.log.write(5,
                    "--- GPBillModel: %s, SKU DETAILS ARE sku=%s",
                    "subscribe()", (skuDetails==null ? "(null)" : skuDetails.toString()));
            if (skuDetails != null) {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().
                        setSkuDetails(skuDetails).build();
                VPNApplicationImpl.log.write(5, "--- GPBillModel: %s, LAUNCHING BILLING FLOW sku=%s",
                        "subscribe()", sku);
                billingClient.launchBillingFlow(activity, billingFlowParams);
            } else {
                VPNApplicationImpl.log.write(6,
                        "--- GPBillModel: %s, ABORT BILLING PURCHASE, NULL SKU details for sku=%s",
                        "subscribe()", sku);
                return false;
            }
            return true;
        }
    }
    /**
     * Builds a subscription purchase locally for promo grants. The order id joins four name-based
     * UUIDs, each made from the SKU, the current time twice and a random number up to 100000000,
     * and the token is "Internal-Order:" plus the SKU, a colon and the first UUID. For the SKU
     * "plan.month" the token starts with "Internal-Order:plan.month:". JSON errors while filling
     * the object are ignored, and null is returned only if Purchase rejects the JSON.
     */
    public Purchase getPurchase(String sku)
    {
        JSONObject o = new JSONObject();
        try {
            UUID orderId = UuidGenerator.fromName( sku + "-"
                    + System.currentTimeMillis() + "-"
                    + System.currentTimeMillis() + "-"
                    + Math.round(Math.random() * 100000000));

            UUID x = UuidGenerator.fromName( sku + "-"
                    + System.currentTimeMillis() + "-"
                    + System.currentTimeMillis() + "-"
                    + Math.round(Math.random() * 100000000));

            UUID y = UuidGenerator.fromName( sku + "-"
                    + System.currentTimeMillis() + "-"
                    + System.currentTimeMillis() + "-"
                    + Math.round(Math.random() * 100000000));

            UUID z = UuidGenerator.fromName( sku + "-"
                    + System.currentTimeMillis() + "-"
                    + System.currentTimeMillis() + "-"
                    + Math.round(Math.random() * 100000000));

            o.put("kind", "subs").
                    put("purchaseTimeMillis", System.currentTimeMillis()).
                    put("purchaseState", 0).
                    put("consumptionState", 0).
                    put("developerPayload", "").
                    put("orderId", orderId.toString() + "-" + x.toString() + "-" + y.toString() + "-" + z.toString()).
                    put("acknowledgementState", 0).
                    put("purchaseToken", "Internal-Order:" + sku + ":" + orderId).
                    put("productId", sku).
                    put("quantity", 1).
                    put("obfuscatedExternalAccountId", "internal-promotion-account-1111111").
                    put("obfuscatedExternalProfileId", "internal-promotion-account-1111111-11");
        } catch (JSONException ignored) {
        }
        try {
            // Passes an empty signature, so the purchase carries only the fields built above.
            return new Purchase(o.toString(), "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
