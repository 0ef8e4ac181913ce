package com.obdator.activities;

import android.view.View;

import androidx.cardview.widget.CardView;

import app.billing.Product;
import app.solver.GraphState;

import com.obdator.app.R;

/**
 * Toggles the yearly spot card, mirroring MonthSpotClickListener with the month and year roles
 * swapped.
 */
public final class YearSpotClickListener implements View.OnClickListener
{
    public final PlanAdapter planPanel;

    public final GraphState yearCard;

    public final GraphState monthCard;

    public final Product planInfo;

    public YearSpotClickListener(PlanAdapter planPanel, GraphState yearCard, GraphState monthCard, Product planInfo)
    {
        this.planPanel = planPanel;
        this.yearCard = yearCard;
        this.monthCard = monthCard;
        this.planInfo = planInfo;
    }

    @Override
    public final void onClick(View view)
    {
        // If previously selected, clear the current selection first
        String planPeriod = planPanel.selectedPeriod.name();
        if (planPanel.yearlySelected) {
            ((SelectPlanActivity) planPanel.listener).setSelectedPlan(null, planPeriod);
        }
        planPanel.yearlySelected = ! planPanel.yearlySelected;
        ((CardView) yearCard.graph).setBackgroundResource(planPanel.yearlySelected? R.drawable.spot_selected : R.drawable.spot);
        // Turning yearly on forces monthly off, so at most one spot card is highlighted.
        if (planPanel.yearlySelected && planPanel.monthlySelected) {
            planPanel.monthlySelected = false;
            ((CardView) monthCard.graph).setBackgroundResource(R.drawable.spot);
        }
        // The activity always receives this plan when yearly ends up selected, and only the
        // earlier null when it ends up cleared.
        if (planPanel.yearlySelected) {
            // If yearly selected, must not have any plan in the panel selected
            PlanAdapter.deselectAll(planPanel);
            planPeriod = planPanel.selectedPeriod.name();
            ((SelectPlanActivity) planPanel.listener).setSelectedPlan(planInfo, planPeriod);
        }
    }
}
