/*
 * Stands in for the billing model without contacting the store. Every purchase or subscription is
 * built with getPurchase, kept per SKU, and reported through the same EventBus events the real
 * model posts, after a one-second sleep on the calling thread. It has its own singleton field,
 * instance2, separate from the parent's instance. disconnect clears available, after which
 * purchases fail and acknowledgements post nothing, and the query methods return whatever is
 * stored, so clearing changes what the app sees as owned.
 */
package com.obdator.model;

import android.app.Activity;
import android.app.Application;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.obdator.app.VPNApplicationImpl;

import bus.EventBus;
import events.PurchaseAckEvent;
import events.PurchaseConsumeEvent;
import events.PurchaseFailedEvent;
import events.PurchaseOkEvent;
import logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MockGooglePlayBillingModel extends GooglePlayBillingModel
{
    public static MockGooglePlayBillingModel instance2;
    /**
     * Uses the parent's no-argument constructor, so no billing client is built or connected.
     */
    private MockGooglePlayBillingModel()
    {
        super();
    }
    /**
     * Hides the parent's static getInstance and ignores the context; a call made through
     * GooglePlayBillingModel.getInstance still returns the real model.
     */
    public static synchronized MockGooglePlayBillingModel getInstance(Application context)
    {
        if( MockGooglePlayBillingModel.instance2 == null )
        {
            MockGooglePlayBillingModel.instance2 = new MockGooglePlayBillingModel();
        }
        return MockGooglePlayBillingModel.instance2;
    }

    /**
     * A new purchase replaces any earlier one for the same SKU, so each SKU holds at most one
     * purchase.
     */
    public final HashMap<String, Purchase> purchasesBySku = new HashMap<>();
    public boolean available = true;

    /**
     * Returns false when unavailable. Otherwise it stores the built purchase and, after sleeping
     * one second, posts PurchaseOkEvent. If the sleep or post throws, no event is sent but true is
     * still returned, and a null purchase posts a failure event with BILLING_UNAVAILABLE.
     */
    public final boolean mockPurchase(String callerFunction, String sku, JSONObject extras)
    {
        final Logger log = VPNApplicationImpl.log;
        log.write(5, "--- MockGPBModel: %s, SKU: %s", callerFunction, sku);
        if( !this.available )
        {
            log.write(5, "--- MockGPBModel: %s, SKU: %s, NOT AVAILABLE", callerFunction, sku);
            return false;
        }
        final Purchase purchase = this.getPurchase(sku);
        this.purchasesBySku.put( sku, purchase );
        if( purchase != null )
        {
            try
            {
                Thread.sleep(1000);
                EventBus.defaultInstance.post(new PurchaseOkEvent(purchase, extras));
            } catch(Exception ex ) {
                VPNApplicationImpl.log.write(6, "--- MockGPBModel: %s, SKU: %s, NOT PURCHASED!! msg=%s", callerFunction, sku, ex.getMessage());
            }
            return true;
        }
        else
        {
            EventBus.defaultInstance.post(new PurchaseFailedEvent(sku, BillingResponseCode.BILLING_UNAVAILABLE, "", "Mock purchase failed"));
            return false;
        }
    }

    /**
     * purchase one time product
     */
    @Override
    public final boolean purchase(Activity activity, String sku, JSONObject extras)
    {
        try {
            // Flags the extras as a one-time product before the event is posted, which is the same
            // flag the real purchase sets.
            extras.put("inapp",true);
        } catch (JSONException ignored) {
        }
        return this.mockPurchase("purchase()", sku, extras);
    }

    /**
     * Reports success without querying, so skuDetailsCache is left untouched; the parent's
     * one-argument overload also ends up here.
     */
    @Override
    public final boolean updateSkuDetails(List<String> skuIdList, String type)
    {
        // we pretend to query the google play for SKU details here
        return true;
    }

    /**
     * Does not call the parent's disconnect, so only instance2 is cleared and the parent's
     * instance is left alone.
     */
    @Override
    public final void disconnect()
    {
        this.available = false;
        MockGooglePlayBillingModel.instance2 = null;
    }
    /**
     * Posts a success event with code 0 after one second, without reading or setting the
     * purchase's acknowledged flag. Nothing is posted once the mock is unavailable.
     */
    @Override
    public final void acknowledge(VPNPurchase purchase)
    {
        VPNApplicationImpl.log.write(5, "--- MockGPBModel: %s, MOCK ACK PURCHASE RESPONSE rsp=%d",
                "acknowledge()", 0);
        final PurchaseAckEvent evt = new PurchaseAckEvent(0, purchase);
        if( this.available )
        {
            try
            {
                Thread.sleep(1000);
                EventBus.defaultInstance.post(evt);
            } catch(Exception ignored) { }
        }
    }
    /**
     * Reports consumption with code 0 after one second, whatever the purchase's flags, and leaves
     * the stored purchase in purchasesBySku.
     */
    @Override
    public final void consume(VPNPurchase purchase)
    {
        VPNApplicationImpl.log.write(5, "--- MockGPBModel: %s, MOCK CONSUME PURCHASE RESPONSE rsp=%d",
                "consume()", 0);
        final PurchaseConsumeEvent evt = new PurchaseConsumeEvent(0, purchase);
        if( this.available )
        {
            try
            {
                Thread.sleep(1000);
                EventBus.defaultInstance.post(evt);
            } catch(Exception ignored) { }
        }
    }
    @Override
    public final List<Purchase> querySubscriptions()
    {
        // Returns a new list of every stored purchase of any type, so changing the list does not
        // change the map.
        return new ArrayList<>(this.purchasesBySku.values());
    }
    @Override
    public final List<Purchase> queryPurchases()
    {
        // Returns the same contents as querySubscriptions.
        return new ArrayList<>(this.purchasesBySku.values());
    }
    @Override
    public final void clearPurchase(String sku)
    {
        this.purchasesBySku.remove(sku);
    }
    @Override
    public final void clearAllPurchases()
    {
        this.purchasesBySku.clear();
    }
    @Override
    public final boolean subscribe(Activity activity, String sku, JSONObject extras)
    {
        return this.subscribe(activity, sku, extras, null, null);
    }
    /**
     * oldSku and oldToken are ignored, and unlike purchase the extras are not flagged as in-app.
     */
    @Override
    public final boolean subscribe(Activity activity, String sku, JSONObject extras, String oldSku, String oldToken)
    {
        return this.mockPurchase("subscribe()", sku, extras);
    }
}
