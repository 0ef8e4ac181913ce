/*
 * Shows a read-only summary of a chosen subscription plan that is built from intent extras.
 * onCreate reads the plan fields and composes one styled description from fixed phrases, the plan
 * title and detail, a list of included features and an optional end date, then sets it on a single
 * TextView. The feature list depends on whether the catalog product for the sku is a spot product
 * and, if not, on the billing basis. A referral code is shown in a disabled field, a
 * subscription-management link is made clickable, and both buttons get listeners built with this
 * activity. The lifecycle overrides only call the superclass.
 */
package com.obdator.activities;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obdator.app.R;
import com.obdator.app.VPNApplicationImpl;

import app.billing.Product;
import app.ui.NoUnderlineUrlSpan;
import app.ui.PlanSummaryBackListener;
import app.ui.PlanSummaryCloseListener;

public class PlanSummaryActivity extends AppCompatActivity {

    /**
     * Set in onCreate only when the screen is 720 dp tall or less, and then used to scale the
     * intro phrases down to 90% size.
     */
    public boolean compactLayout = false;
    /**
     * Each of these fields is filled from an intent extra in onCreate; a missing string extra
     * leaves its field null, and the two booleans default to false.
     */
    public String sku = null;
    public String basis = null;
    public String title = null;
    public String endDate = null;
    public String detail = null;
    /**
     * Shown upper-cased in referralCodeView, but only when it is non-null and non-empty.
     */
    public String referralCode = null;
    public boolean autoRenew = false;
    public boolean special = false;
    /**
     * Disabled at the end of setup, so the referral code can be shown but not edited.
     */
    public EditText referralCodeView = null;

    public ImageView returnButton = null;
    public Button purchaseButton = null;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks this screen to portrait before any layout is inflated.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        this.sku = getIntent().getStringExtra("sku");
        this.basis = getIntent().getStringExtra("basis");
        this.title = getIntent().getStringExtra("title");
        this.detail = getIntent().getStringExtra("detail");
        this.referralCode = getIntent().getStringExtra("rcode");
        this.endDate = getIntent().getStringExtra("enddate");
        this.autoRenew = getIntent().getBooleanExtra("autorenew", false);
        this.special = getIntent().getBooleanExtra("special", false);

        int dpHeight;

        /* Initialize the essential layout parts */
        try {
            // screenHeightDp is the screen height in density-independent pixels: 700 takes the
            // compact branch and 800 does not. Both branches inflate the same layout, so the flag
            // is the only difference.
            dpHeight = getResources().getConfiguration().screenHeightDp;
            if (dpHeight <= 720) {
                setContentView(R.layout.confirm_purchase);
                compactLayout = true;
            } else {
                setContentView(R.layout.confirm_purchase);
            }
        } catch (Exception e) {
            // The failure is logged and onCreate carries on with the view lookups below.
            VPNApplicationImpl.log.error(e, "Unable to initialize confirm payment activity");
        }

        TextView titleText = findViewById(R.id.purchaseTitle);
        titleText.setText("Plan Summary");

        /* Description */
        TextView descriptionText = findViewById(R.id.skuDescription);
        SpannableString access = new SpannableString("Access ");
        SpannableString yourFavFeature = new SpannableString("your favorite websites, services, and apps with ");
        SpannableString fastFeature = new SpannableString("optimized speed ");
        SpannableString fastFeatureCont = new SpannableString("from anywhere. ");
        SpannableString selectPlan = new SpannableString("You have selected:\n\n");
        SpannableString planLength = new SpannableString("Plan length: ");

        // Nested RelativeSizeSpans multiply, so on compact screens planLength, which also gets a
        // 0.8 span further down, ends up at 0.9 × 0.8 = 0.72 of the base size.
        if (compactLayout) {
            access.setSpan(new RelativeSizeSpan(0.9f), 0, access.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            yourFavFeature.setSpan(new RelativeSizeSpan(0.9f), 0, yourFavFeature.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            fastFeature.setSpan(new RelativeSizeSpan(0.9f), 0, fastFeature.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            fastFeatureCont.setSpan(new RelativeSizeSpan(0.9f), 0, fastFeatureCont.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            selectPlan.setSpan(new RelativeSizeSpan(0.9f), 0, selectPlan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            planLength.setSpan(new RelativeSizeSpan(0.9f), 0, planLength.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Only access and fastFeature are bold and dark grey (51, 51, 51); the phrases around them
        // get plain NORMAL style spans further down.
        access.setSpan(new StyleSpan(Typeface.BOLD), 0, access.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        access.setSpan(new ForegroundColorSpan(Color.rgb(51, 51, 51)), 0, access.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        fastFeature.setSpan(new StyleSpan(Typeface.BOLD), 0, fastFeature.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        fastFeature.setSpan(new ForegroundColorSpan(Color.rgb(51, 51, 51)), 0, fastFeature.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // planDetail puts a comma and a space in front of detail, so the detail reads as a
        // continuation of the plan title.
        SpannableString planTitle = new SpannableString(title);
        SpannableString planDetail = new SpannableString(", " + this.detail);

        // For special plans, the bold span starts one character after the first '.' in detail and
        // ends at detail's length. If detail has no '.', indexOf returns -1 and the start becomes
        // 0.
        if (special) {
            planDetail.setSpan(new StyleSpan(Typeface.BOLD), this.detail.indexOf('.') + 1, this.detail.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The product is looked up only to test its spot flag. A null result falls through to the
        // basis check in the same way as a non-spot product.
        Product product = VPNApplicationImpl.vpnState.catalog.findBySku(this.sku);
        SpannableString includes;
        if (product != null && product.spot) {
            includes = new SpannableString(" Your plan also includes:\n\n1. Link Roaming.\n\n2. Unlimited data.\n\n3. Single device.\n\n4. Modify anytime.");
        } else {
            // Calling equalsIgnoreCase on the literal tolerates a null basis, and a null basis
            // selects the five-item list.
            if ("week".equalsIgnoreCase(this.basis)) {
                includes = new SpannableString(" Your plan also includes:\n\n1. Link Roaming.\n\n2. Unlimited data.\n\n3. Up to 2 devices.\n\n4. Modify anytime.");
            } else {
                includes = new SpannableString(" Your plan also includes:\n\n1. First 5-days free.\n\n2. Link Roaming.\n\n3. Unlimited data.\n\n4. Up to 3 devices.\n\n5. Modify anytime.");
            }
        }

        // This local endDate shadows the field, which is read through this.endDate below.
        SpannableString endDateTitle = null;
        SpannableString endDate = null;
        // The end-date heading and value are appended only when the extra is non-empty. autoRenew
        // picks "Renews" over "Expires" in the heading.
        if (this.endDate != null && !this.endDate.isEmpty()) {
            String endDateTitleText = " \n\nPlan " + (this.autoRenew ? "Renews" : "Expires") + " On:\n\n";
            endDateTitle = new SpannableString(endDateTitleText);
            endDateTitle.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, endDateTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            endDateTitle.setSpan(new UnderlineSpan(), 0, endDateTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            endDate = new SpannableString(this.endDate);
            endDate.setSpan(new StyleSpan(Typeface.NORMAL), 0, endDate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        yourFavFeature.setSpan(new StyleSpan(Typeface.NORMAL), 0, yourFavFeature.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        fastFeatureCont.setSpan(new StyleSpan(Typeface.NORMAL), 0, fastFeatureCont.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // includes gets a 0.9 span here and a 0.8 span below, and the two compound to 0.72 of the
        // base size.
        includes.setSpan(new RelativeSizeSpan(0.9f), 0, includes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        includes.setSpan(new StyleSpan(Typeface.NORMAL), 0, includes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        planLength.setSpan(new RelativeSizeSpan(0.8f), 0, planLength.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        planTitle.setSpan(new RelativeSizeSpan(0.8f), 0, planTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        planDetail.setSpan(new RelativeSizeSpan(0.8f), 0, this.detail.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        includes.setSpan(new RelativeSizeSpan(0.8f), 0, includes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The append order fixes the reading order: the intro sentence, "You have selected", then
        // the plan length with title and detail, the included features, and last the optional end
        // date.
        SpannableStringBuilder descStr = new SpannableStringBuilder();
        descStr.append(access).append(yourFavFeature).append(fastFeature).append(fastFeatureCont);
        descStr.append(selectPlan).append(planLength).append(planTitle).append(planDetail);
        descStr.append(includes);
        if (endDateTitle != null) {
            descStr.append(endDateTitle).append(endDate);
        }

        descriptionText.setText(descStr);

        /* Referral Description */
        TextView referralText = findViewById(R.id.referralDescription);
        referralText.setText("This subscription was referred by:");

        /* Subscription management link */
        TextView managementText = findViewById(R.id.manageSubscriptions);
        SpannableString manageSubscriptionPre = new SpannableString("Manage Google Play Subscriptions");   // XXX - XXX - XXX - localize this XXX - XXX - XXX
        String uriString = getString(R.string.url_manage_subscriptions);
        // The whole label becomes one link span whose target URL is read from string resources.
        manageSubscriptionPre.setSpan(new NoUnderlineUrlSpan(uriString), 0, manageSubscriptionPre.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder manageSubscription = new SpannableStringBuilder();
        manageSubscription.append(manageSubscriptionPre);
        managementText.setLinksClickable(true);
        // LinkMovementMethod routes taps to clickable spans in the text. Without it the link span
        // would not respond to touch.
        managementText.setMovementMethod(LinkMovementMethod.getInstance());
        managementText.setText(manageSubscription);
        managementText.setVisibility(View.VISIBLE);

        /* Referral Code Input */
        this.referralCodeView = findViewById(R.id.referralCode);
        this.referralCodeView.setHint("None Provided");
        // An empty or absent code leaves the field blank, so the "None Provided" hint shows
        // instead.
        if (this.referralCode != null && ! this.referralCode.isEmpty()) {
            this.referralCodeView.setText(this.referralCode.toUpperCase());
        }
        this.referralCodeView.setEnabled(false);

        returnButton = findViewById(R.id.confirmPurchaseReturnButton);
        returnButton.setEnabled(true);
        returnButton.setClickable(true);
        // The return button and the purchase button each get a listener that is constructed with
        // this activity instance.
        returnButton.setOnClickListener(new PlanSummaryCloseListener(this));

        purchaseButton = findViewById(R.id.purchaseButton);
        purchaseButton.setEnabled(true);
        purchaseButton.setOnClickListener(new PlanSummaryBackListener(this));
    }

    /**
     * These lifecycle overrides add nothing beyond their superclass calls.
     */
    @Override
    public final void onStart() {
        super.onStart();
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
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }
}
