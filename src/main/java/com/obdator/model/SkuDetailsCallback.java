/*
 * Receives SKU detail results from the billing client asynchronously and stores each item in
 * GooglePlayBillingModel.skuDetailsCache under its SKU id, so that purchase and subscribe can
 * launch flows later. Each query gets its own instance, which keeps the SKU type only for logging.
 */
package com.obdator.model;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obdator.app.VPNApplicationImpl;

import logging.Logger;

import java.util.List;

public final class SkuDetailsCallback implements SkuDetailsResponseListener
    {
        public final String type;
        public SkuDetailsCallback(String skuType)
        {
            super();
            this.type = skuType;
        }
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
        {
            final Logger log = VPNApplicationImpl.log;
            String msg = log.callerTag( new Throwable() );
            // A null list is logged with its response code and the cache is left unchanged.
            if( skuDetailsList == null )
            {
                log.write(6, "--- GPBillModel: %s, RESP: r=%d l=null", msg, billingResult.getResponseCode());
                return;
            }
            log.write(4, "--- GPBillModel: %s, SKU DET: r=%d l=%d", msg, billingResult.getResponseCode(), skuDetailsList.size());
            // Only code 0 (OK) updates the cache. Entries are added or replaced but never removed,
            // so a SKU missing from a reply keeps its older details.
            if (billingResult.getResponseCode() == 0)
            {
                // Process the result.
                for(SkuDetails details : skuDetailsList)
                {
                    log.write(4, "--- GPBillModel: %s, SKU DET UPD: t=%s s=%s", msg, type, details.getSku());
                    GooglePlayBillingModel.skuDetailsCache.put( details.getSku(), details);
                }
            }
        }
    }
