/*
 * Closes the plan summary screen when clicked by finishing the PlanSummaryActivity, with no
 * debounce or other state change.
 */
package app.ui;

import android.view.View;

import com.obdator.activities.PlanSummaryActivity;

public final class PlanSummaryCloseListener implements View.OnClickListener {
    public final PlanSummaryActivity planActivity;

    public PlanSummaryCloseListener(PlanSummaryActivity planSummaryActivity) {
        this.planActivity = planSummaryActivity;
    }

    @Override
    public final void onClick(View view) {
        this.planActivity.finish();
    }
}
