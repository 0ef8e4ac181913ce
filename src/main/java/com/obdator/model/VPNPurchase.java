/*
 * Extends the billing library's Purchase with app-side state: expiry, subscription status, display
 * text, a price read from "extprice", and the flags GooglePlayBillingModel uses so acknowledge and
 * consume are each sent once. isAcknowledged reports the local acknowledged field rather than the
 * store's value.
 */
package com.obdator.model;

import com.android.billingclient.api.Purchase;

import app.billing.SubscriptionStatus;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class VPNPurchase
        extends Purchase
{
    /**
     * Starts unacknowledged so that acknowledge sends the request; extPrice is 0 when "extprice"
     * is missing.
     */
    public VPNPurchase(JSONObject o, long expiryMillis,
                       SubscriptionStatus state, String displayInfo) throws JSONException {
        super(o.toString(), "");
        this.expiryMillis = expiryMillis;
        this.state = state;
        this.displayInfo = displayInfo;
        this.extPrice = o.optInt("extprice",0);
        this.acknowledged = false;
        this.consumeRequested = false;
    }
    public final String getFirstSku()
    {
        final List<String> skus = super.getSkus();
        // Returns null for a purchase without SKUs instead of throwing.
        if( skus.isEmpty() ) return null;
        return skus.get(0);
    }
    /**
     * Wraps a store purchase as active, with Long.MAX_VALUE as expiry and no display text. It
     * starts unacknowledged whatever the store reports.
     */
    public VPNPurchase(Purchase android) throws JSONException {
        this(new JSONObject(android.getOriginalJson()), Long.MAX_VALUE, SubscriptionStatus.ACTIVE,null);
    }
    @Override
    public boolean isAcknowledged()
    {
        return this.acknowledged;
    }
    /**
     * Starts acknowledged, so acknowledge skips it and consume may go ahead; expiryMillis stays 0,
     * state stays null and extPrice stays 0.
     */
    public VPNPurchase(JSONObject o) throws JSONException {
        super(o.toString(),"");
        this.displayInfo = null;
        this.acknowledged = true;
        this.consumeRequested = false;
    }
    public long expiryMillis;
    public SubscriptionStatus state;
    public String displayInfo;
    public boolean acknowledged;
    public boolean consumeRequested;
    /**
     * Free purchases are acknowledged without contacting the store.
     */
    public boolean free = false;
    public boolean pending = false;
    public int extPrice = 0;
}
