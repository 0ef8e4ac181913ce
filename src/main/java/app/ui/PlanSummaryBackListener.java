/*
 * Leaves the plan summary screen on click: it debounces the purchase button, not the clicked view,
 * and then finishes the PlanSummaryActivity.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;

import com.obdator.activities.PlanSummaryActivity;
import com.obdator.app.R;

import app.util.ClickDebouncer;

public final class PlanSummaryBackListener implements View.OnClickListener {
    public final PlanSummaryActivity planActivity;

    public PlanSummaryBackListener(PlanSummaryActivity planSummaryActivity) {
        this.planActivity = planSummaryActivity;
        EditText referralField = planSummaryActivity.findViewById(R.id.referralCode);
    }

    @Override
    public final void onClick(View view) {
        ClickDebouncer.debounce(this.planActivity.purchaseButton);
        this.planActivity.finish();
    }
}
