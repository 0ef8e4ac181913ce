/*
 * Lists, for one ProductCatalog.PeriodOrder picked at random, each available BASIC monthly plan of
 * that order as a card with price per basis, title and description, and runs a single choice over
 * those cards plus up to two spot plan cards. Card taps and the spot listeners share
 * selectedHolder, monthlySelected and yearlySelected: a card tap clears the spot flags, and the
 * year spot clears the card selection through deselectAll. Each change is reported to the
 * SelectPlanActivity in listener through setSelectedPlan, with the Product or null and the period
 * name.
 */
package com.obdator.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.Product;
import app.billing.ProductCatalog;
import app.solver.GraphState;

import com.obdator.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

public final class PlanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Keys of the shown plans in selectedPeriod's period order; list position i shows planKeys[i].
     */
    public String[] planKeys;

    public TreeMap<String, Product> plans;

    /**
     * Every holder made in onCreateViewHolder, kept so deselectAll can restyle them all.
     */
    public ArrayList<PlanViewHolder> holders;

    public final LayoutInflater inflater;

    /**
     * Highlighted card holder, or null; card taps toggle it and deselectAll clears it.
     */
    public PlanViewHolder selectedHolder = null;

    public ProductCatalog.PeriodOrder selectedPeriod = null;

    /**
     * Spot card flags, set by the spot click listeners and both reset by any plan card tap.
     */
    public boolean monthlySelected = false;

    public boolean yearlySelected = false;

    /**
     * Stay null when no spot plans are given, which the card click checks through monthCard.
     */
    public GraphState yearCard;

    public GraphState monthCard;

    public PlanSelectionListener listener;

    public interface PlanSelectionListener {
    }

    public final class PlanViewHolder extends RecyclerView.ViewHolder {

        /**
         * Chooses the special pair of drawables in setSelectedBackground; set in onBindViewHolder
         * for special plans.
         */
        public boolean special = false;

        public TextView priceText = null;

        public TextView durationText = null;

        public TextView descriptionText = null;

        public View itemView = null;

        public PlanViewHolder self = null;

        public PlanViewHolder(@NonNull View itemView)
        {
            super(itemView);

            priceText = itemView.findViewById(R.id.planPrice);
            durationText = itemView.findViewById(R.id.planDuration);
            descriptionText = itemView.findViewById(R.id.planDescription);

            this.itemView = itemView;
            self = this;

            // Install click listener
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int itemIndex = getAdapterPosition();
                    // A card tap always ends any spot choice: both flags and, once spot cards were
                    // set up, their backgrounds.
                    monthlySelected = yearlySelected = false;
                    if (monthCard != null) {
                        ((CardView) yearCard.graph).setBackgroundResource(R.drawable.spot);
                        ((CardView) monthCard.graph).setBackgroundResource(R.drawable.spot);
                    }

                    // Un-highlights the previous card before deciding; tapping the highlighted
                    // card again leaves nothing highlighted.
                    if (selectedHolder != null) {
                        selectedHolder.setSelectedBackground(false);
                    }

                    PlanAdapter adapter = getOuterAdapter();
                    if (adapter.selectedHolder != self)
                    {
                        adapter.selectedHolder = self;
                        setSelectedBackground(true);
                    }
                    else {
                        adapter.selectedHolder = null;
                    }

                    // The product is sent only while a card is selected, otherwise null, always
                    // with the name of the period order chosen at construction.
                    String itemKey = planKeys[itemIndex];
                    ((SelectPlanActivity) adapter.listener).setSelectedPlan(adapter.selectedHolder != null? plans.get(itemKey) : null, PlanAdapter.this.selectedPeriod.name());
                }
            });
        }

        /**
         * Four drawables: special or plain, each in a selected and an unselected form.
         */
        public final void setSelectedBackground(boolean selected) {
            int bgResId;
            if (this.special) {
                if (selected) {
                    bgResId = R.drawable.plan_special_selected;
                }
                else {
                    bgResId = R.drawable.plan_special;
                }
            }
            else
            {
                if (selected) {
                    bgResId = R.drawable.plan_selected;
                }
                else {
                    bgResId = R.drawable.plan;
                }
            }

            itemView.setBackgroundResource(bgResId);
        }

        final PlanAdapter getOuterAdapter() {
            return (PlanAdapter.this);
        }
    }

    public PlanAdapter(Context context, TreeMap<String, Product> plans, TreeMap<Integer,Product> spotPlans, GraphState monthCard, GraphState yearCard)
    {
        this.inflater = LayoutInflater.from(context);
        // Key lookups in onBindViewHolder and the click handler use this filtered map, not the one
        // passed in.
        this.plans = ProductCatalog.filterAvailable(plans);
        // Chosen once, by the index ProductCatalog.random yields; it fixes which plans appear and
        // the period name reported on selection.
        this.selectedPeriod = ProductCatalog.PeriodOrder.values()[ProductCatalog.random.nextInt(ProductCatalog.PeriodOrder.values().length)];
        this.planKeys = new String[selectedPeriod.periods.length];
        int found = 0;
        // Keeps only keys found in the filtered map, in periods order: periods 1, 3, 12 with only
        // the 1 and 12 keys present gives found 2, and copyOf trims the array to those two.
        for (int i = 0; i < selectedPeriod.periods.length; i++) {

            // "BASIC".toLowerCase() gives "basic", so a period value of 12 builds
            // "net.obdator.basic.month.12".
            String planKey = "net.obdator." + "BASIC".toLowerCase() + ".month." + selectedPeriod.periods[i];
            if (this.plans.containsKey(planKey)) {
                this.planKeys[found++] = planKey;
            }
        }
        this.planKeys = Arrays.copyOf(this.planKeys, found);

        // Collects the view holders as they are created
        holders = new ArrayList<>(selectedPeriod.periods.length);

        // Without spot plans the spot cards are neither stored nor wired, so monthCard stays null.
        if (spotPlans.size() == 0) {
            return;
        }

        this.yearCard = yearCard;
        this.monthCard = monthCard;

        // Set initial spot plans
        Integer[] spotIds = spotPlans.keySet().toArray(new Integer[spotPlans.size()]);
        // spotPlans is a TreeMap, so the smallest key fills the month card and the next key the
        // year card; further entries are not shown.
        Product spotPlan = spotPlans.get(spotIds[0]);

        ((CardView) monthCard.graph).setBackgroundResource(R.drawable.spot);
        ((TextView) monthCard.pending).setText(spotPlan.display.title);
        // extPrice is read as cents: 499 becomes "$ 4.99", formatted in the default locale.
        SpannableString ss1 = new SpannableString("$ " + String.format("%.2f", (float) spotPlan.extPrice / 100.0));
        ((TextView) monthCard.rules).setText(ss1);
        ((CardView) monthCard.graph).setOnClickListener(new MonthSpotClickListener(this, monthCard, yearCard, spotPlan));

        // With a single spot plan the year card keeps its current contents and gets no listener.
        if (spotPlans.size() == 1) {
            return;
        }

        spotPlan = spotPlans.get(spotIds[1]);
        ((CardView) yearCard.graph).setBackgroundResource(R.drawable.spot);
        ((TextView) yearCard.pending).setText(spotPlan.display.title);
        ss1 = new SpannableString("$ " + String.format("%.2f", (float) spotPlan.extPrice / 100.0));
        ((TextView) yearCard.rules).setText(ss1);
        ((CardView) yearCard.graph).setOnClickListener(new YearSpotClickListener(this, yearCard, monthCard, spotPlan));
    }

    /**
     * Marks every holder created so far as inactive, on screen or not, and clears the card
     * selection; the year spot listener calls this before reporting its plan.
     */
    public static void deselectAll(PlanAdapter adapter) {
        for (PlanViewHolder holder : adapter.holders) {
            holder.itemView.setBackgroundResource(R.drawable.plan_inactive);
        }
        adapter.selectedHolder = null;
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = inflater.inflate(R.layout.plancard, parent, false);
        view.setBackgroundResource(R.drawable.plan);
        PlanViewHolder newHolder = new PlanViewHolder(view);
        // Registers the holder for deselectAll; holders are never taken out of the list.
        holders.add(newHolder);
        return (newHolder);
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position)
    {
        PlanViewHolder holder = (PlanViewHolder) viewHolder;
        String planKey = planKeys[position];
        Product planInfo = plans.get(planKey);
        int price = planInfo.extPrice;
        // Price followed by the basis at 70% size in normal style: extPrice 999 with basis "month"
        // reads "$ 9.99/month".
        SpannableString ss1 =  new SpannableString("$ " + String.format("%.2f", (float)price/100.0));
        SpannableString ss2 =  new SpannableString("/" + planInfo.basis);
        ss2.setSpan(new RelativeSizeSpan(0.7f), 0,ss2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss2.setSpan(new StyleSpan(Typeface.NORMAL), 0,ss2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder priceAndBasis = new SpannableStringBuilder();
        priceAndBasis.append(ss1);
        priceAndBasis.append(ss2);
        holder.priceText.setText(priceAndBasis);
        holder.durationText.setText(planInfo.display.title);

        String description = planInfo.display.detail;
        SpannableString descriptionEx = new SpannableString(description);
        if (planInfo.special)
        {
            holder.special = true;
            // Bold runs from just after the first '.' to the end: "Best value. Save more" bolds "
            // Save more"; with no '.', indexOf gives -1 and the whole text is bold.
            descriptionEx.setSpan(new StyleSpan(Typeface.BOLD),  description.indexOf('.') + 1, description.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        // The builder is emptied and reused to carry the description.
        priceAndBasis.clear();
        priceAndBasis.append(descriptionEx);
        holder.descriptionText.setText(priceAndBasis);
        // Each bind shows the unselected background, plain or special.
        holder.setSelectedBackground(false);
    }

    @Override
    public final int getItemCount() {
        return planKeys.length;
    }
}
