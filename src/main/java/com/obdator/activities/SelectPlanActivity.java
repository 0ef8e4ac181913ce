/*
 * Lists basic-tier plans for the user to pick, records the current pick, and waits on the app
 * event bus to close. onCreate registers with the bus, builds a styled title, and fills a vertical
 * RecyclerView with a PlanAdapter over the basic plans and the available spot plans. The adapter
 * reports choices back through setSelectedPlan, and the continue button's listener takes over from
 * there. A new-purchase or purchase-failed event finishes the activity, and a back press posts a
 * deferral event. Registering in onCreate is paired with unregistering in onDestroy.
 */
package com.obdator.activities;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.obdator.app.R;
import com.obdator.app.VPNApplicationImpl;

import java.util.TreeMap;

import app.billing.Product;
import app.billing.ProductCatalog;
import app.billing.Tier;
import app.plan.PlanBindingBase;
import app.ui.SelectPlanContinueListener;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import events.NewPurchaseEvent;
import events.PurchaseDeferEvent;
import events.PurchaseFailedEvent;

public class SelectPlanActivity extends AppCompatActivity implements PlanAdapter.PlanSelectionListener {
    /**
     * Both stay null until the adapter reports a selection, and both are reset together when a
     * null product is reported.
     */
    public Product selectedPlan = null;
    public String selectedBasis = null;

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        // The deferral event is posted after the superclass has handled back, and it carries this
        // activity.
        VPNApplicationImpl.eventBus.post(new PurchaseDeferEvent(this));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If registration fails, the error is logged and setup continues, but the subscriber
            // methods below then receive no events.
            VPNApplicationImpl.eventBus.register(this);
        } catch (RuntimeException ex) {
            VPNApplicationImpl.log.error(ex, "--- SelectPlanActivity: %s, %s", "onCreate", "Cannot register with event bus");
        }

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        /* Initialize the essential layout parts */
        try {
            int height = getResources().getConfiguration().screenHeightDp;
            // Both height branches inflate the same planlist layout.
            if (height <= 620) {
                setContentView(R.layout.planlist);
            } else {
                setContentView(R.layout.planlist);
            }
        } catch (Exception e) {
            VPNApplicationImpl.log.error(e, "Unable to initialize plan list activity");
        }

        SpannableString titleTxt = new SpannableString("Select your ");
        SpannableString planTxt = new SpannableString("Plan");
        titleTxt.setSpan(new StyleSpan(Typeface.ITALIC), 0, titleTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleTxt.setSpan(new ForegroundColorSpan(Color.rgb(51, 51, 51)), 0, titleTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        planTxt.setSpan(new StyleSpan(Typeface.BOLD), 0, planTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        planTxt.setSpan(new ForegroundColorSpan(Color.rgb(102, 102, 102)), 0, planTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder title = new SpannableStringBuilder();
        title.append(titleTxt).append(planTxt);

        // This call sets planlist as the content view again and returns a binding with typed
        // references to its views. The title, list and spot views are reached through that
        // binding.
        PlanBindingBase bindings = DataBindingUtil.setContentView(this, R.layout.planlist);
        bindings.planListTitle.setText(title);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        bindings.planList.setLayoutManager(layoutManager);

        // Regular basic plans are keyed by String. Spot plans are keyed by Integer and pass
        // through filterAvailable before they reach the adapter.
        TreeMap<String, Product> basicPlans = ProductCatalog.products.get(Tier.BASIC);
        TreeMap<Integer, Product> spotPlans = ProductCatalog.filterAvailable(ProductCatalog.spotProducts.get(Tier.BASIC));
        PlanAdapter planAdapter = new PlanAdapter(this, basicPlans, spotPlans, bindings.spot2, bindings.spot1);
        // Setting this activity as the listener is what lets the adapter's choices reach
        // setSelectedPlan.
        planAdapter.listener = this;
        bindings.planList.setAdapter(planAdapter);

        Button btnPlanContinue = findViewById(R.id.planContinue);
        btnPlanContinue.setEnabled(true);
        // The continue listener receives both this activity, whose selectedPlan and selectedBasis
        // it can read, and the button itself.
        btnPlanContinue.setOnClickListener(new SelectPlanContinueListener(this, btnPlanContinue));
    }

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
        // Unregistering here balances the registration in onCreate, so the bus stops delivering to
        // a destroyed activity.
        VPNApplicationImpl.eventBus.unregister(this);
    }

    /**
     * MAIN_ORDERED delivers on the main thread and queues the call instead of running it inline
     * from post, so finish always runs on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(PurchaseFailedEvent ev) {
        VPNApplicationImpl.eventBus.logEvent(ev);
        this.finish();
    }

    public final void setSelectedPlan(Product product, String basis) {

        // A null product clears both fields together, and the basis passed with it is ignored.
        if (product == null) {
            this.selectedPlan = null;
            this.selectedBasis = null;
            return;
        }

        this.selectedPlan = product;
        this.selectedBasis = basis;
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(NewPurchaseEvent ev) {
        VPNApplicationImpl.eventBus.logEvent(ev);
        this.finish();
    }
}
