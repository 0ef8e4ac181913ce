/*
 * Click handler for the monthly spot card of the plan screen, sharing its selection state with the
 * plan panel (PlanAdapter) and reporting every change to the SelectPlanActivity behind it. Each
 * click flips the monthly flag and repaints the card. Turning monthly on also clears the yearly
 * card and the list selection, then reports this product. Turning it off reports a null plan. For
 * example, with yearly on, one click gives monthly on, yearly off and setSelectedPlan(planInfo,
 * period); a second click gives setSelectedPlan(null, period) and leaves everything plain.
 */
package com.obdator.activities;

import android.view.View;

import androidx.cardview.widget.CardView;

import app.billing.Product;
import app.solver.GraphState;

import com.obdator.app.R;

/**
 * Toggles the monthly spot card; the monthly spot, the yearly spot and a list plan are never
 * selected at the same time.
 */
public final class MonthSpotClickListener implements View.OnClickListener
{
    /**
     * Shared panel state: the selection flags, selectedPeriod, and the listener, which must be a
     * SelectPlanActivity or the casts below throw.
     */
    public final PlanAdapter planPanel;

    /**
     * The card's graph must be a CardView, since onClick casts it to repaint the background.
     */
    public final GraphState monthCard;

    public final GraphState yearCard;

    /**
     * The product sent to the activity whenever this card ends up selected.
     */
    public final Product planInfo;

    public MonthSpotClickListener(PlanAdapter planPanel, GraphState monthCard, GraphState yearCard, Product planInfo)
    {
        this.planPanel = planPanel;
        this.monthCard = monthCard;
        this.yearCard = yearCard;
        this.planInfo = planInfo;
    }

    @Override
    public final void onClick(View view)
    {
        // If previously selected, clear the current selection first
        String planPeriod = planPanel.selectedPeriod.name();
        // Clearing is reported before the flag flips, and uses the period read before anything
        // changed.
        if (planPanel.monthlySelected) {
            ((SelectPlanActivity) planPanel.listener).setSelectedPlan(null, planPeriod);
        }
        planPanel.monthlySelected = ! planPanel.monthlySelected;
        ((CardView) monthCard.graph).setBackgroundResource(planPanel.monthlySelected? R.drawable.spot_selected : R.drawable.spot);
        // Turning monthly on forces yearly off, so at most one spot card is highlighted.
        if (planPanel.monthlySelected && planPanel.yearlySelected) {
            planPanel.yearlySelected = false;
            ((CardView) yearCard.graph).setBackgroundResource(R.drawable.spot);
        }
        // The activity always receives this plan when monthly ends up selected, and only the
        // earlier null when it ends up cleared.
        if (planPanel.monthlySelected) {
            // If monthly selected, must not have any plan in the panel selected
            PlanAdapter.deselectAll(planPanel);
            // The period is read again after deselectAll, so the value reported is the panel's one
            // once the list is cleared.
            planPeriod = planPanel.selectedPeriod.name();
            ((SelectPlanActivity) planPanel.listener).setSelectedPlan(planInfo, planPeriod);
        }
    }
}
