/*
 * Shows a purchase confirmation screen for a plan passed in through intent extras. onCreate builds
 * one styled description from a marketing sentence, the selected plan's title and detail, and a
 * list of included features. The feature list depends on whether the catalog product is spot-use,
 * the basis is weekly, or neither. Text shrinks on shorter screens, and the purchase button is
 * handed to ReferralRedeemListener.
 */
package com.obdator.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.widget.Button;
import android.widget.TextView;

import base.BaseActivity;
import app.billing.Product;
import app.ui.ReferralRedeemListener;

import com.obdator.app.R;
import com.obdator.app.VPNApplicationImpl;

public class BillingActivity extends BaseActivity {

    /**
     * True when the screen is 720dp tall or less; it scales the opening text to 90%.
     */
    public boolean isSmallScreen = false;

    /**
     * The five plan extras; sku also selects the catalog product, and basis selects the feature
     * list.
     */
    public String sku = null;
    public String basis = null;
    public String model = null;
    public String title = null;
    public String detail = null;

    public final BillingActivity self = this;


    /**
     * These lifecycle overrides only call the superclass, and being final, subclasses cannot
     * override them.
     */
    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent starter = getIntent();

        sku = starter.getStringExtra("sku");
        basis = starter.getStringExtra("basis");
        model = starter.getStringExtra("model");
        title = starter.getStringExtra("title");
        detail = starter.getStringExtra("detail");

        /* Enforce vertical orientation */
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        try {
            Configuration conf = getResources().getConfiguration();
            // Both branches set the same layout and differ only in the isSmallScreen flag; an
            // inflation error is only logged.
            if (conf.screenHeightDp > 720) {
                setContentView(R.layout.confirm_purchase);
            } else {
                setContentView(R.layout.confirm_purchase);
                isSmallScreen = true;
            }
        } catch (Exception ex) {
            VPNApplicationImpl.log.error(ex, "Unable to initialize confirm payment activity");
        }

        TextView description = findViewById(R.id.skuDescription);

        // Four phrases form one sentence across separate spans; their trailing spaces separate
        // them once appended.
        SpannableString one = new SpannableString("Access ");
        SpannableString two = new SpannableString("your favorite websites, services, and apps with ");
        SpannableString three = new SpannableString("optimized speed ");
        SpannableString four = new SpannableString("from anywhere. ");

        SpannableString preface = new SpannableString("You have selected:\n\n");

        SpannableString prefacePlan = new SpannableString("Plan length: ");
        SpannableString prefaceDetail, prefacePlanDetail;

        if (isSmallScreen) {
            one.setSpan(new RelativeSizeSpan(0.9f), 0, one.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            two.setSpan(new RelativeSizeSpan(0.9f), 0, two.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            three.setSpan(new RelativeSizeSpan(0.9f), 0, three.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            four.setSpan(new RelativeSizeSpan(0.9f), 0, four.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            preface.setSpan(new RelativeSizeSpan(0.9f), 0, preface.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Bold dark grey marks the first and third phrases, "Access " and "optimized speed ".
        one.setSpan(new StyleSpan(Typeface.BOLD), 0, one.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        one.setSpan(new ForegroundColorSpan(Color.rgb(0x33, 0x33, 0x33)), 0, one.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        three.setSpan(new StyleSpan(Typeface.BOLD), 0, three.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        three.setSpan(new ForegroundColorSpan(Color.rgb(0x33, 0x33, 0x33)), 0, three.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Only a null detail extra throws here, since the constructor reads its length; then both
        // title and detail fall back to the fixed text below. A null title alone concatenates
        // without error.
        try {
            prefacePlanDetail = new SpannableString(title + ". ");
            prefaceDetail = new SpannableString(detail);
        } catch (Exception ex) {
            // The fallback strings start with line breaks that push them down within the
            // description.
            prefacePlanDetail = new SpannableString("\n\n\n" + "A Cool VPN Plan");
            prefaceDetail = new SpannableString("\n\n" + "It is a good plan.");
        }

        SpannableString prefaceIncluded;

        Product prod = VPNApplicationImpl.vpnState.catalog.findBySku(sku);

        // The spot check comes first, so a spot product with a weekly basis still gets the
        // single-device list; a missing product skips to the basis check.
        if (prod != null && prod.spot) {
            prefaceIncluded = new SpannableString(" Your plan also includes:" +
                    "\n\n1. Link Roaming." +
                    "\n\n2. Unlimited data." +
                    "\n\n3. Single device." +
                    "\n\n4. Modify anytime.");
        } else if ("week".equalsIgnoreCase(basis)) {
            prefaceIncluded = new SpannableString(" Your plan also includes:" +
                    "\n\n1. Link Roaming." +
                    "\n\n2. Unlimited data." +
                    "\n\n3. Up to 2 devices." +
                    "\n\n4. Modify anytime.");
        } else {
            // Any basis other than week, including a null one, gets the five-item list.
            prefaceIncluded = new SpannableString(" Your plan also includes:" +
                    "\n\n1. First 5-days free." +
                    "\n\n2. Link Roaming." +
                    "\n\n3. Unlimited data." +
                    "\n\n4. Up to 3 devices." +
                    "\n\n5. Modify anytime.");
        }

        two.setSpan(new StyleSpan(Typeface.NORMAL), 0, two.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        four.setSpan(new StyleSpan(Typeface.NORMAL), 0, four.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        prefaceIncluded.setSpan(new StyleSpan(Typeface.NORMAL), 0, prefaceIncluded.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The plan block is drawn at 80% size with no other size span on it, so it stays at 80% on
        // every screen.
        prefacePlan.setSpan(new RelativeSizeSpan(0.8f), 0, prefacePlan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        prefacePlanDetail.setSpan(new RelativeSizeSpan(0.8f), 0, prefacePlanDetail.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        prefaceDetail.setSpan(new RelativeSizeSpan(0.8f), 0, prefaceDetail.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        prefaceIncluded.setSpan(new RelativeSizeSpan(0.8f), 0, prefaceIncluded.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder builder = new SpannableStringBuilder();

        // The order is fixed: marketing sentence, "You have selected:" heading, plan length label,
        // title, detail, then the feature list.
        builder.append(one).append(two).append(three).append(four);

        builder.append(preface).append(prefacePlan).append(prefacePlanDetail).append(prefaceDetail);

        builder.append(prefaceIncluded);

        description.setText(builder);

        Button myButton = findViewById(R.id.purchaseButton);
        myButton.setEnabled(true);
        // The listener receives both this activity and the button it is attached to.
        myButton.setOnClickListener(new ReferralRedeemListener(this, myButton));

    }
}
