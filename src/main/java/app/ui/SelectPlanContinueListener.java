/*
 * Moves from plan selection to billing. With a plan selected, it copies that plan's fields into
 * the extras of a BillingActivity intent and starts it; with none, it shows a dialog asking the
 * user to pick one.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.obdator.activities.BillingActivity;
import com.obdator.activities.DialogActivity;
import com.obdator.activities.SelectPlanActivity;

import app.util.ClickDebouncer;

public final class SelectPlanContinueListener implements View.OnClickListener {
    public final Button continueButton;
    public final SelectPlanActivity selectPlanActivity;

    public SelectPlanContinueListener(SelectPlanActivity selectPlanActivity, Button button) {
        this.selectPlanActivity = selectPlanActivity;
        this.continueButton = button;
    }

    @Override
    public final void onClick(View view) {
        // The button is debounced on every click, even one that only shows the dialog.
        ClickDebouncer.debounce(this.continueButton);
        if (this.selectPlanActivity.selectedPlan != null) {
            Intent intent = new Intent(this.selectPlanActivity, BillingActivity.class);
            intent.putExtra("sku", this.selectPlanActivity.selectedPlan.sku);
            // The model extra comes from the activity's selected basis, while the basis extra
            // below comes from the plan itself, so the billing screen receives both.
            intent.putExtra("model", this.selectPlanActivity.selectedBasis);
            intent.putExtra("price", this.selectPlanActivity.selectedPlan.extPrice);
            intent.putExtra("length", this.selectPlanActivity.selectedPlan.length);
            intent.putExtra("title", this.selectPlanActivity.selectedPlan.display.title);
            intent.putExtra("detail", this.selectPlanActivity.selectedPlan.display.detail);
            intent.putExtra("basis", this.selectPlanActivity.selectedPlan.basis);
            // A new task is allowed, and an instance already at the top is reused.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.selectPlanActivity.startActivity(intent);
            return;
        }
        DialogActivity.showWithOk("Ooops...", null, "Please select a plan and then CONTINUE.", this.selectPlanActivity, null);
    }
}
